// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: data and logic kept at a block position.
package net.minecraft.world.level.block.entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The data and logic of one block in a level, saved to and loaded from a CompoundTag. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Called once the block entity is in its level. */
    public void onLoad() {
    }

    /** Tells the level this block entity's data changed. */
    public void setChanged() {
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    // ---- saving and loading

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Loads the data and the components kept beside it. */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        if (tag.contains("components")) {
            DataComponentMap.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("components"))
                    .result().ifPresent(read -> components = read);
        }
    }

    public final void loadCustomOnly(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** The data and the components kept beside it. */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveCustomOnly(registries);
        if (!components.isEmpty()) {
            DataComponentMap.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), components)
                    .result().ifPresent(encoded -> tag.put("components", encoded));
        }
        return tag;
    }

    /** The block entity's own data only. */
    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** The data with the type id. */
    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", BlockEntityType.getKey(type).toString());
        return tag;
    }

    /** The data with the type id and the position. */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** A block entity of the type named by the tag's "id", loaded from the tag; null if the id is unknown. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag,
                                         HolderLookup.Provider registries) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        if (entity == null) return null;
        entity.loadWithComponents(tag, registries);
        return entity;
    }

    /** The data sent to clients when the chunk is sent. */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** Reads the data a client got from {@link #getUpdateTag}. */
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    // ---- item components

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    public void removeComponentsFromTag(CompoundTag tag) {
    }

    /** Takes the components of the stack it was placed from. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyComponents(stack.getComponents(), stack.getComponentsPatch());
    }

    /**
     * Lets the block entity read what it wants from the item's components; the stack's own changes it did not
     * read are kept beside its data and go back into the item when it is broken.
     */
    public final void applyComponents(DataComponentMap from, DataComponentPatch patch) {
        Set<DataComponentType<?>> read = new HashSet<>();
        applyImplicitComponents(new DataComponentInput() {
            @Nullable
            @Override
            public <T> T get(DataComponentType<T> type) {
                read.add(type);
                return from.get(type);
            }

            @Override
            public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
                read.add(type);
                T value = from.get(type);
                return value != null ? value : fallback;
            }
        });
        DataComponentMap.Builder kept = DataComponentMap.builder();
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (!read.contains(e.getKey()) && e.getValue().isPresent()) keep(kept, e.getKey(), e.getValue().get());
        }
        this.components = kept.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void keep(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** The components the block carries back into its item. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    /** Read access to the components of an item. */
    public interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);

        <T> T getOrDefault(DataComponentType<? extends T> type, T fallback);
    }
}
