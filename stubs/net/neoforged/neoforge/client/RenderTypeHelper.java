// Stand-in for NeoForge's net.neoforged.neoforge.client.RenderTypeHelper: maps chunk render types to entity ones.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class RenderTypeHelper {
    /** The block texture atlas. */
    private static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private RenderTypeHelper() {
    }

    /** Translucent to entity translucent, solid to entity solid, cutout kinds to entity cutout (culled or not). */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType.equals(RenderType.translucent())) {
            return RenderType.entityTranslucent(BLOCK_ATLAS);
        }
        if (chunkRenderType.equals(RenderType.solid())) {
            return RenderType.entitySolid(BLOCK_ATLAS);
        }
        return cull ? RenderType.entityCutout(BLOCK_ATLAS) : RenderType.entityCutoutNoCull(BLOCK_ATLAS);
    }
}
