// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: draws the world; here only the light lookup.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    private LevelRenderer() {
    }

    /** Packs the sky and block light at the position: block light in the low half, sky light in the high half. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        return sky << 20 | block << 4;
    }
}
