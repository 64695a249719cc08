// Stand-in for Minecraft's net.minecraft.world.level.Explosion: a blast and the blocks it breaks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A blast of a radius at a point. {@link #explode} picks the blocks it breaks: those in the radius whose
 * explosion resistance the remaining strength overcomes; {@link #finalizeExplosion} breaks them.
 */
public class Explosion {
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius,
                     BlockInteraction blockInteraction) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    /** Works out the blocks the blast breaks. */
    public void explode() {
        if (!interactsWithBlocks()) return;
        int reach = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-reach, -reach, -reach), center.offset(reach, reach, reach))) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            double dx = p.getX() + 0.5 - x;
            double dy = p.getY() + 0.5 - y;
            double dz = p.getZ() + 0.5 - z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance > radius) continue;
            double strength = radius * (1.0 - distance / radius) * 1.3;
            float resistance = state.getBlock().getExplosionResistance(state, level, p, this);
            if ((resistance + 0.3f) * 0.3f < strength) toBlow.add(p.immutable());
        }
    }

    /** Breaks the chosen blocks, each dropping what it drops. */
    public void finalizeExplosion() {
        if (!interactsWithBlocks()) return;
        for (BlockPos p : List.copyOf(toBlow)) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) continue;
            Block.dropResources(state, level, p, level.getBlockEntity(p));
            level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_ALL);
        }
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    /** What the blast does to the blocks it reaches. */
    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
