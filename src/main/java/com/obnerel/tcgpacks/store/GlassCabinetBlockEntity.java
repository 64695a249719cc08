/*
 * Holds the goods of a six-compartment glass cabinet and answers stock questions about them: what
 * products it holds, how many of each, and whether a stack fits. Goods come in through insert(),
 * which tops up matching compartments before filling empty ones, and go out one piece at a time
 * through takeOne() or all at once through clearAll(). Every change funnels into changed(), which
 * marks the entity for saving and, on the server, pushes a block update so clients see the new
 * contents. The inner Compartments container is shared with the menu, so slot edits there also
 * reach changed(). The owner UUID and the compartments are saved and loaded together.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The backing store of the glass cabinet: six compartments, and whatever they
 * hold.
 */
public class GlassCabinetBlockEntity extends BlockEntity implements Owned, Stock {

    /**
     * Two across by three down; COMPARTMENTS (6) sizes the container, the load list and every scan
     * loop here, and the menu places slots from COLUMNS.
     */
    public static final int COLUMNS = 2;
    public static final int ROWS = 3;
    public static final int COMPARTMENTS = COLUMNS * ROWS;

    private static final String TAG_OWNER = "Owner";

    private final Compartments items = new Compartments();
    /**
     * Null means unowned, which lets anyone manage the cabinet (see mayManage).
     */
    @Nullable
    private UUID owner;

    public GlassCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GLASS_CABINET.get(), pos, state);
    }

    /**
     * The product a stack sells as: a card, goods or an extension product.
     */
    @Nullable
    public static Product kind(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Tried in the order card, goods, extension, and the first non-null match wins, so a stack
        // read as a card is never also classed as goods; an empty stack has no kind.
        Product card = Product.ofCard(stack);
        if (card != null) return card;
        Product goods = Product.ofGoods(stack);
        if (goods != null) return goods;
        return Product.ofExt(stack);
    }

    /**
     * Would the cabinet take it - sellable goods only.
     */
    public static boolean isGoods(ItemStack stack) {
        return kind(stack) != null;
    }

    public static double bonus() {
        return Config.GLASS_CABINET_BONUS.get();
    }

    public SimpleContainer container() {
        return items;
    }

    public ItemStack item(int compartment) {
        return items.getItem(compartment);
    }

    @Nullable
    public Product product(int compartment) {
        return kind(items.getItem(compartment));
    }

    @Override
    public List<Product> products() {
        // Distinct products in compartment order, compared with equals, so two compartments
        // holding the same card give one entry.
        List<Product> out = new ArrayList<>();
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
            // product(i) may be null for an empty compartment, so equals is called on the argument
            // rather than on it.
            if (product.equals(product(i))) n += items.getItem(i).getCount();
        }
        return n;
    }

    @Override
    public int count() {
        int n = 0;
        for (int i = 0; i < COMPARTMENTS; i++) n += items.getItem(i).getCount();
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
        // An unowned cabinet is open to everyone; otherwise only the owner or a player with
        // permission level 2 or above may manage it.
        return owner == null || owner.equals(player.getUUID())
                || player.hasPermissions(2);
    }

    @Override
    public boolean accepts(ItemStack stack) {
        if (!isGoods(stack)) return false;
        for (int i = 0; i < COMPARTMENTS; i++) {
            ItemStack here = items.getItem(i);
            // Reads as empty, or same item and components with room left, so one free or partly
            // filled matching compartment is enough to accept.
            if (here.isEmpty()
                    || ItemStack.isSameItemSameComponents(here, stack)
                    && here.getCount() < here.getMaxStackSize()) return true;
        }
        return false;
    }

    @Override
    public int insert(ItemStack stack) {
        if (!isGoods(stack)) return 0;
        int moved = 0;
        // Top up matching stacks first - a full card stack must not grow a
        // second compartment while another still has room.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < COMPARTMENTS && !stack.isEmpty(); i++) {
                ItemStack here = items.getItem(i);
                // Pass 0 only grows existing matching stacks; pass 1 only fills empty
                // compartments, and both stop as soon as the incoming stack is used up.
                if (pass == 0) {
                    if (!here.isEmpty()
                            && ItemStack.isSameItemSameComponents(here, stack)) {
                        // Room left in this compartment: with 60 of a 64 maximum and 10 incoming,
                        // 4 go here and the other 6 wait for pass 1.
                        int n = Math.min(stack.getCount(),
                                here.getMaxStackSize() - here.getCount());
                        if (n > 0) {
                            here.grow(n);
                            stack.shrink(n);
                            moved += n;
                        }
                    }
                } else if (here.isEmpty()) {
                    int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                    // split takes the pieces off the caller's stack, so the caller sees what is
                    // left after the call.
                    items.setItemQuietly(i, stack.split(n));
                    moved += n;
                }
            }
        }
        // The in-place grow and the quiet set bypass the container's own change notice, so the
        // save and client update are triggered here, once, and only if something moved.
        if (moved > 0) changed();
        return moved;
    }

    @Override
    public ItemStack takeOne(Product product) {
        int best = -1;
        // Picks the compartment with the most of this product, and on a tie the earliest, so one
        // piece leaves the fullest stack.
        for (int i = 0; i < COMPARTMENTS; i++) {
            if (!product.equals(product(i))) continue;
            if (best < 0 || items.getItem(i).getCount() > items.getItem(best).getCount())
                best = i;
        }
        if (best < 0) return ItemStack.EMPTY;
        // split(1) shrinks the stored stack in place; a stack left at zero reads as empty
        // afterwards.
        ItemStack one = items.getItem(best).split(1);
        changed();
        return one;
    }

    /**
     * Empty the cabinet, handing back every stack it held.
     */
    public List<ItemStack> clearAll() {
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < COMPARTMENTS; i++) {
            // The stored stack objects themselves are handed out, and each compartment is then set
            // to EMPTY, so the cabinet keeps no reference to them.
            ItemStack stack = items.getItem(i);
            if (!stack.isEmpty()) all.add(stack);
            items.setItemQuietly(i, ItemStack.EMPTY);
        }
        changed();
        return all;
    }

    private void changed() {
        // Marks the entity for saving; on the server only, sendBlockUpdated with UPDATE_CLIENTS
        // makes watching clients receive a fresh update packet.
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // Storage

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
        // The true flag writes the item list even when every compartment is empty, so a cleared
        // cabinet does not keep stale goods in its saved tag.
        ContainerHelper.saveAllItems(tag, items.getItems(), true, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        // A fresh list of six empty stacks means any compartment missing from the tag loads as
        // empty instead of keeping what it held before.
        NonNullList<ItemStack> loaded = NonNullList.withSize(COMPARTMENTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, loaded, registries);
        // Set quietly so that loading does not call changed() or send a client update.
        for (int i = 0; i < COMPARTMENTS; i++) items.setItemQuietly(i, loaded.get(i));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        // Clients get the same tag as a save, passed through SeedSecrecy.strip first.
        return SeedSecrecy.strip(tag);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so the stripped tag is what clients
        // receive.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private final class Compartments extends SimpleContainer {

        Compartments() {
            super(COMPARTMENTS);
        }

        /**
         * Writes straight into the item list, skipping setChanged and therefore changed(); callers
         * trigger any save or sync themselves.
         */
        void setItemQuietly(int slot, ItemStack stack) {
            getItems().set(slot, stack);
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return isGoods(stack);
        }

        @Override
        public boolean stillValid(Player player) {
            // The menu's stillValid delegates here: the window closes once the block entity is
            // removed, the player may no longer manage it, or they move beyond 4 blocks of it.
            return !isRemoved() && mayManage(player)
                    && player.canInteractWithBlock(worldPosition, 4.0);
        }

        @Override
        public void setChanged() {
            // Slot edits made through the menu reach the outer changed(), so they are saved and
            // synced like insert() and takeOne().
            super.setChanged();
            GlassCabinetBlockEntity.this.changed();
        }
    }
}
