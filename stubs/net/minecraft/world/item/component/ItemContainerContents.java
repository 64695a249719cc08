// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: the stacks a container item holds.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** An immutable list of stacks (empty ones allowed) kept on a container item. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    /** Saved as the non-empty stacks with their slot numbers (built lazily: ItemStack may still be loading). */
    public static final Codec<ItemContainerContents> CODEC = Codec.lazyInitialized(() -> RecordCodecBuilder
            .<SlotEntry>create(i -> i.group(
                    Codec.intRange(0, 255).fieldOf("slot").forGetter(SlotEntry::index),
                    ItemStack.CODEC.fieldOf("item").forGetter(SlotEntry::item))
                    .apply(i, SlotEntry::new))
            .listOf()
            .xmap(ItemContainerContents::fromSlots, ItemContainerContents::asSlots));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = StreamCodec.of(
            (buf, contents) -> ItemStack.LIST_STREAM_CODEC.encode(buf, contents.items),
            buf -> new ItemContainerContents(ItemStack.LIST_STREAM_CODEC.decode(buf)));

    private final List<ItemStack> items;

    /**
     * Accepts any number of stacks; Minecraft's class rejects more than 256.
     */
    private ItemContainerContents(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>(items.size());
        for (ItemStack stack : items) copy.add(stack.copy());
        this.items = copy;
    }

    /** Keeps copies of the stacks (trailing empty stacks dropped). */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        return last == 0 ? EMPTY : new ItemContainerContents(items.subList(0, last));
    }

    private static ItemContainerContents fromSlots(List<SlotEntry> slots) {
        int size = 0;
        for (SlotEntry slot : slots) size = Math.max(size, slot.index() + 1);
        List<ItemStack> items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) items.add(ItemStack.EMPTY);
        for (SlotEntry slot : slots) items.set(slot.index(), slot.item());
        return fromItems(items);
    }

    private List<SlotEntry> asSlots() {
        List<SlotEntry> slots = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) slots.add(new SlotEntry(i, items.get(i)));
        }
        return slots;
    }

    /** Copies the stacks into the list, filling the rest with empty stacks. */
    public void copyInto(NonNullList<ItemStack> list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ItemContainerContents other && ItemStack.listMatches(items, other.items);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashStackList(items);
    }

    @Override
    public String toString() {
        return "ItemContainerContents" + items;
    }

    /** One saved slot. */
    private record SlotEntry(int index, ItemStack item) {
    }
}
