// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: how a template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** How a template is placed: whether entities come along and whether air is ignored. */
public class StructurePlaceSettings {
    private boolean ignoreAir;

    public boolean isIgnoreAir() {
        return ignoreAir;
    }
}
