// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: a stack of an item with data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An item, a count and the stack's own component changes over the item's defaults. */
public final class ItemStack {
    /** The one empty stack. */
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Codec of a non-empty stack: id, count and component patch. */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY)
                    .forGetter(ItemStack::getComponentsPatch))
            .apply(i, ItemStack::new));

    /** Stream codec allowing the empty stack (count 0). */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.of(ItemStack::write, ItemStack::read);

    /** Stream codec of a non-empty stack. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                write(buf, stack);
            },
            buf -> {
                ItemStack stack = read(buf);
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty ItemStack not allowed");
                return stack;
            });

    /** Stream codec of a list of stacks (empty ones allowed). */
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> LIST_STREAM_CODEC = StreamCodec.of(
            (buf, list) -> {
                buf.writeVarInt(list.size());
                for (ItemStack stack : list) write(buf, stack);
            },
            buf -> {
                int n = buf.readVarInt();
                List<ItemStack> list = NonNullList.createWithCapacity(n);
                for (int k = 0; k < n; k++) list.add(read(buf));
                return list;
            });

    @Nullable
    private final Item item;
    private int count;
    /** Changes over the item's defaults: a value, or empty when a default is removed. */
    private final Map<DataComponentType<?>, Optional<Object>> patch = new HashMap<>();

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private ItemStack(Item item, int count, DataComponentPatch components) {
        this(item, count);
        applyComponents(components);
    }

    private static void write(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        buf.writeVarInt(stack.count);
        // Writes the item's name as a resource location, where Minecraft writes the item's numeric
        // registry id, so these bytes do not match the game's network format.
        buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.item));
        DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
    }

    private static ItemStack read(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        Item item = BuiltInRegistries.ITEM.get(buf.readResourceLocation());
        DataComponentPatch components = DataComponentPatch.STREAM_CODEC.decode(buf);
        return new ItemStack(item, count, components);
    }

    // ---- item and count ----

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this == EMPTY) return;
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Lowers the count to at most max. */
    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isStackable() {
        // Only the maximum stack size counts here; Minecraft's method also returns false for a
        // damageable item that has taken damage.
        return getMaxStackSize() > 1;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    // ---- copies ----

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** Takes up to amount items off into a new stack. */
    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }

    // ---- components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<Object> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        if (item == null) return null;
        return (T) item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets the component; returns the previous value. A null value removes it. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY || item == null) return null;
        @SuppressWarnings("unchecked")
        T previous = (T) get(type);
        if (value == null) {
            removeQuietly(type);
            return previous;
        }
        Object fallback = item.components().get(type);
        if (Objects.equals(fallback, value)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return previous;
    }

    /** Removes the component; returns the previous value. */
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY || item == null) return null;
        T previous = get(type);
        removeQuietly(type);
        return previous;
    }

    private void removeQuietly(DataComponentType<?> type) {
        if (item.components().get(type) != null) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
    }

    // NeoForge forms taking a supplier of the type (e.g. a DeferredHolder).

    @Nullable
    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    @Nullable
    public <T> T set(Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    /** All components of the stack: the item's defaults with the stack's changes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        Set<DataComponentType<?>> types = new LinkedHashSet<>();
        if (item != null) types.addAll(item.components().keySet());
        types.addAll(patch.keySet());
        for (DataComponentType<?> type : types) {
            Object value = get(type);
            if (value != null) builder.set((DataComponentType) type, value);
        }
        return builder.build();
    }

    /** The stack's changes over its item's defaults. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        if (patch.isEmpty()) return DataComponentPatch.EMPTY;
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Optional<Object>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) {
                builder.set((DataComponentType) e.getKey(), e.getValue().get());
            } else {
                builder.remove(e.getKey());
            }
        }
        return builder.build();
    }

    /** Applies a patch: set values, removals. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch components) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : components.entrySet()) {
            if (e.getValue().isPresent()) {
                set((DataComponentType) e.getKey(), e.getValue().get());
            } else {
                remove(e.getKey());
            }
        }
    }

    /** Sets every component of the map. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) {
            set((DataComponentType) type, components.get(type));
        }
    }

    // ---- names and tooltips ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    /** The name line followed by the item's tooltip lines. */
    public List<Component> getTooltipLines(Item.TooltipContext context, @Nullable Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Gives just the name and the item's own lines; Minecraft also adds lines from components
        // such as enchantments and, with advanced tooltips, the item id.
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public Optional<TooltipComponent> getTooltipImage() {
        return getItem().getTooltipImage(this);
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    // ---- use ----

    /** Lets this (carried) stack's item handle a click on another slot. */
    public boolean overrideStackedOnOther(Slot slot, ClickAction action, Player player) {
        return getItem().overrideStackedOnOther(this, slot, action, player);
    }

    /** Lets this (slot) stack's item handle the carried stack clicked onto it. */
    public boolean overrideOtherStackedOnMe(ItemStack other, Slot slot, ClickAction action, Player player,
            SlotAccess access) {
        return getItem().overrideOtherStackedOnMe(this, other, slot, action, player, access);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    // ---- saving ----

    /** Saves a non-empty stack as a tag. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        // The registries argument is ignored and plain NbtOps is used; Minecraft encodes through a
        // serialization context built from those registries.
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    /** Saves a non-empty stack into the given tag (keeping its other keys). */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        Tag saved = save(registries);
        if (prefix instanceof CompoundTag into && saved instanceof CompoundTag from) {
            for (String key : from.getAllKeys()) into.put(key, from.get(key));
            return into;
        }
        return saved;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        // Ignores registries as save does, and drops a failed parse silently, where Minecraft
        // parses with the registries' context and logs the error.
        return CODEC.parse(NbtOps.INSTANCE, tag).result().filter(stack -> !stack.isEmpty());
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    // ---- comparisons ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) return false;
        }
        return true;
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    public static int hashStackList(List<ItemStack> list) {
        int hash = 0;
        for (ItemStack stack : list) {
            hash = hash * 31 + hashItemAndComponents(stack) * 31 + stack.getCount();
        }
        return hash;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
