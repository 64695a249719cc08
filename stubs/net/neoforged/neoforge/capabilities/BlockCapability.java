// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: a capability blocks and block entities offer.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A capability looked up at a block position; keeps the providers registered for it. */
public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders =
            new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
    }

    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new BlockCapability<>(name, typeClass, contextClass);
    }

    /** A capability whose context is the side asked from (null: no side). */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    /**
     * The capability at a position, or null. State and block entity are read from the level when null.
     * Block providers are asked first, then those of the block entity's type.
     */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, C context) {
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (blockEntity == null) {
            blockEntity = level.getBlockEntity(pos);
        }
        for (IBlockCapabilityProvider<T, C> provider : blockProviders.getOrDefault(state.getBlock(), List.of())) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        if (blockEntity == null || blockEntity.isRemoved()) {
            return null;
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider
                : blockEntityProviders.getOrDefault(blockEntity.getType(), List.of())) {
            T found = provider.getCapability(blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Host side (through RegisterCapabilitiesEvent): adds a provider for a block entity type. */
    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void addBlockEntityProvider(BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>())
                .add((be, context) -> ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) be, context));
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }
}
