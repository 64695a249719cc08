// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: a menu of slots, clicks and synced data.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: slots over containers, the carried stack, clicks and int data synced to the client. */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public static final int QUICKCRAFT_TYPE_CHARITABLE = 0;
    public static final int QUICKCRAFT_TYPE_GREEDY = 1;
    public static final int QUICKCRAFT_TYPE_CLONE = 2;
    public static final int QUICKCRAFT_HEADER_START = 0;
    public static final int QUICKCRAFT_HEADER_CONTINUE = 1;
    public static final int QUICKCRAFT_HEADER_END = 2;

    private final NonNullList<ItemStack> lastSlots = NonNullList.create();
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new LinkedHashSet<>();
    private final List<ContainerListener> containerListeners = new ArrayList<>();
    @Nullable
    private ContainerSynchronizer synchronizer;
    private boolean suppressRemoteUpdates;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        int size = container.getContainerSize();
        if (size < minSize) {
            throw new IllegalArgumentException("Container size " + size + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteDataSlots.add(0);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends every slot, the carried stack and all data to the remote side. */
    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
        }
        remoteCarried = getCarried().copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            data[i] = dataSlots.get(i).get();
            remoteDataSlots.set(i, data[i]);
        }
        if (synchronizer == null) return;
        NonNullList<ItemStack> sent = NonNullList.create();
        for (ItemStack stack : remoteSlots) sent.add(stack.copy());
        synchronizer.sendInitialData(this, sent, remoteCarried.copy(), data);
    }

    /** Tells listeners and the remote side about every slot and data value that changed. */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            triggerSlotListeners(i, now);
            synchronizeSlotToRemote(i, now);
        }
        synchronizeCarriedToRemote();
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            int value = dataSlot.get();
            if (dataSlot.checkAndClearUpdateFlag()) {
                for (ContainerListener listener : containerListeners) listener.dataChanged(this, i, value);
            }
            synchronizeDataSlotToRemote(i, value);
        }
    }

    private void triggerSlotListeners(int index, ItemStack now) {
        if (ItemStack.matches(lastSlots.get(index), now)) return;
        ItemStack copy = now.copy();
        lastSlots.set(index, copy);
        for (ContainerListener listener : containerListeners) listener.slotChanged(this, index, copy);
    }

    private void synchronizeSlotToRemote(int index, ItemStack now) {
        if (suppressRemoteUpdates || ItemStack.matches(remoteSlots.get(index), now)) return;
        ItemStack copy = now.copy();
        remoteSlots.set(index, copy);
        if (synchronizer != null) synchronizer.sendSlotChange(this, index, copy.copy());
    }

    private void synchronizeDataSlotToRemote(int index, int value) {
        if (suppressRemoteUpdates || remoteDataSlots.get(index) == value) return;
        remoteDataSlots.set(index, value);
        if (synchronizer != null) synchronizer.sendDataChange(this, index, value);
    }

    private void synchronizeCarriedToRemote() {
        if (suppressRemoteUpdates || ItemStack.matches(getCarried(), remoteCarried)) return;
        remoteCarried = getCarried().copy();
        if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public Slot getSlot(int slotId) {
        return slots.get(slotId);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Handles a click on a slot (or outside, -999). */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Exceptions from a click propagate here unchanged, unlike Minecraft, which catches them
        // in clicked and rethrows them wrapped in a crash report that names the menu and slot.
        doClick(slotId, button, clickType, player);
    }

    private void doClick(int slotId, int button, ClickType clickType, Player player) {
        Inventory inventory = player.getInventory();
        if (clickType == ClickType.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
        } else if (quickcraftStatus != 0) {
            resetQuickCraft();
        } else if ((clickType == ClickType.PICKUP || clickType == ClickType.QUICK_MOVE) && (button == 0 || button == 1)) {
            ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!getCarried().isEmpty()) {
                    if (action == ClickAction.PRIMARY) {
                        player.drop(getCarried(), true);
                        setCarried(ItemStack.EMPTY);
                    } else {
                        player.drop(getCarried().split(1), true);
                    }
                }
            } else if (clickType == ClickType.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            } else {
                if (slotId < 0) return;
                pickup(slots.get(slotId), action, player);
            }
        } else if (clickType == ClickType.SWAP && (button >= 0 && button < Inventory.SELECTION_SIZE || button == Inventory.SLOT_OFFHAND)) {
            swap(slots.get(slotId), inventory, button, player);
        } else if (clickType == ClickType.CLONE && player.hasInfiniteMaterials() && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (clickType == ClickType.THROW && getCarried().isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            int amount = button == 0 ? 1 : slot.getItem().getCount();
            ItemStack taken = slot.safeTake(amount, Integer.MAX_VALUE, player);
            if (!taken.isEmpty()) player.drop(taken, true);
        } else if (clickType == ClickType.PICKUP_ALL && slotId >= 0) {
            collectAll(slots.get(slotId), button, player);
        }
    }

    private void pickup(Slot slot, ClickAction action, Player player) {
        ItemStack here = slot.getItem();
        ItemStack carried = getCarried();
        // When an item override handles the click, this stub returns before slot.setChanged(),
        // unlike Minecraft, which still marks the slot changed after an override.
        if (tryItemClickBehaviourOverride(player, action, slot, here, carried)) return;
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                int amount = action == ClickAction.PRIMARY ? carried.getCount() : 1;
                setCarried(slot.safeInsert(carried, amount));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = action == ClickAction.PRIMARY ? here.getCount() : (here.getCount() + 1) / 2;
                Optional<ItemStack> taken = slot.tryRemove(amount, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    setCarried(stack);
                    slot.onTake(player, stack);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int amount = action == ClickAction.PRIMARY ? carried.getCount() : 1;
                    setCarried(slot.safeInsert(carried, amount));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    setCarried(here);
                    slot.setByPlayer(carried);
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                Optional<ItemStack> taken = slot.tryRemove(here.getCount(),
                        carried.getMaxStackSize() - carried.getCount(), player);
                taken.ifPresent(stack -> {
                    carried.grow(stack.getCount());
                    slot.onTake(player, stack);
                });
            }
        }
        slot.setChanged();
    }

    private boolean tryItemClickBehaviourOverride(Player player, ClickAction action, Slot slot, ItemStack here,
            ItemStack carried) {
        // Both item overrides run here regardless of the level's enabled features, unlike
        // Minecraft, which skips an override whose stack is not enabled in the player's level.
        if (carried.overrideStackedOnOther(slot, action, player)) return true;
        return here.overrideOtherStackedOnMe(carried, slot, action, player, createCarriedSlotAccess());
    }

    private SlotAccess createCarriedSlotAccess() {
        return new SlotAccess() {
            @Override
            public boolean set(ItemStack stack) {
                setCarried(stack);
                return true;
            }
        };
    }

    private void swap(Slot slot, Inventory inventory, int button, Player player) {
        ItemStack hot = inventory.getItem(button);
        ItemStack here = slot.getItem();
        if (hot.isEmpty() && here.isEmpty()) return;
        // Moving a slot's stack onto an empty hotbar slot here never calls onSwapCraft on the
        // slot, unlike Minecraft, which passes the moved count so that result slots can count the
        // craft.
        if (hot.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            inventory.setItem(button, here);
            slot.setByPlayer(ItemStack.EMPTY);
            slot.onTake(player, here);
        } else if (here.isEmpty()) {
            if (!slot.mayPlace(hot)) return;
            int max = slot.getMaxStackSize(hot);
            if (hot.getCount() > max) {
                slot.setByPlayer(hot.split(max));
            } else {
                inventory.setItem(button, ItemStack.EMPTY);
                slot.setByPlayer(hot);
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(hot)) {
            int max = slot.getMaxStackSize(hot);
            if (hot.getCount() > max) {
                slot.setByPlayer(hot.split(max));
                slot.onTake(player, here);
                if (!inventory.add(here)) player.drop(here, true);
            } else {
                inventory.setItem(button, here);
                slot.setByPlayer(hot);
                slot.onTake(player, here);
            }
        }
    }

    private void collectAll(Slot clicked, int button, Player player) {
        ItemStack carried = getCarried();
        if (carried.isEmpty() || clicked.hasItem() && clicked.mayPickup(player)) return;
        int start = button == 0 ? 0 : slots.size() - 1;
        int step = button == 0 ? 1 : -1;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                Slot slot = slots.get(i);
                if (!slot.hasItem() || !canItemQuickReplace(slot, carried, true) || !slot.mayPickup(player)
                        || !canTakeItemForPickAll(carried, slot)) {
                    continue;
                }
                ItemStack here = slot.getItem();
                if (pass == 0 && here.getCount() == here.getMaxStackSize()) continue;
                ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }

    private void quickCraft(int slotId, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = getQuickcraftHeader(button);
        if ((previous != QUICKCRAFT_HEADER_CONTINUE || quickcraftStatus != QUICKCRAFT_HEADER_END)
                && previous != quickcraftStatus) {
            resetQuickCraft();
        } else if (getCarried().isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_START) {
            quickcraftType = getQuickcraftType(button);
            if (isValidQuickcraftType(quickcraftType, player)) {
                quickcraftStatus = QUICKCRAFT_HEADER_CONTINUE;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_CONTINUE) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            ItemStack carried = getCarried();
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() > quickcraftSlots.size())
                    && canDragTo(slot)) {
                quickcraftSlots.add(slot);
            }
        } else if (quickcraftStatus == QUICKCRAFT_HEADER_END) {
            if (!quickcraftSlots.isEmpty()) {
                if (quickcraftSlots.size() == 1) {
                    int index = quickcraftSlots.iterator().next().index;
                    int type = quickcraftType;
                    resetQuickCraft();
                    doClick(index, type, ClickType.PICKUP, player);
                    return;
                }
                ItemStack source = getCarried().copy();
                int remaining = getCarried().getCount();
                for (Slot slot : quickcraftSlots) {
                    ItemStack carried = getCarried();
                    if (!canItemQuickReplace(slot, carried, true) || !slot.mayPlace(carried)
                            || !(quickcraftType == QUICKCRAFT_TYPE_CLONE || carried.getCount() >= quickcraftSlots.size())
                            || !canDragTo(slot)) {
                        continue;
                    }
                    int already = slot.hasItem() ? slot.getItem().getCount() : 0;
                    int max = Math.min(source.getMaxStackSize(), slot.getMaxStackSize(source));
                    int put = Math.min(getQuickCraftPlaceCount(quickcraftSlots, quickcraftType, source) + already, max);
                    remaining -= put - already;
                    slot.setByPlayer(source.copyWithCount(put));
                }
                source.setCount(remaining);
                setCarried(source);
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    public static int getQuickcraftType(int button) {
        return button >> 2 & 3;
    }

    public static int getQuickcraftHeader(int button) {
        return button & 3;
    }

    public static boolean isValidQuickcraftType(int type, Player player) {
        return type == QUICKCRAFT_TYPE_CHARITABLE || type == QUICKCRAFT_TYPE_GREEDY
                || type == QUICKCRAFT_TYPE_CLONE && player.hasInfiniteMaterials();
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    /** True when the slot is empty or holds the same kind with room for the stack. */
    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public static int getQuickCraftPlaceCount(Set<Slot> slots, int type, ItemStack stack) {
        return switch (type) {
            case QUICKCRAFT_TYPE_CHARITABLE -> (int) Math.floor((float) stack.getCount() / (float) slots.size());
            case QUICKCRAFT_TYPE_GREEDY -> 1;
            case QUICKCRAFT_TYPE_CLONE -> stack.getMaxStackSize();
            default -> stack.getCount();
        };
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    /** Closes the menu: the carried stack goes back to the player (server side). */
    public void removed(Player player) {
        if (player.level() == null || player.level().isClientSide) return;
        ItemStack carried = getCarried();
        if (carried.isEmpty()) return;
        dropOrPlaceInInventory(player, carried);
        setCarried(ItemStack.EMPTY);
    }

    private static void dropOrPlaceInInventory(Player player, ItemStack stack) {
        // This stub drops the stack whenever the player is removed, even when moving to another
        // dimension, and never checks for a disconnected player, unlike Minecraft, which returns
        // the stack to the inventory on a dimension change and drops it for a disconnected server
        // player.
        if (player.isRemoved()) {
            player.drop(stack, false);
        } else {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    /** Gives the container's contents back to the player. */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropOrPlaceInInventory(player, container.removeItemNoUpdate(i));
        }
    }

    /** Sets a slot from the server's update. */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    /** Sets all slots and the carried stack from the server's full update. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        // Items beyond the menu's slot count are skipped here, unlike Minecraft, which sets a slot
        // for every item and fails when the list is longer.
        for (int i = 0; i < items.size() && i < slots.size(); i++) {
            getSlot(i).set(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    /** Sets a data value from the server's update. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /** Moves the stack into slots start..end-1 (stacking first, then empty slots); true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int total = here.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(here);
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            int i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (here.isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public int getStateId() {
        return stateId;
    }
}
