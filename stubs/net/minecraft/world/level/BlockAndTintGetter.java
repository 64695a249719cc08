// Stand-in for Minecraft's net.minecraft.world.level.BlockAndTintGetter: blocks with their light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Reads blocks and the light at a position. */
public interface BlockAndTintGetter extends BlockGetter {
    /** The light of a kind at a position: full sky light; block light from the brightest source nearby. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return 15;
        int best = 0;
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-14, -14, -14), pos.offset(14, 14, 14))) {
            int emitted = getLightEmission(p);
            if (emitted == 0) continue;
            int distance = Math.abs(p.getX() - pos.getX()) + Math.abs(p.getY() - pos.getY())
                    + Math.abs(p.getZ() - pos.getZ());
            best = Math.max(best, emitted - distance);
        }
        return best;
    }
}
