package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.store.client.ClerkScreen;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.api.CitizenEvent;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The price clerk — a citizen NPC that works a shop on its own: pricing what
 * sells, and restocking from the stockroom or ordering from the distributor.
 *
 * <p>{@code tcgpacks} keeps nothing about the clerk but a reference: the
 * citizen's UUID and the terminal it works at.</p>
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class PriceClerk {

    /** The clerk's role, as the citizens mod addresses it. */
    public static final ResourceLocation ROLE =
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "price_clerk");

    /** Marks a citizen doing a shop's job, naming which shop it serves. */
    static final String SHOP = "ClerkShop";

    /** Set on a citizen that has been dismissed and is about to leave. */
    static final String LEAVING = "Leaving";

    private PriceClerk() {
    }

    /** What came of a request — folded into one message by the caller. */
    public enum Result {
        /**
         * The screen receives these names lowercased as status text. They must stay within the
         * 16-character limit of State.status.
         */
        HIRED, FIRED, NOT_OWNER, NO_STORE, NO_ROOM, NO_MONEY, ALREADY, NONE
    }

    /** The actions a player can take from the screen. */
    public enum Action {
        /**
         * These are sent over the network by ordinal, so reordering or inserting a value changes
         * what existing buttons request.
         */
        HIRE, FIRE, OPEN
    }

    /** The thresholds the screen offers, as percentages. */
    public static final int[] THRESHOLDS = {25, 50, 75, 100};

    /** How often the clerk works, in seconds. {@code 0} is the world's pace. */
    public static final int[] SPEEDS = {0, 5, 10, 30, 60, 300};

    /** The longest interval a setting may hold. */
    static final int MAX_SECONDS = 600;

    /**
     * Every setting the screen lets the owner turn. The clerk acts only on
     * the store that employs it, so there is one of these per shop.
     *
     * @param prices    whether the clerk reprices the shop's lines
     * @param restock   whether the clerk restocks the shelves
     * @param useStock  whether the stockroom is used when restocking
     * @param order     whether the distributor is asked for stock
     * @param budget    the clerk's spending budget
     * @param reserve   the reserve amount
     * @param threshold the restock threshold, in percent
     * @param seconds   how long between the clerk's working rounds — {@code 0}
     *                  is the world's pace; see {@link Config#CLERK_SECONDS}
     */
    public record Settings(boolean prices, boolean restock, boolean useStock, boolean order,
                           long budget, long reserve, int threshold, int seconds) {

        /**
         * load() falls back to these same values for a missing key. Prices, restock and stockroom
         * default on, ordering defaults off, and the interval defaults to 0.
         */
        public static final Settings DEFAULT =
                new Settings(true, true, true, false, 20000L, 10000L, 50, 0);

        /**
         * The write order here must match the read order below field for field. Changing either
         * side alone misreads every field after the change.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Settings> STREAM_CODEC =
                StreamCodec.of(
                        (buf, s) -> {
                            buf.writeBoolean(s.prices());
                            buf.writeBoolean(s.restock());
                            buf.writeBoolean(s.useStock());
                            buf.writeBoolean(s.order());
                            buf.writeVarLong(s.budget());
                            buf.writeVarLong(s.reserve());
                            buf.writeVarInt(s.threshold());
                            buf.writeVarInt(s.seconds());
                        },
                        buf -> new Settings(buf.readBoolean(), buf.readBoolean(),
                                buf.readBoolean(), buf.readBoolean(),
                                buf.readVarLong(), buf.readVarLong(), buf.readVarInt(),
                                buf.readVarInt()));

        public Settings {
            // Every Settings passes through here, whether built by the screen, decoded from a
            // packet or loaded from a tag, so no path can hold an out-of-range value. A threshold
            // of 0 becomes 1, and an interval of 900 becomes 600.
            budget = Math.max(0, Math.min(1_000_000_000L, budget));
            reserve = Math.max(0, Math.min(1_000_000_000L, reserve));
            threshold = Math.max(1, Math.min(100, threshold));
            seconds = Math.max(0, Math.min(MAX_SECONDS, seconds));
        }

        /** These settings at the world's pace. */
        public Settings(boolean prices, boolean restock, boolean useStock, boolean order,
                        long budget, long reserve, int threshold) {
            this(prices, restock, useStock, order, budget, reserve, threshold, 0);
        }

        /** These settings with another sell-out threshold — how the buttons are drawn. */
        public Settings withThreshold(int value) {
            return new Settings(prices, restock, useStock, order, budget, reserve, value, seconds);
        }

        /** These settings at a different cadence — how the buttons are drawn. */
        public Settings withSeconds(int value) {
            return new Settings(prices, restock, useStock, order, budget, reserve, threshold, value);
        }

        /** These settings with another spend and reserve — how the fields are drawn. */
        public Settings withAmounts(long budget, long reserve) {
            return new Settings(prices, restock, useStock, order, budget, reserve, threshold, seconds);
        }

        /** How often this clerk works, with the world default folded in. */
        public int effectiveSeconds() {
            // A setting of 0 defers to the world's configured pace. Any other value, at most 600,
            // is used as given.
            return seconds > 0 ? seconds : Config.CLERK_SECONDS.get();
        }

        public CompoundTag save() {
            final var tag = new CompoundTag();
            tag.putBoolean("Prices", prices);
            tag.putBoolean("Restock", restock);
            tag.putBoolean("UseStock", useStock);
            tag.putBoolean("Order", order);
            tag.putLong("Budget", budget);
            tag.putLong("Reserve", reserve);
            tag.putInt("Threshold", threshold);
            tag.putInt("Seconds", seconds);
            return tag;
        }

        /** Read what {@link #save} wrote, defaulting whatever is missing. */
        public static Settings load(final CompoundTag tag) {
            // A missing boolean key reads as true for the three that default on. Order and Seconds
            // rely on getBoolean and getInt returning false and 0 for absent keys.
            return new Settings(
                    !tag.contains("Prices") || tag.getBoolean("Prices"),
                    !tag.contains("Restock") || tag.getBoolean("Restock"),
                    !tag.contains("UseStock") || tag.getBoolean("UseStock"),
                    tag.getBoolean("Order"),
                    tag.contains("Budget") ? tag.getLong("Budget") : DEFAULT.budget,
                    tag.contains("Reserve") ? tag.getLong("Reserve") : DEFAULT.reserve,
                    tag.contains("Threshold") ? tag.getInt("Threshold") : DEFAULT.threshold,
                    tag.getInt("Seconds"));
        }
    }

    // ========================================================================
    //  The shop
    // ========================================================================

    /** The clerk's daily wage in cents — {@code 0} hires for free. */
    public static long wage() {
        // The configured wage is in whole units, rounded to cents. For example, 12.5 becomes 1250.
        return Math.round(Config.CLERK_WAGE.get() * 100.0);
    }

    /** Whether this citizen is the price clerk. */
    public static boolean is(final @Nullable CitizenEntity citizen) {
        return citizen != null && citizen.roleId().equals(ROLE);
    }

    /**
     * Where a clerk stands: the floor in front of the terminal, facing it —
     * which is also facing the shop.
     */
    public static @Nullable BlockPos post(final ServerLevel level, final BlockPos terminal,
                                          final ShopSignBlockEntity sign) {
        final var facing = level.getBlockState(terminal).getValue(StoreManagerBlock.FACING);
        // Null when the scan finds no standing spot in front of the terminal. hire then refuses
        // with NO_ROOM, and tick stops holding or respawning the clerk.
        return sign.scan().standSpot(level, terminal.relative(facing));
    }

    private static boolean isTerminal(final ServerLevel level, final BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof StoreManagerBlock;
    }

    /** Hire a clerk for the shop this terminal runs. */
    public static Result hire(final ServerLevel level, final ServerPlayer player,
                              final BlockPos terminal) {
        final var sign = isTerminal(level, terminal)
                ? StoreManagerBlock.findStore(level, terminal) : null;
        // A shop with no owner or account cannot pay a wage, so it is refused as if it had no
        // store.
        if (sign == null || sign.owner() == null || sign.account() == null) return Result.NO_STORE;
        if (!sign.mayManage(player)) return Result.NOT_OWNER;
        if (sign.clerk != null) return Result.ALREADY;

        final var spot = post(level, terminal, sign);
        if (spot == null) return Result.NO_ROOM;

        final long wage = wage();
        // Checked before spawning so a shop that cannot pay never sees a citizen appear and
        // vanish.
        if (wage > 0 && MoneyAPI.balance(level.getServer(), sign.account()) < wage) {
            return Result.NO_MONEY;
        }

        final var clerk = CitizenAPI.spawn(level, spot, ROLE);
        if (clerk == null) {
            // The pack that ships this role is missing — say so rather than
            // promise a clerk that will never appear.
            TCGPacks.LOGGER.warn("Role {} is missing from the datapack - no price clerk", ROLE);
            return Result.NO_STORE;
        }

        // Withdrawn only after the spawn succeeded, so a missing role never costs the owner a
        // wage. If the withdrawal still fails, the fresh citizen is discarded so no unpaid clerk
        // remains.
        if (wage > 0 && !MoneyAPI.withdraw(level.getServer(),
                sign.account(), wage).success()) {
            clerk.discard();
            return Result.NO_MONEY;
        }

        final long today = Cashier.today(level);
        sign.clerk = clerk.getUUID();
        sign.clerkAt = terminal.immutable();
        // The wage just withdrawn pays for today, so payWages charges again only from tomorrow.
        sign.clerkPaidDay = today;
        sign.clerkDay = today;
        sign.clerkChanged = 0;
        sign.clerkRestocked = 0;
        sign.clerkOrdered = 0;
        sign.clerkSpent = 0;
        sign.clerkUnavailable = 0;
        sign.clerkMissing = 0;
        sign.clerkTimer = 0;
        sign.setChanged();
        setUp(clerk, sign, terminal, spot);

        CitizenAPI.speak(clerk, "clerk_hired", null, 0x9CFF9C);
        // The first round runs at hire time instead of waiting for the first timer pass.
        work(level, sign); // restocked and repriced straight away
        return Result.HIRED;
    }

    /** Let a clerk go. */
    public static Result fire(final ServerLevel level, final ServerPlayer player,
                              final ShopSignBlockEntity sign) {
        if (sign.clerk == null) return Result.NONE;
        if (!sign.mayManage(player)) return Result.NOT_OWNER;
        dismiss(level, sign, null);
        return Result.FIRED;
    }

    /** Dress an entity as a clerk and tie it to the shop it is working. */
    private static void setUp(final CitizenEntity clerk, final ShopSignBlockEntity sign,
                              final BlockPos terminal, final BlockPos spot) {
        clerk.setInvulnerable(true);
        // The shop's position is stored packed as a long. onTick and onInteract unpack it to find
        // the shop this citizen serves.
        CitizenAPI.data(clerk, "tcgpacks").putLong(SHOP, sign.getBlockPos().asLong());
        CitizenAPI.setAnchor(clerk, spot);
        clerk.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw(clerk.level()
                .getBlockState(terminal).getValue(StoreManagerBlock.FACING)), 0F);
        CitizenAPI.attend(clerk, clerk, 40);
    }

    /** Clear a shop's clerk record and ask its citizen to leave (or vanish). */
    static void dismiss(final ServerLevel level, final ShopSignBlockEntity sign,
                        final @Nullable String ask) {
        // The citizen is looked up before the record is cleared, because the UUID is lost once
        // sign.clerk is null.
        final var citizen = sign.clerk == null ? null : CitizenAPI.get(level, sign.clerk);
        sign.clerk = null;
        sign.clerkAt = null;
        sign.clerkMissing = 0;
        sign.setChanged();
        if (citizen == null) return;
        // With no message the citizen vanishes at once. Otherwise it speaks and is marked LEAVING,
        // and onTick discards it about 60 ticks later.
        if (ask == null) {
            citizen.discard();
        } else {
            CitizenAPI.speak(citizen, ask, null, 0xFF8A80);
            CitizenAPI.data(citizen, "tcgpacks").putLong(LEAVING, level.getGameTime());
        }
    }

    // ========================================================================
    //  Wages
    // ========================================================================

    /**
     * Settles every day that has passed and not yet been paid. If the account
     * cannot meet a wage, the clerk quits rather than work on credit. Returns
     * whether the clerk is still employed.
     */
    public static boolean payWages(final ServerLevel level, final ShopSignBlockEntity sign,
                                   final long today) {
        final long wage = wage();
        // A calendar rewound must not be paid, nor fired, for work not done.
        if (sign.clerk != null && Cashier.rewound(sign.clerkDay, today)) {
            sign.clerkPaidDay = today;
            sign.setChanged();
        }
        // Pays one day per pass, so a shop unvisited for several days pays several wages at once.
        // With clerkPaidDay 3 and today 6, that is three wages. The first unpaid day ends the loop
        // and the employment.
        while (sign.clerk != null && sign.clerkPaidDay < today) {
            if (wage > 0) {
                final var account = sign.account();
                if (account == null || MoneyAPI.balance(level.getServer(), account) < wage
                        || !MoneyAPI.withdraw(level.getServer(), account, wage).success()) {
                    quit(level, sign, wage);
                    return false;
                }
            }
            // The paid day advances even when the wage is 0, so a free clerk never builds up a
            // backlog.
            sign.clerkPaidDay++;
            sign.setChanged();
        }
        return sign.clerk != null;
    }

    private static void quit(final ServerLevel level, final ShopSignBlockEntity sign,
                             final long wage) {
        // The name is read before dismiss clears the record, so the owner's message can still name
        // the clerk.
        final var clerk = sign.clerk == null ? null : CitizenAPI.get(level, sign.clerk);
        final var owner = sign.owner() == null ? null
                : level.getServer().getPlayerList().getPlayer(sign.owner());
        if (owner != null) {
            owner.sendSystemMessage(Component.translatable("tcgpacks.store.clerk.quit",
                    clerk == null ? "?" : clerk.getDisplayName().getString(),
                    MoneyAPI.format(wage)).withStyle(ChatFormatting.RED));
        }
        dismiss(level, sign, "clerk_quit");
    }

    // ========================================================================
    //  The work
    // ========================================================================

    /** Reprices every loose line in the shop; returns how many prices moved. */
    public static int reprice(final ServerLevel level, final ShopSignBlockEntity sign) {
        // The set gathers each product once across all shelves, in shelf order, so each line is
        // priced once.
        final Set<Product> kinds = new LinkedHashSet<>();
        for (final BlockPos pos : sign.scan().shelves()) {
            // Unloaded shelves are skipped rather than loaded. Bulk stock, empty lines and singles
            // are never repriced.
            if (!level.isLoaded(pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof Stock stock) || stock.bulk()) continue;
            for (final Product p : stock.products()) {
                if (stock.count(p) > 0 && !p.isSingle()) kinds.add(p);
            }
        }

        final int markup = sign.markupPercent();
        int changed = 0;
        for (final Product p : kinds) {
            final long target = target(p.market(level), markup);
            if (target < 0) continue;
            // Only prices that actually move are written and counted.
            if (sign.prices().get(p) != target) {
                sign.setPrice(p, target);
                changed++;
            }
        }
        return changed;
    }

    /**
     * The loose price a market price earns at a markup.
     * {@code marketCents * (100 + markupPercent) / 100}, never below a coin;
     * a zero markup gives {@code 0}, and a negative result means the market
     * has not priced it and the line is left alone.
     */
    static long target(final long marketCents, final int markupPercent) {
        // An unpriced market gives -1, which reprice skips. A markup of 250 cents at 20% gives 250
        // * 120 / 100 = 300. The result is clamped to between 1 cent and 10,000,000 cents, so a
        // steep negative markup still leaves a price of one cent.
        if (marketCents <= 0) return -1;
        if (markupPercent == 0) return 0;
        return Math.max(1, Math.min(10_000_000, Math.round(
                marketCents * (100.0 + markupPercent) / 100.0)));
    }

    /**
     * One round of the clerk's work: restock the shop, within the owner's
     * budget, and reprice against the market. Run when the clerk is hired and
     * again every configured number of seconds while it stands — see
     * {@link #tick}.
     */
    static void work(final ServerLevel level, final ShopSignBlockEntity sign) {
        final long today = Cashier.today(level);
        // Daily counters restart on the first round of a new day. clerkUnavailable is not reset
        // here, because each round overwrites it.
        if (sign.clerkDay != today) {
            sign.clerkDay = today;
            sign.clerkChanged = 0;
            sign.clerkRestocked = 0;
            sign.clerkOrdered = 0;
            sign.clerkSpent = 0;
            sign.setChanged();
        }
        final var settings = sign.clerkSettings;

        if (settings.restock()) {
            // clerkSpent is passed in so the budget caps the whole day, not each round.
            final var round = Restock.run(level, sign, settings, sign.clerkSpent);
            sign.clerkUnavailable = round.unavailable();
            // Spending is recorded only in rounds that moved stock.
            if (round.fromStock() > 0 || round.ordered() > 0) {
                sign.clerkRestocked += round.fromStock();
                sign.clerkOrdered += round.ordered();
                sign.clerkSpent += round.spent();
                sign.setChanged();
            }
        } else {
            sign.clerkUnavailable = 0;
        }

        if (settings.prices()) {
            final int n = reprice(level, sign);
            if (n > 0) {
                sign.clerkChanged += n;
                sign.setChanged();
            }
        }
    }

    // ========================================================================
    //  Presence
    // ========================================================================

    /** Keeps each clerk standing at its post, facing the shop. */
    static void tick(final ServerLevel level, final ShopSignBlockEntity sign) {
        // Staggered across positions so shops do not all settle their wages
        // on the same tick.
        final long now = level.getGameTime();
        // Runs on one tick in 20, about once a second. floorMod keeps the remainder non-negative
        // for negative packed positions, so every shop still gets exactly one slot.
        if (Math.floorMod(now + sign.getBlockPos().asLong(), 20) != 0) return;

        final var at = sign.clerkAt;
        if (at == null) {
            dismiss(level, sign, "clerk_leaves");
            return;
        }
        // An unloaded terminal is left alone rather than treated as removed, so a clerk is not
        // dismissed merely because its chunk is out of range.
        if (!level.isLoaded(at)) return;
        if (!isTerminal(level, at)) {
            dismiss(level, sign, "clerk_leaves");
            return;
        }
        // A false result means the clerk quit and was already dismissed, so there is nothing left
        // to hold in place.
        if (!payWages(level, sign, Cashier.today(level))) return;

        final var spot = post(level, at, sign);
        final var clerk = CitizenAPI.get(level, sign.clerk);
        if (clerk == null || !clerk.isAlive()) {
            // Give chunk loading the benefit of the doubt before spawning a
            // replacement.
            if (++sign.clerkMissing < 10 || spot == null) return;
            // A replacement is not charged a wage. If the spawn fails, clerkMissing stays at 10 or
            // more, so the next pass tries again.
            final var fresh = CitizenAPI.spawn(level, spot, ROLE);
            if (fresh != null) {
                setUp(fresh, sign, at, spot);
                sign.clerk = fresh.getUUID();
                sign.clerkMissing = 0;
                sign.setChanged();
            }
            return;
        }
        sign.clerkMissing = 0;
        if (spot != null) hold(clerk, spot, level.getBlockState(at).getValue(StoreManagerBlock.FACING));

        // This runs about once a second, so the timer counts seconds.
        if (++sign.clerkTimer >= sign.clerkSettings.effectiveSeconds()) {
            sign.clerkTimer = 0;
            work(level, sign);
        }
    }

    /** Settles the clerk at its post and turns it toward the terminal. */
    private static void hold(final CitizenEntity clerk, final BlockPos spot,
                             final Direction facing) {
        final double dx = clerk.getX() - (spot.getX() + 0.5);
        final double dz = clerk.getZ() - (spot.getZ() + 0.5);
        // Teleports back only when the clerk has drifted more than 0.4 blocks sideways (0.4² =
        // 0.16) or 0.6 vertically, so small jitter does not cause constant snapping. Zeroing the
        // velocity stops any further drift.
        if (dx * dx + dz * dz > 0.16 || Math.abs(clerk.getY() - spot.getY()) > 0.6) {
            clerk.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            clerk.setDeltaMovement(0, 0, 0);
        }
        final float yaw = yaw(facing);
        clerk.setYRot(yaw);
        clerk.setYHeadRot(yaw);
        clerk.setYBodyRot(yaw);
        CitizenAPI.attend(clerk, clerk, 40);
    }

    private static float yaw(final Direction facing) {
        // The clerk stands on the terminal's FACING side, so turning to the opposite direction
        // points it at the terminal.
        return Mth.wrapDegrees(facing.getOpposite().toYRot());
    }

    // ========================================================================
    //  The citizen event bus
    // ========================================================================

    /**
     * A dismissed clerk, or one whose shop no longer employs it, says so once
     * and despawns a few seconds later.
     */
    @SubscribeEvent
    static void onTick(final CitizenEvent.Tick event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)) {
            return;
        }
        final var citizen = event.citizen();
        final var data = CitizenAPI.data(citizen, "tcgpacks");
        if (!data.contains(SHOP)) return;

        if (data.contains(LEAVING)) {
            // 60 game ticks is about three seconds at the normal tick rate. The LEAVING mark also
            // keeps the farewell from being spoken twice.
            if (level.getGameTime() - data.getLong(LEAVING) >= 60) citizen.discard();
            return;
        }

        final var at = BlockPos.of(data.getLong(SHOP));
        // An unloaded shop is not treated as gone, so the clerk waits rather than leaves.
        if (!level.isLoaded(at)) return;
        // The clerk leaves when the shop is gone or its record names a different citizen, for
        // example after a replacement was spawned.
        if (!(level.getBlockEntity(at) instanceof ShopSignBlockEntity sign)
                || !citizen.getUUID().equals(sign.clerk)) {
            CitizenAPI.speak(citizen, "clerk_leaves", null, 0);
            data.putLong(LEAVING, level.getGameTime());
        }
    }

    /** Right-clicking a clerk opens the till of the terminal it works at. */
    @SubscribeEvent
    static void onInteract(final CitizenEvent.Interact event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)) {
            return;
        }
        if (!(event.player() instanceof ServerPlayer player)) return;
        final var data = CitizenAPI.data(event.citizen(), "tcgpacks");
        if (!data.contains(SHOP)) return;
        if (!(level.getBlockEntity(BlockPos.of(data.getLong(SHOP)))
                instanceof ShopSignBlockEntity sign) || sign.clerkAt == null) {
            return;
        }
        // Cancelled so the citizen's own interaction does not also run. open() still checks
        // ownership.
        event.setCanceled(true);
        open(level, player, sign.clerkAt);
    }

    // ========================================================================
    //  The till
    // ========================================================================

    /** Open the till for the shop this terminal runs. */
    public static void open(final ServerLevel level, final ServerPlayer player,
                            final BlockPos terminal) {
        final var sign = isTerminal(level, terminal)
                ? StoreManagerBlock.findStore(level, terminal) : null;
        if (sign == null) {
            player.displayClientMessage(Component.translatable(
                    "tcgpacks.store.manager.no_store").withStyle(ChatFormatting.RED), false);
            return;
        }
        if (!sign.mayManage(player)) {
            player.displayClientMessage(Component.translatable(
                    "tcgpacks.store.sign.not_owner", sign.ownerName()), true);
            return;
        }
        PacketDistributor.sendToPlayer(player, state(level, terminal, sign, ""));
    }

    static State state(final ServerLevel level, final BlockPos terminal,
                       final @Nullable ShopSignBlockEntity sign, final String message) {
        final var clerk = sign == null || sign.clerk == null
                ? null : CitizenAPI.get(level, sign.clerk);
        final var account = sign == null ? null : sign.account();
        final boolean hired = sign != null && sign.clerk != null;
        // The clerk is hired by the shop but stands at one terminal. This flag says whether it is
        // this one.
        final boolean here = hired && terminal.equals(sign.clerkAt);
        final long today = Cashier.today(level);
        final ShopScan scan = sign == null ? ShopScan.NONE : sign.scan();

        return new State(terminal.immutable(), hired, here,
                clerk == null ? "" : clerk.getDisplayName().getString(),
                wage(),
                sign == null ? 0 : sign.clerkChangedOn(today),
                account == null ? 0 : MoneyAPI.balance(level.getServer(), account),
                sign == null ? 10 : sign.markupPercent(),
                sign == null ? Config.CLERK_SECONDS.get() : sign.clerkSettings.effectiveSeconds(),
                message, sign == null ? Settings.DEFAULT : sign.clerkSettings,
                sign != null && sign.clerkDay == today ? sign.clerkRestocked : 0,
                sign != null && sign.clerkDay == today ? sign.clerkOrdered : 0,
                sign != null && sign.clerkDay == today ? sign.clerkSpent : 0,
                sign == null ? 0 : sign.clerkUnavailable,
                scan.fixtures().cabinets().size(),
                scan.fixtures().unlimited());
    }

    /**
     * One action from the till: hire, fire or open. Server-side and
     * range-checked.
     */
    public static Result act(final ServerLevel level, final ServerPlayer player,
                             final BlockPos terminal, final Action action) {
        // 64.0 is eight blocks squared, the same reach used by configure and handleAct.
        if (player.distanceToSqr(terminal.getCenter()) > 64.0) return Result.NONE;
        return switch (action) {
            case HIRE -> hire(level, player, terminal);
            case FIRE -> {
                final var sign = isTerminal(level, terminal)
                        ? StoreManagerBlock.findStore(level, terminal) : null;
                yield sign == null ? Result.NO_STORE : fire(level, player, sign);
            }
            // act never opens the screen. handleAct handles OPEN itself.
            case OPEN -> Result.NONE;
        };
    }

    /**
     * Applies every setting in the screen at once, with the same range and
     * ownership checks as {@link #act}, to the shop of the given terminal.
     */
    public static boolean configure(final ServerLevel level, final ServerPlayer player,
                                    final BlockPos terminal, final Settings settings) {
        // The settings were clamped when they were built, so only position, range and ownership
        // are checked here.
        if (!isTerminal(level, terminal)
                || player.distanceToSqr(terminal.getCenter()) > 64.0) {
            return false;
        }
        final var sign = StoreManagerBlock.findStore(level, terminal);
        if (sign == null || !sign.mayManage(player)) return false;
        sign.clerkSettings = settings;
        sign.setChanged();
        return true;
    }

    /** A screen's worth of settings to apply. */
    public record Configure(BlockPos pos, Settings settings) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Configure> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "tcgpacks", "clerk_configure"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Configure> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, Configure::pos,
                        Settings.STREAM_CODEC, Configure::settings,
                        Configure::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A button press: a terminal position and an {@link Action} ordinal. */
    public record Act(BlockPos pos, int action) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<Act> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "tcgpacks", "clerk_act"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Act> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, Act::pos,
                        ByteBufCodecs.VAR_INT, Act::action,
                        Act::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The screen's whole payload — one packet and one refresh path. */
    public record State(BlockPos pos,
                        boolean hired,
                        boolean here,
                        String name,
                        long wage,
                        int changed,
                        long balance,
                        int percent,
                        int seconds,
                        String status,
                        // The standing brief the clerk works to.
                        Settings settings,
                        // What today's work did.
                        int restocked,
                        int ordered,
                        long spent,
                        int unavailable,
                        // The shop's stockroom fixtures.
                        int cabinets,
                        boolean unlimited) implements CustomPacketPayload {

        public static final CustomPacketPayload.Type<State> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                        "tcgpacks", "clerk_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC =
                StreamCodec.of(
                        (buf, s) -> {
                            BlockPos.STREAM_CODEC.encode(buf, s.pos());
                            buf.writeBoolean(s.hired());
                            buf.writeBoolean(s.here());
                            // The name is capped at 64 characters and the status at 16 on both
                            // sides. A longer string does not encode.
                            ByteBufCodecs.stringUtf8(64).encode(buf, s.name());
                            buf.writeVarLong(s.wage());
                            buf.writeVarInt(s.changed());
                            buf.writeVarLong(s.balance());
                            buf.writeVarInt(s.percent());
                            buf.writeVarInt(s.seconds());
                            ByteBufCodecs.stringUtf8(16).encode(buf, s.status());
                            Settings.STREAM_CODEC.encode(buf, s.settings());
                            buf.writeVarInt(s.restocked());
                            buf.writeVarInt(s.ordered());
                            buf.writeVarLong(s.spent());
                            buf.writeVarInt(s.unavailable());
                            buf.writeVarInt(s.cabinets());
                            buf.writeBoolean(s.unlimited());
                        },
                        buf -> new State(BlockPos.STREAM_CODEC.decode(buf),
                                buf.readBoolean(), buf.readBoolean(),
                                ByteBufCodecs.stringUtf8(64).decode(buf),
                                buf.readVarLong(), buf.readVarInt(),
                                buf.readVarLong(), buf.readVarInt(),
                                buf.readVarInt(),
                                ByteBufCodecs.stringUtf8(16).decode(buf),
                                Settings.STREAM_CODEC.decode(buf),
                                buf.readVarInt(), buf.readVarInt(),
                                buf.readVarLong(), buf.readVarInt(),
                                buf.readVarInt(), buf.readBoolean()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ========================================================================
    //  Networking
    // ========================================================================

    private static final String VERSION = "2";

    private static void handleAct(final Act payload, final IPayloadContext ctx) {
        // Work is moved onto the server thread before it touches the level.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The ordinal is checked before indexing, so an out-of-range value is ignored rather
            // than thrown on.
            if (payload.action() < 0 || payload.action() >= Action.values().length) return;
            final var level = player.serverLevel();
            // Checked as loaded first so a packet cannot cause a chunk to be loaded.
            if (!level.isLoaded(payload.pos()) || !isTerminal(level, payload.pos())) return;

            final var action = Action.values()[payload.action()];
            if (action == Action.OPEN) {
                // act() does not open the screen, so the range check is here.
                if (player.distanceToSqr(payload.pos().getCenter()) <= 64.0) {
                    open(level, player, payload.pos());
                }
                return;
            }

            final var result = act(level, player, payload.pos(), action);
            final var sign = StoreManagerBlock.findStore(level, payload.pos());
            // Only a player who may manage the shop is sent its state, balance included.
            if (sign != null && sign.mayManage(player)) {
                PacketDistributor.sendToPlayer(player,
                        state(level, payload.pos(), sign,
                                result == Result.NONE ? "" : result.name().toLowerCase(Locale.ROOT)));
            }
        });
    }

    private static void handleConfigure(final Configure payload, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            final var level = player.serverLevel();
            if (!level.isLoaded(payload.pos())) return;
            if (configure(level, player, payload.pos(), payload.settings())) {
                // Re-send the state so the fields show what is now on the
                // server — including any values that were clamped.
                PacketDistributor.sendToPlayer(player,
                        state(level, payload.pos(),
                                StoreManagerBlock.findStore(level, payload.pos()), "saved"));
            }
        });
    }

    @SubscribeEvent
    static void register(final RegisterPayloadHandlersEvent event) {
        // The version both sides must agree on for these payloads. Any change to a codec's layout
        // needs a new VERSION.
        final var registrar = event.registrar("clerk_" + VERSION);
        registrar.playToServer(Act.TYPE, Act.STREAM_CODEC, PriceClerk::handleAct);
        registrar.playToServer(Configure.TYPE, Configure.STREAM_CODEC, PriceClerk::handleConfigure);
        registrar.playToClient(State.TYPE, State.STREAM_CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> ClerkScreen.show(payload)));
    }
}
