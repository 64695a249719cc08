// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's 36 slots, armour and off hand.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand. */
public class Inventory implements Container, Nameable {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int SLOT_OFFHAND = 40;
    public static final int NOT_FOUND_INDEX = -1;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    public static boolean isHotbarSlot(int index) {
        return index >= 0 && index < SELECTION_SIZE;
    }

    private boolean hasRemainingSpaceForItem(ItemStack destination, ItemStack origin) {
        return !destination.isEmpty() && ItemStack.isSameItemSameComponents(destination, origin)
                && destination.isStackable() && destination.getCount() < getMaxStackSize(destination);
    }

    /** The first empty main slot, or -1. */
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) return i;
        }
        return NOT_FOUND_INDEX;
    }

    /** A slot holding the same kind with room left (selected and off hand first), or -1. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (hasRemainingSpaceForItem(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceForItem(getItem(SLOT_OFFHAND), stack)) return SLOT_OFFHAND;
        for (int i = 0; i < items.size(); i++) {
            if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
        }
        return NOT_FOUND_INDEX;
    }

    private int addResource(ItemStack stack) {
        int slot = getSlotWithRemainingSpace(stack);
        if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
        return slot == NOT_FOUND_INDEX ? stack.getCount() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.getCount();
        ItemStack here = getItem(slot);
        if (here.isEmpty()) {
            here = stack.copyWithCount(0);
            setItem(slot, here);
        }
        int n = Math.min(count, getMaxStackSize(here) - here.getCount());
        if (n <= 0) return count;
        here.grow(n);
        return count - n;
    }

    /** Adds the stack where it fits; the stack shrinks by what was taken. True when anything was taken. */
    public boolean add(ItemStack stack) {
        return add(NOT_FOUND_INDEX, stack);
    }

    /** Adds the stack into the slot (or anywhere for -1). */
    public boolean add(int slot, ItemStack stack) {
        // Damaged stacks take the same stacking path here, while Minecraft puts a damaged stack
        // whole into a free slot.
        if (stack.isEmpty()) return false;
        int before;
        do {
            before = stack.getCount();
            stack.setCount(slot == NOT_FOUND_INDEX ? addResource(stack) : addResource(slot, stack));
        } while (!stack.isEmpty() && stack.getCount() < before);
        if (stack.getCount() == before && player.hasInfiniteMaterials()) {
            stack.setCount(0);
            return true;
        }
        setChanged();
        return stack.getCount() < before;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, true);
    }

    /** Puts the stack back where it fits; drops what does not. */
    public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
        // sendPacket is ignored in this stub, while Minecraft sends each changed slot to a server
        // player.
        while (!stack.isEmpty()) {
            int slot = getSlotWithRemainingSpace(stack);
            if (slot == NOT_FOUND_INDEX) slot = getFreeSlot();
            if (slot == NOT_FOUND_INDEX) {
                player.drop(stack, false);
                break;
            }
            int room = stack.getMaxStackSize() - getItem(slot).getCount();
            if (room <= 0) {
                player.drop(stack, false);
                break;
            }
            add(slot, stack.split(room));
        }
    }

    private NonNullList<ItemStack> listOf(int[] index) {
        for (NonNullList<ItemStack> list : compartments) {
            if (index[0] < list.size()) return list;
            index[0] -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        int[] index = {slot};
        NonNullList<ItemStack> list = listOf(index);
        if (list == null || list.get(index[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack taken = ContainerHelper.removeItem(list, index[0], amount);
        setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = listOf(index);
        if (list == null || list.get(index[0]).isEmpty()) return ItemStack.EMPTY;
        return list.set(index[0], ItemStack.EMPTY);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] index = {slot};
        NonNullList<ItemStack> list = listOf(index);
        if (list != null) list.set(index[0], stack);
        setChanged();
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] index = {slot};
        NonNullList<ItemStack> list = listOf(index);
        return list == null ? ItemStack.EMPTY : list.get(index[0]);
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public Component getName() {
        return Component.translatable("container.inventory");
    }

    /**
     * Does nothing here, while Minecraft counts each change to the inventory.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks only that the given player is alive, while Minecraft checks that this inventory's
        // player is not removed and the given player is within 8 blocks.
        return player.isAlive();
    }

    /** True when some slot holds the same kind and components. */
    public boolean contains(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) {
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) return true;
            }
        }
        return false;
    }

    public int countItem(Item item) {
        int total = 0;
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack here : list) {
                if (here.is(item)) total += here.getCount();
            }
        }
        return total;
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.EMPTY);
        }
    }

    /** Ticks each stack (inventoryTick of its item). */
    public void tick() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).isEmpty()) list.get(i).inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    /** Writes the stacks with slot numbers (armour 100+, off hand 150+). */
    public ListTag save(ListTag tag) {
        var registries = player.level() == null ? null : player.level().registryAccess();
        saveList(tag, items, 0, registries);
        saveList(tag, armor, 100, registries);
        saveList(tag, offhand, 150, registries);
        return tag;
    }

    private static void saveList(ListTag tag, NonNullList<ItemStack> list, int base,
            net.minecraft.core.HolderLookup.Provider registries) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) (base + i));
            tag.add(list.get(i).save(registries, entry));
        }
    }

    /** Reads stacks written by save. */
    public void load(ListTag tag) {
        clearContent();
        var registries = player.level() == null ? null : player.level().registryAccess();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag entry = tag.getCompound(i);
            int slot = entry.getByte("Slot") & 255;
            ItemStack stack = ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY);
            if (slot < items.size()) {
                items.set(slot, stack);
            } else if (slot >= 100 && slot < 100 + armor.size()) {
                armor.set(slot - 100, stack);
            } else if (slot >= 150 && slot < 150 + offhand.size()) {
                offhand.set(slot - 150, stack);
            }
        }
    }
}
