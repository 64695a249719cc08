// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: the kinds of top-block heights.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/** Height maps: the highest block of a column of a kind. */
public final class Heightmap {
    private Heightmap() {
    }

    /** Which blocks count for a height map. */
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(BlockState::blocksMotion),
        MOTION_BLOCKING_NO_LEAVES(BlockState::blocksMotion);

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
