// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named way of drawing, optionally with a texture.
package net.minecraft.client.renderer;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid", null);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null);
    private static final RenderType GUI = new RenderType("gui", null);

    private final String name;
    @Nullable
    private final ResourceLocation texture;

    protected RenderType(String name, @Nullable ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType gui() {
        return GUI;
    }

    /**
     * Each call builds a new instance, where Minecraft hands back one cached instance per texture;
     * equals and hashCode on name and texture make repeated calls compare equal here.
     */
    public static RenderType entitySolid(ResourceLocation texture) {
        return new RenderType("entity_solid", texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && name.equals(other.name) && Objects.equals(texture, other.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
