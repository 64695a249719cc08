package com.obnerel.tcgpacks.auction;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The catalogue-style auction. All state lives here, mutated on the server
 * thread (the 2-second tick, bids, collects and open/close).
 *
 * <p>Every lot carries a {@link LotState#simMax simulated ceiling} and a
 * {@link LotState#simUnder simulated walk-away} price rolled when the catalogue
 * opens. Each day {@link #settle} turns elapsed time into price movement along
 * a smooth reach curve, and a real player's standing bid puts a floor under
 * the house.
 *
 * <p><b>Vickrey:</b> the displayed price is just enough to beat the runner-up;
 * the winner is refunded their escrow minus the hammer and premium.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class AuctionHouse extends SavedData {
    static final String NAME = "tcgpacks_auction";
    static final SavedData.Factory<AuctionHouse> FACTORY =
            new SavedData.Factory<>(AuctionHouse::new, AuctionHouse::load, null);

    /** Lots open at this share of their estimate — the Vickrey floor. */
    public static final double OPENING = 0.75;

    public static final int MAX_PICKUPS = 64;

    /** Who holds the top bid on a lot. */
    public enum Leader { NONE, PLAYER, HOUSE }

    /** One catalogue entry. */
    public static final class LotState {
        int id;
        ResourceLocation source;
        ItemStack item = ItemStack.EMPTY;
        long estimate;
        /** Opening price (Vickrey floor). */
        long opening;
        long simMax;
        long simUnder;
        boolean grail;
        /** Current/runner-up bid; hammer at close. 0 = unchallenged. */
        long price;
        /** The real leader, if a player holds the top bid. */
        @Nullable UUID leader;
        /** The leader's name, cached for the results. */
        String leaderName = "";
        /** The leader's account, remembered for the outbid refund. */
        @Nullable String leaderAccount;
        long leaderMax;
        /** What the leader paid into escrow (maximum + premium). */
        long escrow;
        boolean closed;

        public int id() { return id; }
        public ItemStack item() { return item; }
        public long estimate() { return estimate; }
        public long price() { return price; }
        public boolean grail() { return grail; }
        @Nullable public UUID leader() { return leader; }
        public long leaderMax() { return leaderMax; }
        public long simMax() { return simMax; }

        public Leader leading() {
            // A price above zero without a player leader reads as the house leading, including
            // after a losing player bid raised it.
            return leader != null ? Leader.PLAYER : price > 0 ? Leader.HOUSE : Leader.NONE;
        }

        /** The next sensible bid: opening floor while nobody leads, else +increment. */
        public long minimumBid() {
            // With price 12_000 the next bid is 14_500.
            return price <= 0 ? opening : price + AuctionHouse.increment(price);
        }

        CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag t = new CompoundTag();
            t.putInt("Id", id);
            t.putString("Source", source.toString());
            t.put("Item", item.save(registries));
            t.putLong("Estimate", estimate);
            t.putLong("Opening", opening);
            t.putLong("SimMax", simMax);
            t.putLong("SimUnder", simUnder);
            t.putBoolean("Grail", grail);
            t.putLong("Price", price);
            // Leader fields are written only while a player leads; load keys on the Leader UUID to
            // match.
            if (leader != null) {
                t.putUUID("Leader", leader);
                t.putString("LeaderName", leaderName);
                // A null account is stored as the empty string and read back as null.
                t.putString("Account", leaderAccount == null ? "" : leaderAccount);
                t.putLong("LeaderMax", leaderMax);
                t.putLong("Escrow", escrow);
            }
            t.putBoolean("Closed", closed);
            return t;
        }

        static LotState load(CompoundTag t, HolderLookup.Provider registries) {
            LotState l = new LotState();
            l.id = t.getInt("Id");
            l.source = ResourceLocation.parse(t.getString("Source"));
            l.item = ItemStack.parseOptional(registries, t.getCompound("Item"));
            l.estimate = t.getLong("Estimate");
            l.opening = t.getLong("Opening");
            l.simMax = t.getLong("SimMax");
            l.simUnder = t.getLong("SimUnder");
            l.grail = t.getBoolean("Grail");
            l.price = t.getLong("Price");
            if (t.hasUUID("Leader")) {
                l.leader = t.getUUID("Leader");
                l.leaderName = t.getString("LeaderName");
                l.leaderAccount = t.getString("Account").isEmpty() ? null : t.getString("Account");
                l.leaderMax = t.getLong("LeaderMax");
                l.escrow = t.getLong("Escrow");
            }
            l.closed = t.getBoolean("Closed");
            return l;
        }
    }

    /** A closed lot, kept until the next close. */
    public record Result(String name, long hammer, String winner, boolean grail) { }

    final List<LotState> lots = new ArrayList<>();
    /** Won lots waiting to be collected. */
    final Map<UUID, List<ItemStack>> pickups = new HashMap<>();
    /** The last sale's results. */
    final List<Result> results = new ArrayList<>();
    /** Last settled day, so each day settles once. Reset on open. */
    long lastDay = Long.MIN_VALUE;
    /** Running count of catalogues. */
    int number;
    /** First and last (inclusive) catalogue days, as epoch days. */
    long from;
    long until;

    public static AuctionHouse get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public int number() { return number; }
    public LocalDate from() { return LocalDate.ofEpochDay(from); }
    public LocalDate until() { return LocalDate.ofEpochDay(until); }
    public List<LotState> lots() { return lots; }
    public List<Result> results() { return results; }

    @Nullable
    public LotState lot(int id) {
        for (LotState l : lots) {
            if (l.id == id) return l;
        }
        return null;
    }

    /** Copies of every item the house is currently holding: the live lots and
     *  the uncollected pickups. */
    public List<ItemStack> held() {
        List<ItemStack> out = new ArrayList<>();
        for (LotState l : lots) out.add(l.item().copy());
        for (List<ItemStack> list : pickups.values()) {
            for (ItemStack s : list) out.add(s.copy());
        }
        return out;
    }

    /** A player's uncollected pickups. */
    public List<ItemStack> pickups(UUID player) {
        // Returns the live list when present; the fallback is immutable.
        return pickups.getOrDefault(player, List.of());
    }

    // ---- time -----------------------------------------------------------------

    /** Poll the calendar every couple of seconds — a cheap read. Opening, settling
     *  and closing all switch on Tycoon Calendar's day rollovers. */
    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // 40 ticks is two seconds at the normal 20 ticks per second.
        if (server.getTickCount() % 40 != 0) return;
        get(server).tick(server, CalendarAPI.today(server));
    }

    /** Advance the catalogue to {@code today}: open the first one, close once the
     *  last auction day has passed, and settle every lot once per new day. */
    public void tick(MinecraftServer server, LocalDate today) {
        long day = today.toEpochDay();
        // The last auction day has passed: close out, then cut the next catalogue.
        if (number > 0 && day > until) close(server);
        // A fresh world has number 0, so the first tick opens catalogue 1.
        if (number == 0 || day > until) open(server, today, server.overworld().getRandom(), false);
        // open resets lastDay, so a newly cut catalogue is settled in this same tick.
        if (day != lastDay) {
            lastDay = day;
            for (LotState l : lots) settle(server, l, today, true);
            setDirty();
        }
    }

    // ---- opening --------------------------------------------------------------

    /** Cut a new catalogue: seed the months, roll the grail, fill the lots.
     *  {@code grail} forces a grail lot. */
    public void open(MinecraftServer server, LocalDate today, RandomSource random, boolean grail) {
        // A direct call closes the running sale first, so escrow is refunded and winnings queued
        // rather than lost.
        if (!lots.isEmpty()) close(server); // never strand the running sale
        number++;
        LocalDate start = today.withDayOfMonth(1);
        from = today.toEpochDay();
        // With AUCTION_MONTHS at 1 the sale ends on the last day of the current month, so a
        // catalogue cut mid-month is shorter.
        until = start.plusMonths(Config.AUCTION_MONTHS.get()).minusDays(1).toEpochDay();
        lots.clear();
        // The config value is in whole units; this threshold is in cents. It is not applied to the
        // grail.
        long min = Math.round(Config.AUCTION_MIN_LOT_VALUE.get() * 100);
        List<AuctionAPI.Source> sources = AuctionAPI.sources();

        // The grail: sources are asked in random order; the first one that offers
        // a valid grail lot gets it.
        if (!sources.isEmpty() && (grail || random.nextDouble() < Config.AUCTION_GRAIL_CHANCE.get())) {
            List<AuctionAPI.Source> order = new ArrayList<>(sources);
            // Fisher–Yates on the given RandomSource.
            for (int i = order.size() - 1; i > 0; i--) Collections.swap(order, i, random.nextInt(i + 1));
            for (AuctionAPI.Source s : order) {
                AuctionAPI.Lot g = s.source().grail(today, random);
                if (g != null && !g.item().isEmpty() && g.estimate() > 0) {
                    add(s.id(), new AuctionAPI.Lot(g.item(), g.estimate(), true), random);
                    break;
                }
            }
        }

        // The rest, drawn by source weight.
        int lo = Math.min(Config.AUCTION_LOTS_MIN.get(), Config.AUCTION_LOTS_MAX.get());
        int n = lo + random.nextInt(Math.max(Config.AUCTION_LOTS_MAX.get(), lo) - lo + 1);
        int total = 0;
        for (AuctionAPI.Source s : sources) total += s.weight();
        Map<ResourceLocation, Integer> count = new HashMap<>();
        // total > 0 keeps nextInt off a zero bound; zero-weight sources are never drawn.
        for (int i = 0; i < n && total > 0; i++) {
            int r = random.nextInt(total);
            for (AuctionAPI.Source s : sources) {
                r -= s.weight();
                if (r < 0) {
                    count.merge(s.id(), 1, Integer::sum);
                    break;
                }
            }
        }
        for (AuctionAPI.Source s : sources) {
            int c = count.getOrDefault(s.id(), 0);
            if (c <= 0) continue;
            for (AuctionAPI.Lot lot : s.source().lots(today, random, c)) {
                // A source may return fewer lots than asked, and null, empty or below-minimum lots
                // are dropped, so the catalogue can hold fewer than n.
                if (lot == null || lot.item().isEmpty() || lot.estimate() < min) continue;
                add(s.id(), lot, random);
            }
        }
        lastDay = Long.MIN_VALUE; // the next tick settles the new lots
        setDirty();
        TCGPacks.LOGGER.info("[auction] catalogue {} opens {} until {}: {} lots",
                number, today, until(), lots.size());
    }

    private void add(ResourceLocation source, AuctionAPI.Lot lot, RandomSource random) {
        LotState l = new LotState();
        // Ids continue from the last lot, so the grail, added first, gets id 1. They are unique
        // only within one catalogue, since open clears the list.
        l.id = lots.isEmpty() ? 1 : lots.get(lots.size() - 1).id + 1;
        l.source = source;
        l.item = lot.item().copy();
        l.estimate = lot.estimate();
        l.grail = lot.grail();
        // An estimate of 20_000 cents opens at 15_000; no lot opens under 100 cents.
        l.opening = Math.max(100, round(l.estimate * OPENING));
        // Lognormal ceiling around 105% of estimate, clamped to 60–220%.
        // Grails run wider.
        double spread = lot.grail() ? 0.30 : 0.25;
        // This is 1.05·e^(g·spread), median 1.05. One standard deviation up on a normal lot gives
        // about 1.35.
        double f = Math.exp(Math.log(1.05) + random.nextGaussian() * spread);
        l.simMax = round(l.estimate * Math.max(0.6, Math.min(2.2, f)));
        // Where this lot would give up — 70–98% of the ceiling.
        l.simUnder = round(l.simMax * (0.7 + random.nextDouble() * 0.28));
        lots.add(l);
    }

    /** Round cents to a step that grows with the amount (whole ¤ up to ¤100k, then coarser). */
    static long round(double cents) {
        // The one-cent floor and the final max keep the result at least one step, so any input
        // gives at least 100 cents. 12_345 cents rounds on a 1_000 step to 12_000.
        long c = Math.max(1, Math.round(cents));
        long step = c < 10_000 ? 100
                : c < 1_000_000 ? 1_000
                        : c < 100_000_000 ? 10_000 : 100_000;
        return Math.max(step, Math.round((double) c / step) * step);
    }

    /**
     * Parse a ¤ amount to integer cents, leniently. Only whole units count: a decimal
     * tail is dropped. Thousands separators are accepted in either convention —
     * {@code 1,400.55} / {@code $15,000} (US) and {@code 1.400,55} (euro).
     * {@code 2,50} means 2 ¤ (two digits is never a thousands group).
     * Anything unparsable gives 0.
     */
    public static long parseBid(String text) {
        // Whitespace, non-breaking spaces and dollar signs are stripped first, so "$15,000"
        // reaches the separator logic as "15,000". Null behaves like an empty string and gives 0.
        String v = text == null ? "" : text.replaceAll("[\\s\\u00a0$]", "");
        int last = Math.max(v.lastIndexOf('.'), v.lastIndexOf(','));
        if (last >= 0) {
            String after = v.substring(last + 1);
            String before = v.substring(0, last);
            int prev = Math.max(before.lastIndexOf('.'), before.lastIndexOf(','));
            // These are the digits between the last two separators. With only one separator prev
            // is -1, so "15,000" gives group 2 and the final group of "1.400.000" gives 3.
            int group = before.length() - prev - 1;
            // A thousands group is exactly three digits after 1–3 before it. Anything
            // else — .05, .5, .007 — is a decimal tail and dropped.
            boolean thousands = after.length() == 3 && group >= 1 && group <= 3;
            // "1,400.55" and "1.400,55" both lose their two-digit tail here and end as 1400, i.e.
            // 140_000 cents. "2,50" becomes 200 cents.
            if (!thousands) v = before;
        }
        v = v.replace(".", "").replace(",", "");
        // Fifteen digits keep the value below 10^15 units, so multiplying by 100 cannot overflow a
        // long. Signs or letters fail the digit check and give 0.
        if (v.isEmpty() || v.length() > 15 || !v.chars().allMatch(Character::isDigit)) return 0L;
        return Long.parseLong(v) * 100L;
    }

    /**
     * The increment the house enforces over the standing bid — a fixed ladder on the
     * bid's own price band rather than a share of it: ¤5 under ¤100, ¤25 under ¤1k,
     * ¤100 under ¤10k, ¤1k under ¤100k, ¤10k under ¤1M, ¤50k from ¤1M.
     */
    public static long increment(long price) {
        if (price < 10_000) return 500;             // < ¤100
        if (price < 100_000) return 2_500;           // < ¤1k
        if (price < 1_000_000) return 10_000;        // < ¤10k
        if (price < 10_000_000) return 100_000;      // < ¤100k
        if (price < 100_000_000) return 1_000_000;   // < ¤1M
        return 5_000_000;                            // ¤1M+
    }

    // ---- the simulation -------------------------------------------------------

    /** Fraction of the catalogue gone: 0 on day one, 1 past last auction day. */
    double progress(LocalDate today) {
        // The window is inclusive, hence the +1; the max guards a zero or negative length. With
        // until 29 days after from, day 15 gives 0.5.
        long len = Math.max(1L, until - from + 1);
        return Math.max(0.0, Math.min(1.0, (today.toEpochDay() - from) / (double) len));
    }

    /**
     * How far a rolled limit has been reached — monotone 0.7 → 1.0 over the
     * catalogue, convex so movement is slow at first and brisk at the end.
     */
    static double reach(double t) {
        // t = 0 gives 0.7, t = 0.5 about 0.81, t = 1 gives 1.0; t outside 0–1 is clamped.
        return 0.7 + 0.3 * Math.pow(Math.max(0.0, Math.min(1.0, t)), 1.5);
    }

    /** The hammer plus the configured buyer's premium, rounded to whole cents. */
    public static long withPremium(long hammer) {
        // The premium is applied as a fraction: 10_000 at 0.2 gives 12_000.
        return hammer + Math.round(hammer * Config.AUCTION_BUYER_PREMIUM.get());
    }

    /** The client-side counterpart, taking the premium as a whole percent. */
    public static long withPremiumClient(long hammer, long percent) {
        // A premium of 20 percent gives the same 12_000 for 10_000.
        return hammer + Math.round(hammer * percent / 100.0);
    }

    // ---- settlement (server thread) --------------------------------------------

    void settle(MinecraftServer server, LotState l, LocalDate today, boolean notify) {
        settle(server, l, reach(progress(today)), notify);
    }

    /** Advance one lot's price at reach {@code reach}. */
    void settle(MinecraftServer server, LotState l, double reach, boolean notify) {
        if (l.closed) return;
        // Both limits scale with reach, so on day one the house goes only to 70% of its rolled
        // limits. With simMax 30_000 and reach 0.7 the ceiling is 21_000.
        long ceiling = Math.round(l.simMax * reach);
        long walkAway = Math.round(l.simUnder * reach);
        if (l.leader != null) {
            // A tie goes to the house: reaching the leader's max exactly is enough to take the
            // lot.
            if (ceiling >= l.leaderMax) {
                // The house outranks the real leader: one increment over their max,
                // capped at its own ceiling.
                long price = Math.min(ceiling, l.leaderMax + increment(l.leaderMax));
                // Refunds the whole escrow and clears the leader before the price is raised, so
                // the lot ends with no player leader.
                outbid(server, l, notify);
                // Prices only rise: every branch takes the max with the current price.
                l.price = Math.max(l.price, price);
            } else {
                // Real leader holds — the house merely raises the price, never past
                // their max. Above the opening it bids one increment over its track;
                // at or below it, the price settles at the opening.
                long top = Math.max(ceiling, walkAway);
                l.price = Math.max(l.price, Math.max(l.opening,
                        Math.min(l.leaderMax, top >= l.opening ? top + increment(top) : l.opening)));
            }
        } else if (walkAway >= l.opening) {
            // No real leader: the house bids one increment over its walk-away,
            // capped at its ceiling.
            l.price = Math.max(l.price, Math.min(ceiling, walkAway + increment(walkAway)));
        } else if (ceiling >= l.opening) {
            // The house would pay the opening but not above it yet, so the price sits at the
            // floor.
            l.price = Math.max(l.price, l.opening);
        }
        // else: nobody bid at this price today.
    }

    private void outbid(MinecraftServer server, LotState l, boolean notify) {
        UUID who = l.leader;
        // refund skips a null account or a non-positive amount.
        refund(server, l.leaderAccount, l.escrow);
        l.leader = null;
        l.leaderName = "";
        l.leaderAccount = null;
        l.leaderMax = 0;
        l.escrow = 0;
        ServerPlayer p = who == null ? null : server.getPlayerList().getPlayer(who);
        if (notify && p != null) {
            p.sendSystemMessage(Component.translatable("tcgpacks.auction.outbid", l.item.getHoverName())
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    private static void refund(MinecraftServer server, @Nullable String account, long cents) {
        if (account != null && cents > 0) {
            MoneyAPI.refund(server, AccountId.parse(account), cents);
        }
    }

    // ---- bidding --------------------------------------------------------------

    public enum BidResult { LEADING, OUTBID, TOO_LOW, NO_MONEY, INVALID }

    public BidResult bid(MinecraftServer server, ServerPlayer player, int id, long max, LocalDate today) {
        LotState l = lot(id);
        if (l == null || l.closed || today.toEpochDay() > until) return BidResult.INVALID;
        // Settling first applies today's house movement, so the minimum bid and the checks below
        // see the current price.
        settle(server, l, today, true);
        if (max < l.minimumBid()) return BidResult.TOO_LOW;
        double reach = reach(progress(today));
        long ceiling = Math.round(l.simMax * reach);
        if (player.getUUID().equals(l.leader)) {
            // Top the existing bid up: only the difference moves.
            if (max <= l.leaderMax) return BidResult.TOO_LOW;
            // Escrow already holds the old max plus premium. Raising 10_000 to 15_000 with a 0.2
            // premium draws 18_000 - 12_000 = 6_000.
            long more = withPremium(max) - l.escrow;
            AccountId acc = MoneyAPI.accountOf(player);
            if (!MoneyAPI.withdraw(server, acc, more).success()) return BidResult.NO_MONEY;
            l.escrow += more;
            l.leaderMax = max; // price stays — a re-max must not steal the win
            // If the house ceiling covers the new max, the house takes the lot here, the whole
            // escrow is refunded and OUTBID is returned.
            settle(server, l, reach, true);
            setDirty();
            return player.getUUID().equals(l.leader) ? BidResult.LEADING : BidResult.OUTBID;
        }
        // The amount to beat: the player leader's max, or today's house ceiling when no player
        // leads. Equal counts as losing.
        long other = l.leader != null ? l.leaderMax : ceiling;
        if (max <= other) {
            // A losing bid still pushes the price up, never past the leader.
            long raise = Math.min(other, max + increment(max));
            l.price = Math.max(l.price, raise);
            setDirty();
            return BidResult.OUTBID;
        }
        // The new leader pays maximum + premium into escrow, up front.
        AccountId acc = MoneyAPI.accountOf(player);
        long escrow = withPremium(max);
        // Money is taken before the previous leader is displaced, so a failed withdrawal leaves
        // the lot untouched.
        if (!MoneyAPI.withdraw(server, acc, escrow).success()) return BidResult.NO_MONEY;
        if (l.leader != null) outbid(server, l, true);
        l.leader = player.getUUID();
        l.leaderName = player.getGameProfile().getName();
        l.leaderAccount = acc.toString();
        l.leaderMax = max;
        l.escrow = escrow;
        // Second price: one increment over the runner-up's limit, never above the new max and
        // never below the opening.
        l.price = Math.max(l.price, Math.max(l.opening,
                Math.min(max, other >= l.opening ? other + increment(other) : l.opening)));
        // If the house ceiling already covers the new max, this hands the lot to the house and
        // refunds the escrow just taken.
        settle(server, l, reach, true);
        setDirty();
        return player.getUUID().equals(l.leader) ? BidResult.LEADING : BidResult.OUTBID;
    }

    // ---- closing --------------------------------------------------------------

    /** End the catalogue: Vickrey prices charged, change refunded, winnings
     *  queued for pickup. */
    public void close(MinecraftServer server) {
        // Results of the previous sale last until the next close.
        results.clear();
        for (LotState l : lots) {
            if (l.closed) continue;
            // At reach 1.0 the house limits are the full simMax and simUnder.
            settle(server, l, 1.0, true); // one last day at full reach
            l.closed = true;
            String name = l.item.getHoverName().getString();
            if (l.leader != null) {
                long pay = withPremium(l.price); // hammer + premium
                // The winner escrowed max plus premium but pays the second price. Max 50_000 with
                // a 0.2 premium escrows 60_000; a hammer of 40_000 charges 48_000 and refunds
                // 12_000.
                refund(server, l.leaderAccount, Math.max(0, l.escrow - pay));
                List<ItemStack> list = pickups.computeIfAbsent(l.leader, k -> new ArrayList<>());
                list.add(l.item.copy());
                results.add(new Result(name, l.price, l.leaderName, l.grail));
                ServerPlayer p = server.getPlayerList().getPlayer(l.leader);
                if (p != null) {
                    p.sendSystemMessage(Component.translatable("tcgpacks.auction.won",
                            l.item.getHoverName(), MoneyAPI.format(pay)).withStyle(ChatFormatting.GREEN));
                }
                // Zeroed once the change is refunded, so a closed lot holds no money.
                l.escrow = 0;
            } else {
                results.add(new Result(name, l.price, "", l.grail));
            }
        }
        lots.clear();
        setDirty();
    }

    // ---- collection -----------------------------------------------------------

    /** Move won stacks into the player until the inventory is full. @return stacks moved */
    public int collect(ServerPlayer player) {
        List<ItemStack> list = pickups.get(player.getUUID());
        if (list == null || list.isEmpty()) return 0;
        int n = 0;
        while (!list.isEmpty()) {
            ItemStack s = list.get(0).copy();
            // add() shrinks the stack by what it placed; a leftover means the
            // inventory is full, so keep just the remainder.
            if (!player.getInventory().add(s) && !s.isEmpty()) {
                list.set(0, s);
                break;
            }
            list.remove(0);
            n++;
        }
        // The entry is dropped once empty, so save and held() skip the player.
        if (list.isEmpty()) pickups.remove(player.getUUID());
        setDirty();
        return n;
    }

    // ---- save -----------------------------------------------------------------

    /** Days left to bid — the page's countdown. */
    public long daysLeft(LocalDate today) {
        // until is inclusive, so its own day counts as 1; later days give 0.
        return Math.max(0L, ChronoUnit.DAYS.between(today, until()) + 1);
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("Number", number);
        tag.putLong("From", from);
        tag.putLong("Until", until);
        tag.putLong("LastDay", lastDay);
        ListTag list = new ListTag();
        for (LotState l : lots) list.add(l.save(registries));
        tag.put("Lots", list);
        CompoundTag picks = new CompoundTag();
        for (Map.Entry<UUID, List<ItemStack>> e : pickups.entrySet()) {
            ListTag items = new ListTag();
            for (ItemStack s : e.getValue()) items.add(s.save(registries));
            picks.put(e.getKey().toString(), items);
        }
        tag.put("Pickups", picks);
        ListTag res = new ListTag();
        for (Result r : results) {
            CompoundTag t = new CompoundTag();
            t.putString("Name", r.name());
            t.putLong("Hammer", r.hammer());
            t.putString("Winner", r.winner());
            t.putBoolean("Grail", r.grail());
            res.add(t);
        }
        tag.put("Results", res);
        return tag;
    }

    static AuctionHouse load(CompoundTag tag, HolderLookup.Provider registries) {
        AuctionHouse h = new AuctionHouse();
        h.number = tag.getInt("Number");
        h.from = tag.getLong("From");
        h.until = tag.getLong("Until");
        // Without LastDay the save loads as never settled, so the first tick settles every lot.
        h.lastDay = tag.contains("LastDay") ? tag.getLong("LastDay") : Long.MIN_VALUE;
        for (Tag t : tag.getList("Lots", Tag.TAG_COMPOUND)) {
            h.lots.add(LotState.load((CompoundTag) t, registries));
        }
        CompoundTag picks = tag.getCompound("Pickups");
        for (String key : picks.getAllKeys()) {
            List<ItemStack> items = new ArrayList<>();
            for (Tag t : picks.getList(key, Tag.TAG_COMPOUND)) {
                ItemStack s = ItemStack.parseOptional(registries, (CompoundTag) t);
                // Empty stacks are dropped, and a player whose list ends empty gets no entry.
                if (!s.isEmpty()) items.add(s);
            }
            if (!items.isEmpty()) h.pickups.put(UUID.fromString(key), items);
        }
        for (Tag t : tag.getList("Results", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            h.results.add(new Result(c.getString("Name"), c.getLong("Hammer"),
                    c.getString("Winner"), c.getBoolean("Grail")));
        }
        return h;
    }

    /** The dimension the house's data lives in. */
    public static ServerLevel level(MinecraftServer server) {
        return server.overworld();
    }
}
