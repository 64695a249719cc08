// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: sky light or block light.
package net.minecraft.world.level;

/** The two kinds of light. */
public enum LightLayer {
    SKY,
    BLOCK
}
