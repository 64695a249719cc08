// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: a saved block layout.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A saved layout of blocks (relative positions, states and block entity data). */
public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public StructureTemplate() {
    }

    /** The size of the box the blocks fill, from the origin. */
    public Vec3i getSize() {
        int x = 0;
        int y = 0;
        int z = 0;
        for (StructureBlockInfo info : blocks) {
            x = Math.max(x, info.pos().getX() + 1);
            y = Math.max(y, info.pos().getY() + 1);
            z = Math.max(z, info.pos().getZ() + 1);
        }
        return new Vec3i(x, y, z);
    }

    /** The blocks of one kind, at their positions moved by {@code offset}. */
    public List<StructureBlockInfo> filterBlocks(BlockPos offset, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                found.add(new StructureBlockInfo(info.pos().offset(offset), info.state(), info.nbt()));
            }
        }
        return found;
    }

    /** Puts the blocks at {@code pos}, loading their block entity data; true if anything was placed. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        for (StructureBlockInfo info : blocks) {
            if (settings.isIgnoreAir() && info.state().isAir()) continue;
            BlockPos at = pos.offset(info.pos());
            level.setBlock(at, info.state(), flags);
            if (info.nbt() == null) continue;
            BlockEntity entity = level.getBlockEntity(at);
            if (entity != null) {
                CompoundTag tag = info.nbt().copy();
                tag.putInt("x", at.getX());
                tag.putInt("y", at.getY());
                tag.putInt("z", at.getZ());
                entity.loadWithComponents(tag, level.registryAccess());
                entity.setChanged();
            }
        }
        return true;
    }

    /** One block of a template. */
    public record StructureBlockInfo(BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
                                     @Nullable CompoundTag nbt) {
    }
}
