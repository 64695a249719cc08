package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.village.VillageShop;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A checkout counter: the queue of customers waiting at it, the hired cashier's
 * record, the buying settings with their item bin, and — when the register is a
 * {@link VillageShop} — the village shop's data.
 */
public class RegisterBlockEntity extends BlockEntity {

    /** The configured maximum queue length. */
    public static int maxQueue() {
        // Read on every call, so a config change applies without reloading the register.
        return Config.MAX_QUEUE.get();
    }

    /** UUIDs of the queued customers, front first. */
    private final List<UUID> queue = new ArrayList<>();

    static final String TAG_CASHIER = "Cashier";
    /** The hired cashier (see {@link Cashier}), or null. */
    @Nullable
    UUID cashier;
    /** The cashier's shop position, if known. */
    @Nullable
    BlockPos cashierShop;
    /** The day the cashier was last paid, the day they last served, and how many they served that day. */
    static final long NOT_SET = Long.MIN_VALUE;
    /**
     * paidDay is NOT_SET when nothing was stored. servedDay loads as -1, so servedOn gives 0 for
     * any real day.
     */
    long paidDay;
    long servedDay;
    int served;

    /** UUID of the customer currently being served, or null if idle. */
    @Nullable UUID serving;
    /** Game tick when the current serving session started. */
    long servingSince;
    int missing;
    @Nullable UUID sellerNoticed;
    /** UUID of the seller currently being bought from. */
    @Nullable UUID buyingFrom;
    long buyingSince;

    /**
     * The buying settings: the percentage offered and the caps per purchase and per day.
     */
    static final String TAG_BUYING = "Buying";
    /**
     * Number of bin slots; the bin is saved and loaded whole with ContainerHelper.
     */
    public static final int BIN_SIZE = 27;

    int buyPercent;
    long buyMaxLot = CashierBuying.DEFAULT_MAX_LOT;
    long buyMaxDay = CashierBuying.DEFAULT_MAX_DAY;
    /** The day of record for buying, and what was spent on it so far. */
    long buyDay = -1;
    long buySpent;
    /** The purchase count on {@code buyDay}. */
    int buyCount;

    /** The register's item bin. */
    final SimpleContainer bin = new SimpleContainer(BIN_SIZE) {
        @Override
        public void setChanged() {
            // Forwarding to the block entity marks it dirty, so bin changes get saved.
            super.setChanged();
            RegisterBlockEntity.this.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            // Closes the menu once the block entity is gone or the player is out of range.
            return Container.stillValidBlockEntity(RegisterBlockEntity.this, player);
        }
    };

    @Nullable
    private VillageShop.Data village;

    public RegisterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.REGISTER.get(), pos, state);
    }

    /**
     * Joins the queue (idempotent). Also prunes everyone else who is no longer
     * queuing at this register. Returns the position in line (0 = next to be served).
     */
    public int join(ServerLevel level, UUID customer) {
        // Pruning skips the joining customer, who may not yet count as queuing here. A repeat join
        // returns the current index and adds no duplicate.
        queue.removeIf(id -> !id.equals(customer) && !Customer.queuingAt(level, id, worldPosition));
        int index = queue.indexOf(customer);
        if (index < 0) {
            queue.add(customer);
            index = queue.size() - 1;
        }
        return index;
    }

    public void leave(UUID customer) {
        // Removes by UUID; absent customers are ignored.
        queue.remove(customer);
    }

    /** The queue length, without pruning. */
    public int size() { return queue.size(); }

    /** How many customers are still queuing here, after pruning the ones that are not. */
    public int waiting(ServerLevel level) {
        // Unlike size, this also drops the front customer once they stop queuing here.
        queue.removeIf(id -> !Customer.queuingAt(level, id, worldPosition));
        return queue.size();
    }

    @Nullable
    public CitizenEntity front(ServerLevel level) {
        // The front is not pruned first, and the lookup may still return null for a UUID that is
        // not found.
        return queue.isEmpty() ? null : CitizenAPI.get(level, queue.get(0));
    }

    /** Lets a player serve the customer at the front of the line. */
    public void serve(ServerPlayer cashier) {
        // Serving only happens on the server side.
        if (!(level instanceof ServerLevel server)) return;
        CitizenEntity customer = front(server);
        if (customer == null) {
            cashier.displayClientMessage(Component.translatable("tcgpacks.store.register.nobody"), true);
            return;
        }
        Checkout.serve(server, cashier, this, customer);
    }

    /** The hired cashier's UUID, or {@code null}. */
    @Nullable
    public UUID cashier() {
        return cashier;
    }

    public int servedOn(long day) {
        return servedDay == day ? served : 0;
    }

    public long paidDay() {
        return paidDay;
    }

    public Container bin() {
        return bin;
    }

    public int buyPercent() { return buyPercent; }
    public long buyMaxLot() { return buyMaxLot; }
    public long buyMaxDay() { return buyMaxDay; }
    public long buySpentOn(long day) { return buyDay == day ? buySpent : 0; }
    /** Purchases made on {@code day}. */
    public int buyCountOn(long day) { return buyDay == day ? buyCount : 0; }

    public void setBuying(int percent, long maxLot, long maxDay) {
        // Every setting is clamped on the way in, and again on load.
        buyPercent = CashierBuying.clampPercent(percent);
        buyMaxLot = CashierBuying.clampMoney(maxLot);
        buyMaxDay = CashierBuying.clampMoney(maxDay);
        setChanged();
    }

    /** Empties the bin and returns its contents. */
    List<ItemStack> clearBin() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < bin.getContainerSize(); i++) {
            // removeItemNoUpdate skips per-slot change calls; a single setChanged follows the
            // loop.
            ItemStack stack = bin.removeItemNoUpdate(i);
            if (!stack.isEmpty()) out.add(stack);
        }
        setChanged();
        return out;
    }

    void serverTick() {
        // Cashier logic only runs while a cashier is hired, and village logic only for a village
        // shop.
        if (cashier != null && level instanceof ServerLevel server) Cashier.tick(server, this);
        if (village != null && level instanceof ServerLevel server) VillageShop.tick(server, this);
    }

    // -----------------------------------------------------------------------
    // Village shops — the engine lives in VillageShop; this side only owns the data.
    // -----------------------------------------------------------------------

    @Nullable
    public VillageShop.Data village() {
        return village;
    }

    /** Turns this register into a village shop. No-op if it already is one. */
    public void makeVillageShop() {
        // Existing village data is kept, and the register is only marked dirty when data is
        // created.
        if (village == null) {
            village = new VillageShop.Data();
            setChanged();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (village != null) tag.put("Village", village.save());
        // The cashier block is written only while one is hired. Loading without it falls back to
        // the defaults.
        if (cashier != null) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", cashier);
            if (cashierShop != null) c.putLong("Shop", cashierShop.asLong());
            c.putLong("PaidMcDay", paidDay);
            c.putLong("McDay", servedDay);
            c.putInt("Served", served);
            tag.put(TAG_CASHIER, c);
        }
        CompoundTag b = new CompoundTag();
        b.putInt("Percent", buyPercent);
        b.putLong("MaxLot", buyMaxLot);
        b.putLong("MaxDay", buyMaxDay);
        b.putLong("Day", buyDay);
        b.putLong("Spent", buySpent);
        b.putInt("Count", buyCount);
        // With true, Items is written even when the bin is empty.
        ContainerHelper.saveAllItems(b, bin.getItems(), true, registries);
        tag.put(TAG_BUYING, b);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag reads as an empty compound, so every field below takes its default.
        CompoundTag c = tag.getCompound(TAG_CASHIER);
        cashier = c.hasUUID("Id") ? c.getUUID("Id") : null;
        cashierShop = c.contains("Shop") ? BlockPos.of(c.getLong("Shop")) : null;
        paidDay = c.contains("PaidMcDay") ? c.getLong("PaidMcDay") : NOT_SET;
        servedDay = c.contains("McDay") ? c.getLong("McDay") : -1;
        served = c.getInt("Served");
        CompoundTag b = tag.getCompound(TAG_BUYING);
        // Stored values are clamped again, so edited data cannot leave the allowed ranges.
        buyPercent = CashierBuying.clampPercent(b.getInt("Percent"));
        buyMaxLot = b.contains("MaxLot")
                ? CashierBuying.clampMoney(b.getLong("MaxLot"))
                : CashierBuying.DEFAULT_MAX_LOT;
        buyMaxDay = b.contains("MaxDay")
                ? CashierBuying.clampMoney(b.getLong("MaxDay"))
                : CashierBuying.DEFAULT_MAX_DAY;
        buyDay = b.contains("Day") ? b.getLong("Day") : -1;
        buySpent = b.getLong("Spent");
        buyCount = b.getInt("Count");
        // loadAllItems only fills the slots it lists, so the bin is emptied first to drop stale
        // stacks.
        bin.clearContent();
        if (b.contains("Items")) ContainerHelper.loadAllItems(b, bin.getItems(), registries);
        // With no stored village data, the register stops being a village shop.
        village = tag.contains("Village", Tag.TAG_COMPOUND)
                ? VillageShop.Data.load(tag.getCompound("Village"))
                : null;
    }
}
