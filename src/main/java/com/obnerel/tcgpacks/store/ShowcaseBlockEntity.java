/*
 * A block entity holding a twelve-slot card container and serving as a shelf through Owned and
 * Stock. The products, counts and takeOne read compartments through Product.ofCard, while insert,
 * the menu container and a one-slot item handler put cards in; each change made through insert,
 * takeOne, clearAll, setOwner or the menu's setChanged runs changed(), which marks the entity
 * dirty and on the server sends a block update to clients. Saved data holds the owner and all
 * compartments, and the copy sent to clients goes through SeedSecrecy.strip first. The menu
 * container checks mayManage and reach, while the item handler accepts any card without checks on
 * the player.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.item.SeedSecrecy;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The card tray behind the showcase glass: twelve compartments, four by
 * three, each holding one stack of single cards or slabs.
 */
public class ShowcaseBlockEntity extends BlockEntity implements Owned, Stock {

    public static final int COLUMNS = 4;
    public static final int ROWS = 3;
    /**
     * Four times three, twelve.
     */
    public static final int COMPARTMENTS = COLUMNS * ROWS;

    private static final String TAG_OWNER = "Owner";

    /**
     * Shared by the menu, insert, takeOne and the inserter.
     */
    private final Compartments items = new Compartments();
    /**
     * Writes into the same compartments through insert.
     */
    private final IItemHandler inserter = new Inserter();
    @Nullable
    private UUID owner;

    public ShowcaseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHOWCASE.get(), pos, state);
    }

    /** Whether the showcase takes it: a raw card or a slab. */
    public static boolean isCard(ItemStack stack) {
        // A non-empty stack that Product.ofCard turns into a product.
        return !stack.isEmpty() && Product.ofCard(stack) != null;
    }

    /** The compartments, for the menu. */
    SimpleContainer container() {
        // The same object as the storage, so menu edits go through Compartments.setChanged.
        return items;
    }

    public ItemStack item(int compartment) {
        return items.getItem(compartment);
    }

    @Nullable
    public Product product(int compartment) {
        ItemStack stack = items.getItem(compartment);
        // Null for an empty compartment.
        return stack.isEmpty() ? null : Product.ofCard(stack);
    }

    @Override
    public List<Product> products() {
        List<Product> out = new ArrayList<>();
        // Products in compartment order, each listed once even when spread over several
        // compartments, since contains compares with equals.
        for (int i = 0; i < COMPARTMENTS; i++) {
            Product p = product(i);
            if (p != null && !out.contains(p)) out.add(p);
        }
        return out;
    }

    @Override
    public int count(Product product) {
        int n = 0;
        for (int i = 0; i < COMPARTMENTS; i++) {
            // Adds every compartment holding the product: 5 and 3 of the same card count as 8.
            if (product.equals(product(i))) n += items.getItem(i).getCount();
        }
        return n;
    }

    @Override
    public int count() {
        int n = 0;
        for (int i = 0; i < COMPARTMENTS; i++) n += items.getItem(i).getCount();
        // All cards in the tray, of any product.
        return n;
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        changed();
    }

    @Override
    public boolean mayManage(Player player) {
        // With no owner anyone may manage it; permission level 2 overrides the owner.
        return owner == null || owner.equals(player.getUUID())
                || player.hasPermissions(2);
    }

    /** The face hoppers and pipes see: cards go in, nothing comes out. */
    public IItemHandler inserter() {
        return inserter;
    }

    @Override
    public boolean accepts(ItemStack stack) {
        if (!isCard(stack)) return false;
        for (int i = 0; i < COMPARTMENTS; i++) {
            ItemStack here = items.getItem(i);
            // && binds first: an empty compartment, or one holding the same card with room left.
            if (here.isEmpty()
                    || ItemStack.isSameItemSameComponents(here, stack)
                    && here.getCount() < here.getMaxStackSize()) return true;
        }
        return false;
    }

    @Override
    public int insert(ItemStack stack) {
        if (!isCard(stack)) return 0;
        int moved = 0;
        // Top up the same card first, then open a new compartment.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < COMPARTMENTS && !stack.isEmpty(); i++) {
                ItemStack here = items.getItem(i);
                // First pass only fills compartments already holding the same item and components.
                if (pass == 0) {
                    if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                        int n = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                        if (n > 0) {
                            here.grow(n);
                            stack.shrink(n);
                            moved += n;
                        }
                    }
                } else if (here.isEmpty()) {
                    // Capped at the max stack size: 70 cards with a max of 64 put 64 in one empty
                    // compartment and 6 in the next.
                    int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                    // split takes the cards off the caller's stack, so the caller is left with
                    // what did not fit.
                    items.setItemQuietly(i, stack.split(n));
                    moved += n;
                }
            }
        }
        // A call that moved nothing sends no update.
        if (moved > 0) changed();
        return moved;
    }

    @Override
    public ItemStack takeOne(Product product) {
        int best = -1;
        for (int i = 0; i < COMPARTMENTS; i++) {
            if (!product.equals(product(i))) continue;
            // The fullest compartment of that product; on a tie the strict > keeps the lowest
            // index.
            if (best < 0 || items.getItem(i).getCount() > items.getItem(best).getCount()) best = i;
        }
        // Empty when no compartment holds the product.
        if (best < 0) return ItemStack.EMPTY;
        // Splits the stored stack in place; taking the last card leaves the compartment empty.
        ItemStack one = items.getItem(best).split(1);
        changed();
        return one;
    }

    /** Empties the showcase, handing back every stack it held. */
    public List<ItemStack> clearAll() {
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < COMPARTMENTS; i++) {
            ItemStack stack = items.getItem(i);
            if (!stack.isEmpty()) all.add(stack);
            // Slots are cleared quietly and one changed call follows for all of them.
            items.setItemQuietly(i, ItemStack.EMPTY);
        }
        changed();
        return all;
    }

    private void changed() {
        setChanged();
        // Only the server sends the update, to clients only.
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // Storage

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Written only when set; loading reads a missing owner back as null.
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
        // The true writes the item list even when every compartment is empty, so loading that tag
        // clears the tray.
        ContainerHelper.saveAllItems(tag, items.getItems(), true, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        // A fresh list of twelve empties, so compartments absent from the tag load as empty;
        // copying quietly fires no update during loading.
        NonNullList<ItemStack> loaded = NonNullList.withSize(COMPARTMENTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, loaded, registries);
        for (int i = 0; i < COMPARTMENTS; i++) items.setItemQuietly(i, loaded.get(i));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The full saved data, with seed data stripped before it reaches clients.
        saveAdditional(tag, registries);
        return SeedSecrecy.strip(tag);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it is stripped as well.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private final class Compartments extends SimpleContainer {

        Compartments() {
            super(COMPARTMENTS);
        }

        void setItemQuietly(int slot, ItemStack stack) {
            // Writes straight into the list, skipping setChanged and therefore changed.
            getItems().set(slot, stack);
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // The menu only lets cards into a slot.
            return isCard(stack);
        }

        @Override
        public boolean stillValid(Player player) {
            // Closes the menu once the entity is removed, the player may not manage it, or the
            // player is out of 4 blocks' reach.
            return !isRemoved() && mayManage(player)
                    && player.canInteractWithBlock(worldPosition, 4.0);
        }

        @Override
        public void setChanged() {
            // Forwards menu edits to changed so they are saved and reach clients.
            super.setChanged();
            ShowcaseBlockEntity.this.changed();
        }
    }

    /** One slot that takes cards and never gives any back. */
    private final class Inserter implements IItemHandler {
        @Override
        public int getSlots() {
            // Pipes see one slot in front of all twelve compartments.
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // The compartments stay behind the glass.
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A rejected stack is handed back whole.
            if (stack.isEmpty() || isRemoved() || !isCard(stack)) return stack;
            // A copy, so the caller's stack stays as it was; insert shrinks the copy.
            ItemStack rest = stack.copy();
            if (simulate) {
                int room = 0;
                for (int i = 0; i < COMPARTMENTS; i++) {
                    ItemStack here = items.getItem(i);
                    // Empty compartments count a full stack, matching ones their free space: two
                    // empty and one holding 60 of 64 give 132.
                    if (here.isEmpty()) room += stack.getMaxStackSize();
                    else if (ItemStack.isSameItemSameComponents(here, stack))
                        room += here.getMaxStackSize() - here.getCount();
                }
                rest.shrink(Math.min(room, rest.getCount()));
                return rest;
            }
            // insert shrinks rest by what it placed, and what is left goes back to the caller.
            insert(rest);
            return rest;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Nothing can be pulled out.
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Cards only, as in the menu.
            return isCard(stack);
        }
    }
}
