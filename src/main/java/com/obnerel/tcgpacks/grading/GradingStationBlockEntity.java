/*
 * Keeps the station's chosen tier, a count of fresh submissions, a lazily made random salt and the
 * list of orders, and saves all of them to NBT. submit checks capacity and the day's offer, scans
 * a one-card copy with a seed from this station, charges the fee, grades the card into a slab
 * immediately and files an Order due some days later. collect hands a player their ready slabs and
 * clearAll empties the book. Every method that changes this state calls setChanged so it gets
 * saved.
 */
package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.Protection;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.shop.ShopPayment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Grading book: dated orders instead of instant grades. Each order holds the
 * sent card and its slab until the due day; players collect only their own
 * orders.
 */
public class GradingStationBlockEntity extends BlockEntity {

    /**
     * Top-level NBT keys; order entries use their own inline keys.
     */
    private static final String TAG_TIER = "Tier";
    private static final String TAG_SENT = "Sent";
    private static final String TAG_SALT = "Salt";
    private static final String TAG_ORDERS = "Orders";

    /**
     * Read from the config on each call, so a changed limit applies at once.
     */
    public static int maxOrders() {
        return Config.GRADING_MAX_ORDERS.get();
    }

    /**
     * card is the single copy that was sent, slab is graded at submission, and due is an epoch
     * day.
     */
    public record Order(UUID owner, ItemStack card, ItemStack slab, long due,
                        Grader.Tier tier, long fee) {
        public LocalDate dueDate() {
            return LocalDate.ofEpochDay(due);
        }

        public boolean ready(LocalDate today) {
            // Ready on the due day itself: due 1007 is ready when today is 1007.
            return today.toEpochDay() >= due;
        }
    }

    /** Outcome of a submission. */
    public enum Result {
        /**
         * NOT_A_CARD also covers a non-server level and a failed scan.
         */
        SENT, NO_MONEY, FULL, CLOSED, NOT_A_CARD
    }

    /** The outcome of a submission plus the filed order, when there is one. */
    public record Sent(Result result, @Nullable Order order) {}

    /** Salt mixed into the grading seed; zero until first needed. */
    public long salt() {
        return salt;
    }

    private Grader.Tier tier = Grader.Tier.ECONOMY;
    /**
     * Counts fresh cards sent. It is part of the scan seed, so each fresh submission gets a
     * different seed.
     */
    private long sent;
    /**
     * Zero means not yet made; it is not written to NBT while zero.
     */
    private long salt;
    private final List<Order> orders = new ArrayList<>();

    public GradingStationBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GRADING_STATION.get(), pos, state);
    }

    public Grader.Tier tier() {
        return tier;
    }

    public void setTier(Grader.Tier tier) {
        this.tier = tier;
        setChanged();
    }

    /**
     * Returns the live list, not a copy; the block only asks whether it is empty.
     */
    public List<Order> orders() {
        return orders;
    }

    public List<Order> ordersOf(UUID owner) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) {
            if (o.owner().equals(owner)) {
                out.add(o);
            }
        }
        return out;
    }

    public int ordersOfOthers(Player player) {
        int n = 0;
        for (Order o : orders) {
            if (!o.owner().equals(player.getUUID())) {
                n++;
            }
        }
        return n;
    }

    /** Operators may always break the station; others only when no one else's orders are waiting. */
    public boolean mayBreak(Player player) {
        // Operator-level permission (2), or no orders from any other player.
        return player.hasPermissions(2) || ordersOfOthers(player) == 0;
    }

    /**
     * Files one card for grading. A single copy of the card is scanned with a
     * seed from this station's salt and send count, paid for, and graded into
     * a slab that is held until the due day.
     */
    public Sent submit(ServerPlayer player, ItemStack stack, LocalDate today) {
        CardRef ref = CardItem.refOf(stack);
        if (ref == null || ref.resolve() == null) {
            return new Sent(Result.NOT_A_CARD, null);
        }
        // Capacity counts every player's orders together.
        if (orders.size() >= maxOrders()) {
            return new Sent(Result.FULL, null);
        }
        Grader.Offer offer = Grader.offer(today, tier);
        if (offer == null) {
            return new Sent(Result.CLOSED, null);
        }
        // Seeding needs the server level and its random; otherwise the result is reported as
        // NOT_A_CARD.
        if (!(level instanceof ServerLevel server)) {
            return new Sent(Result.NOT_A_CARD, null);
        }
        // Works on a one-card copy; the player's stack shrinks only after payment succeeds.
        ItemStack card = stack.copyWithCount(1);
        boolean fresh = CardValue.condition(card) == null;
        // The salt is drawn once, on the first card that has no condition yet, then kept and
        // saved.
        if (fresh && salt == 0) {
            salt = AnalyzerBlockEntity.salt(0, server.getRandom());
            setChanged();
        }
        // The seed mixes level, position, salt, send count and card reference; a null scan ends
        // the submission with nothing charged.
        Condition c = AnalyzerBlockEntity.scan(card,
                AnalyzerBlockEntity.seed(server, worldPosition, salt, sent, ref));
        if (c == null) {
            return new Sent(Result.NOT_A_CARD, null);
        }
        // Charge only once the card has scanned fine.
        if (offer.fee() > 0 && ShopPayment.take(player, offer.fee()) == null) {
            return new Sent(Result.NO_MONEY, null);
        }
        // Counted only after payment, so a failed payment does not advance the seed.
        if (fresh) {
            sent++;
        }
        // Creative-mode players keep their card.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        Slab slab = Grader.grade(ref, c, today, Protection.of(card));
        // Due day is today plus the offer's wait: epoch day 1000 with 7 days gives 1007.
        Order order = new Order(player.getUUID(), card, GradedCardItem.stack(slab),
                today.toEpochDay() + offer.days(), offer.tier(), offer.fee());
        orders.add(order);
        setChanged();
        return new Sent(Result.SENT, order);
    }

    /** Hands over the player's finished orders; the rest stay waiting. */
    public List<ItemStack> collect(Player player, LocalDate today) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < orders.size(); i++) {
            Order o = orders.get(i);
            if (o.owner().equals(player.getUUID()) && o.ready(today)) {
                out.add(o.slab());
                // The index steps back after removal so the element shifted into place is not
                // skipped.
                orders.remove(i--);
            }
        }
        // Marks the entity changed only when something was actually removed.
        if (!out.isEmpty()) {
            setChanged();
        }
        return out;
    }

    /**
     * Empties the book: finished orders give their slab, waiting orders the
     * original card.
     */
    public List<ItemStack> clearAll(LocalDate today) {
        List<ItemStack> out = new ArrayList<>();
        for (Order o : orders) {
            // Ready orders give their slab, waiting ones the copy that was sent.
            out.add(o.ready(today) ? o.slab() : o.card());
        }
        orders.clear();
        setChanged();
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString(TAG_TIER, tier.id());
        tag.putLong(TAG_SENT, sent);
        // The salt is written only when it has been made; a missing key reads back as zero.
        if (salt != 0) {
            tag.putLong(TAG_SALT, salt);
        }
        ListTag list = new ListTag();
        for (Order o : orders) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Owner", o.owner());
            t.put("Card", o.card().save(registries));
            t.put("Slab", o.slab().save(registries));
            t.putLong("Due", o.due());
            t.putString("Tier", o.tier().id());
            t.putLong("Fee", o.fee());
            list.add(t);
        }
        tag.put(TAG_ORDERS, list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        tier = Grader.Tier.byId(tag.getString(TAG_TIER));
        sent = tag.getLong(TAG_SENT);
        salt = tag.getLong(TAG_SALT);
        // Cleared first so loading again does not duplicate orders.
        orders.clear();
        ListTag list = tag.getList(TAG_ORDERS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Entries without an owner are skipped, since every order must belong to a player.
            if (!t.hasUUID("Owner")) {
                continue;
            }
            orders.add(new Order(t.getUUID("Owner"),
                    ItemStack.parseOptional(registries, t.getCompound("Card")),
                    ItemStack.parseOptional(registries, t.getCompound("Slab")),
                    t.getLong("Due"), Grader.Tier.byId(t.getString("Tier")), t.getLong("Fee")));
        }
    }
}
