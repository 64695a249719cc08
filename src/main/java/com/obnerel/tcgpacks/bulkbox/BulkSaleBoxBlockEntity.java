/*
 * A bulk box that doubles as priced store stock, with every card in it sold at one per-card price
 * held in cents. Its products come from the stacks it holds. Counts add up across all slots, and a
 * sale takes one card at a time from the largest matching stack. Cards come in through
 * BulkBoxMenu.fill, which merges into matching stacks before using empty slots. Any face lets
 * cards in and none lets anything out; owner and price are saved only once they have been set.
 */
package com.obnerel.tcgpacks.bulkbox;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.store.Owned;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Stock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * {@link BulkBoxBlockEntity} with a price tag on it.
 */
public class BulkSaleBoxBlockEntity extends BulkBoxBlockEntity implements Owned, Stock, WorldlyContainer {
    private static final String OWNER = "Owner";
    private static final String PRICE = "Price";
    /**
     * Every slot index from 0 to SIZE - 1, one shared array returned for every face, so automation
     * reaches all slots from any side.
     */
    private static final int[] ALL = IntStream.range(0, SIZE).toArray();

    @Nullable private UUID owner;
    /** The set price in cents, or -1 for the configured default. */
    private long price = -1L;

    public BulkSaleBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BULK_SALE_BOX.get(), pos, state);
    }

    /** The price per card in cents; the configured default until one is set */
    public long price() {
        // An unset price follows the config, scaled to cents and rounded: a configured 0.25 gives
        // 25.
        return price >= 0L ? price : Math.round(Config.BULK_SALE_PRICE.get() * 100.0);
    }

    public void setPrice(long cents) {
        // Clamps to 1..MAX_PRICE, so once set the price can't fall back to the -1 default; for
        // example 5 - 10 gives 1, and 9,990 + 100 gives 10,000.
        price = Math.max(1L, Math.min(BulkBoxMenu.MAX_PRICE, cents));
        setChanged();
    }

    /** Who owns the box, or null if nobody does */
    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /** Anyone if unowned, else its owner or someone with permission level 2 */
    @Override
    public boolean mayManage(Player player) {
        return owner == null || owner.equals(player.getUUID())
                || player.hasPermissions(2);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.tcgpacks.bulk_sale_box");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        // Passes itself as both container and sale entity, so the menu gets price buttons and its
        // stillValid also checks mayManage.
        return new BulkBoxMenu(id, inventory, this, this);
    }

    @Override
    public long priceFor(Product product) {
        return price();
    }

    @Override
    public boolean bulk() {
        return true;
    }

    @Override
    public List<Product> products() {
        List<Product> out = new ArrayList<>();
        for (ItemStack s : getItems()) {
            // Stacks for which Product.ofCard gives null are skipped, and the contains check keeps
            // one entry per product in first-slot order.
            Product p = s.isEmpty() ? null : Product.ofCard(s);
            if (p != null && !out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public int count(Product product) {
        int n = 0;
        for (ItemStack s : getItems()) {
            if (!s.isEmpty() && product.equals(Product.ofCard(s))) {
                n += s.getCount();
            }
        }
        return n;
    }

    @Override
    public int count() {
        int n = 0;
        for (ItemStack s : getItems()) {
            // Counts every stack's items, whatever product they map to.
            n += s.getCount();
        }
        return n;
    }

    @Override
    public ItemStack takeOne(Product product) {
        // Takes from the largest matching stack
        int best = -1;
        for (int i = 0; i < SIZE; i++) {
            ItemStack s = getItem(i);
            if (!s.isEmpty() && product.equals(Product.ofCard(s))
                    && (best < 0 || s.getCount() > getItem(best).getCount())) {
                // The comparison is strict, so ties keep the lower index: two matching stacks of 3
                // in slots 2 and 5 give slot 2.
                best = i;
            }
        }
        // Gives EMPTY when no stack matches, else a single card removed from the chosen slot.
        return best < 0 ? ItemStack.EMPTY : removeItem(best, 1);
    }

    @Override
    public boolean accepts(ItemStack stack) {
        if (!isCard(stack)) {
            return false;
        }
        // There is room if anything fits at all
        for (ItemStack s : getItems()) {
            if (s.isEmpty()
                    || (ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize())) {
                // True as soon as one empty slot or one unfilled matching stack turns up, even if
                // the whole stack would not fit.
                return true;
            }
        }
        return false;
    }

    @Override
    public int insert(ItemStack stack) {
        if (!isCard(stack)) {
            return 0;
        }
        int before = stack.getCount();
        // fill shrinks the stack in place, so the difference is the number moved; it is 0 when
        // nothing fits.
        BulkBoxMenu.fill(this, stack);
        return before - stack.getCount();
    }

    // ================================================
    //                        IO
    // ================================================

    @Override
    public int[] getSlotsForFace(Direction side) {
        return ALL;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return isCard(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Nothing leaves through any face, so hoppers can't pull the stock out.
        return false;
    }

    // ================================================
    //                        DATA
    // ================================================

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
        // A missing tag restores -1, so the price goes back to following the config default.
        price = tag.contains(PRICE) ? tag.getLong(PRICE) : -1L;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID(OWNER, owner);
        }
        // A negative price means unset, so no tag is written and loading restores -1.
        if (price >= 0L) {
            tag.putLong(PRICE, price);
        }
    }
}
