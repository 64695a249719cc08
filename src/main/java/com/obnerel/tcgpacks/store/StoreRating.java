package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.SlabStandBlockEntity;

import io.netty.buffer.ByteBuf;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Rates a card store from zero to five stars. Every {@link Part} earns points
 * up to its configured cap ({@link Part#max()}); the parts are grouped into
 * three categories:
 *
 * <ul>
 *   <li><b>Range</b> — what is stocked: breadth, variety, depth, price range,
 *       new and old sets, singles, slabs and gems.</li>
 *   <li><b>Ambience</b> — fixtures, light, decoration, play area, floor space
 *       and tidiness.</li>
 *   <li><b>Service</b> — staff, price fairness, availability of labeled
 *       compartments, checkout capacity and shopper reputation.</li>
 * </ul>
 *
 * <p>On top of the points, four gates (open, register, entrance, goods) must
 * all hold; otherwise the shop gets no stars at all. A shop that drops below
 * a threshold keeps its previous stars within {@link Config#RATING_HYSTERESIS}
 * points.
 *
 * <p>All thresholds and caps are server configs ({@link Config}).
 *
 * @see ShopScan
 */
public final class StoreRating {

    public static final int MAX_STARS = 5;

    /** The three categories the points are ordered into. */
    public enum Category {
        RANGE("range"),
        AMBIENCE("ambience"),
        SERVICE("service");

        private final String key;

        Category(String key) {
            this.key = key;
        }

        public String key() { return key; }
    }

    /**
     * The criteria. The ordinal indexes the configured caps and the point,
     * info and lever lists.
     */
    public enum Part {
        // Range
        BREADTH    (Category.RANGE,    "breadth"),
        VARIETY    (Category.RANGE,    "variety"),
        DEPTH      (Category.RANGE,    "depth"),
        PRICE_RANGE(Category.RANGE,    "price_range"),
        NEW_OLD    (Category.RANGE,    "new_old"),
        SINGLES    (Category.RANGE,    "singles"),
        SLABS      (Category.RANGE,    "slabs"),
        GEMS       (Category.RANGE,    "gems"),
        // Ambience
        FIXTURES   (Category.AMBIENCE, "fixtures"),
        LIGHT      (Category.AMBIENCE, "light"),
        DEKO       (Category.AMBIENCE, "deko"),
        PLAY       (Category.AMBIENCE, "play"),
        SPACE      (Category.AMBIENCE, "space"),
        TIDY       (Category.AMBIENCE, "tidy"),
        // Service
        STAFF      (Category.SERVICE,  "staff"),
        PRICES     (Category.SERVICE,  "prices"),
        AVAILABILITY(Category.SERVICE, "availability"),
        CHECKOUT   (Category.SERVICE,  "checkout"),
        SATISFACTION(Category.SERVICE, "satisfaction");

        private final Category category;
        private final String   key;

        Part(Category category, String key) {
            this.category = category;
            this.key = key;
        }

        public Category category() { return category; }
        public String key() { return key; }

        /** The cap of this part, from the server config. */
        public int max() { return Config.RATING_POINTS.get(ordinal()).get(); }
    }

    public static final int PARTS = Part.values().length;

    /** Gate bits — not earnable with points. */
    public static final int GATE_OPEN = 0, GATE_REGISTER = 1, GATE_ENTRANCE = 2, GATE_GOODS = 3;
    /**
     * ALL_GATES is 0b1111 = 15, one bit per gate.
     */
    public static final int GATES = 4, ALL_GATES = (1 << GATES) - 1, PRICE_BANDS = 5;

    // --- The levers, as facts. ---

    /**
     * The measured state of a shop for one rating pass.
     *
     * @param kinds       weighted product kinds plus non-empty bulk shelves
     * @param slabValue   total market value of the stocked slabs in cents
     * @param avgRatio    mean price-to-market ratio of the stocked products
     * @param dearest     name of the product with the highest ratio
     * @param dearestRatio highest price-to-market ratio
     */
    public record Facts(
        boolean open,
        ShopScan.Status status,
        int registers,
        boolean entrance,
        // Range
        double kinds,
        int sets,
        int games,
        int stock,
        int priceBands,
        @Nullable Component newest,
        boolean newestStocked,
        int oldestYears,
        @Nullable Component oldest,
        int singles,
        long slabValue,
        int slabCount,
        int gems,
        // Ambience
        int fixtureKinds,
        int spots,
        int dark,
        @Nullable BlockPos darkSpot,
        int darkLight,
        double avgLight,
        int deko,
        int dekoKinds,
        boolean playTable,
        boolean seats,
        int floor,
        int stockBlocks,
        int emptyBlocks,
        // Service
        boolean cashier,
        boolean clerk,
        double avgRatio,
        @Nullable Component dearest,
        double dearestRatio,
        int labeled,
        int soldOut,
        double reputation
    ) {}

    /**
     * Measures the shop: stocked shelves, slab stands, registers, the fixture
     * scan and the sign's prices and reputation.
     */
    public static Facts facts(ServerLevel level, ShopSignBlockEntity sign, ShopScan scan) {
        LocalDate today = Market.today(level);
        CardSet newest = newestSet(level);
        // Config values are in whole currency units. Example: 25.0 becomes 2500 cents.
        long gemValue = Math.round(Config.RATING_GEM_VALUE.get() * 100.0);
        Set<Product> kinds = new HashSet<>();
        Set<String>  sets = new HashSet<>();
        Set<String>  games = new HashSet<>();
        Set<Product> singles = new HashSet<>();
        Set<String>  fixtureKinds = new HashSet<>();
        int stock = 0, bands = 0, bulk = 0, gems = 0;
        LocalDate oldestRelease = null;
        long slabValue = 0;
        int slabCount = 0;
        int stockBlocks = 0, emptyBlocks = 0;
        // Labeled compartments and how many of them are sold out.
        int labeled = 0, soldOut = 0;
        double ratioSum = 0; int ratios = 0; double dearestRatio = 0;
        Component dearest = null, oldest = null;
        boolean newestStocked = false;

        for (BlockPos pos : scan.shelves()) {
            // Unloaded or non-stock positions are skipped, not counted as empty. A shelf that
            // unloads therefore drops out of tidiness and fixtures.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof Stock shelf)) continue;
            stockBlocks++;
            if (shelf.isEmpty()) emptyBlocks++;
            fixtureKinds.add(fixtureKind(shelf));
            // Labels are counted before the bulk branch, so bulk shelves with labels also count
            // toward availability.
            if (shelf instanceof Labeled l) for (int i = 0; i < l.compartments(); i++) {
                if (l.label(i) == null) continue;
                labeled++;
                if (l.count(i) == 0) soldOut++;
            }
            if (shelf.bulk()) {
                // Bulk shelves count as one kind, add their stock and fall in the lowest price band.
                if (!shelf.isEmpty()) { bulk++; stock += shelf.count(); bands |= 1; }
                continue;
            }
            for (Product p : shelf.products()) {
                int count = shelf.count(p);
                // The reference price is the market price, not the shelf's own price.
                long market = count > 0 ? p.market(level) : -1L;
                // Products without stock or without a positive market price count for nothing: not
                // kinds, stock, bands, sets or price fairness.
                if (market <= 0) continue;
                kinds.add(p);
                stock += count;
                bands |= 1 << priceBand(market);
                CardSet set = p.set();
                if (set != null) {
                    sets.add(set.id());
                    games.add(set.game());
                    LocalDate release = set.release();
                    if (release != null && countsForAge(p, market)
                            && (oldestRelease == null || release.isBefore(oldestRelease))) {
                        oldestRelease = release;
                        oldest = set.displayName();
                    }
                }
                // Cards are priced by the sign's markup, other products by the
                // shelf price against the market.
                double ratio = p.isCard()
                        ? 1.0 + sign.markupPercent() / 100.0
                        : (double) shelf.priceIn(sign, p) / market;
                ratioSum += ratio; ratios++;
                // dearestRatio starts at 0, so dearest stays null only when no product was rated.
                if (ratio > dearestRatio) { dearestRatio = ratio; dearest = p.name(); }
                if (p.isCard()) {
                    if (p.isSlab()) {
                        slabValue += market * count;
                        slabCount += count;
                    }
                    else {
                        singles.add(p);
                        // Gems count copies of unslabbed singles at or above the gem value.
                        // Singles count distinct products instead.
                        if (market >= gemValue) gems += count;
                    }
                }
                // Only non-card products of the newest set count as stocking it.
                if (newest != null && !p.isCard() && newest.id().equals(p.setId())) newestStocked = true;
            }
        }
        // Slabs on stands count with their graded value.
        ShopScan.Fixtures fixtures = scan.fixtures();
        for (BlockPos pos : fixtures.slabStands()) {
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof SlabStandBlockEntity stand)
                || stand.slabStack().isEmpty()) continue;
            // Each stand holds one slab. Negative values are clamped to 0 so they cannot lower the
            // total.
            slabValue += Math.max(0, CardValue.of(today, stand.slabStack()));
            slabCount++;
        }
        // A register with a cashier on it.
        boolean cashier = false;
        for (BlockPos pos : scan.registers()) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RegisterBlockEntity register
                && register.cashier() != null) cashier = true;
        }
        int oldestYears = oldestRelease == null ? -1
            : (int) Math.max(0, ChronoUnit.YEARS.between(oldestRelease, today));

        return new Facts(sign.isOpen(), scan.status(), scan.registers().size(),
            hasEntrance(level, sign.getBlockPos()),
            StoreTraffic.weighted(kinds) + bulk, sets.size(), games.size(), stock, bands,
            newest == null ? null : newest.displayName(), newestStocked,
            oldestYears, oldest, singles.size(), slabValue, slabCount, gems,
            fixtureKinds.size(), fixtures.spots(), fixtures.dark(),
            fixtures.darkSpot(), fixtures.darkLight(), fixtures.averageLight(),
            fixtures.deko(), fixtures.dekoKinds(), fixtures.game(),
            fixtures.seats(),
            scan.floor(), stockBlocks, emptyBlocks, cashier, sign.clerk() != null,
            ratios == 0 ? 1.0 : ratioSum / ratios, dearest, dearestRatio, labeled, soldOut,
            sign.reputation().value());
    }

    /**
     * Which fixture kind a shelf counts as: sealed shelves by their fixture
     * id, everything else by its class.
     */
    private static String fixtureKind(Stock shelf) {
        // The prefix keeps fixture ids from matching a class's simple name.
        if (shelf instanceof SealedShelfBlockEntity s) return "fixture:" + s.fixture().id();
        return shelf.getClass().getSimpleName();
    }

    /**
     * The most recently released English critter set with boosters, up to
     * {@code Market.today}; sets released later do not count yet.
     */
    @Nullable
    public static CardSet newestSet(Level level) {
        LocalDate today = Market.today(level);
        CardSet best = null;
        for (CardSet set : CardSets.all()) {
            if (!set.critters() || !set.english() || !set.hasBoosters() || set.release() == null) continue;
            if (set.release().isAfter(today)) continue;
            // The comparison is strict, so among sets released on the same day the first one
            // listed wins.
            if (best == null || set.release().isAfter(best.release())) best = set;
        }
        return best;
    }

    /**
     * Whether a customer spawn within range belongs to this shop. Only loaded
     * chunks are searched.
     */
    static boolean hasEntrance(ServerLevel level, BlockPos sign) {
        int range = CustomerSpawnBlockEntity.range();
        // The +1 covers a spawn in a chunk only partly within range. Example: range 20 gives r =
        // 2, a 5 by 5 chunk square around the sign.
        int r = (range >> 4) + 1;
        int cx = sign.getX() >> 4, cz = sign.getZ() >> 4;
        for (int x = cx - r; x <= cx + r; x++)
            for (int z = cz - r; z <= cz + r; z++) {
                // getChunkNow does not load chunks. A spawn in an unloaded chunk leaves the shop
                // without an entrance.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof CustomerSpawnBlockEntity stop)) continue;
                    // The cast to double happens before multiplying, so the square cannot overflow
                    // int.
                    if (be.getBlockPos().distSqr(sign) > (double) range * range) continue;
                    // A spawn only counts for the shop nearest to it.
                    if (sign.equals(CustomerSpawnBlockEntity.nearestShop(level, be.getBlockPos(), stop.owner()))) return true;
                }
            }
        return false;
    }

    // --- The assessment in stars. ---

    /**
     * The outcome of a rating pass: stars, score, gate bits and per-part
     * points, infos and levers, plus one hint per gate.
     */
    public record Result(
        int stars,
        int score,
        int gate,
        List<Integer>   points,
        List<Component> info,
        List<Component> levers,
        List<Component> gateHints
    ) {
        /** The unjudged shop — all values zero, all texts empty. */
        public static final Result NONE = new Result(0, 0, 0,
            Collections.nCopies(PARTS, 0),
            Collections.nCopies(PARTS, Component.empty()),
            Collections.nCopies(PARTS, Component.empty()),
            Collections.nCopies(GATES, Component.empty()));

        /** Points won in one part — 0 if the list is shorter. */
        public int points(Part part) { return part.ordinal() < points.size() ? points.get(part.ordinal()) : 0; }

        /** The points of one category together. */
        public int points(Category category) {
            int sum = 0;
            for (Part p : Part.values()) if (p.category() == category) sum += points(p);
            return sum;
        }

        public boolean gateOk()          { return gate == ALL_GATES; }
        public boolean has(int gateBit)  { return (gate & (1 << gateBit)) != 0; }
    }

    /** Stars at a score — thresholds only, no hysteresis. */
    public static int starsFor(int score) {
        int stars = 0;
        // There is no break, so the highest star whose threshold is met wins, even if a lower
        // threshold is not met.
        for (int s = 1; s <= MAX_STARS; s++) if (score >= threshold(s)) stars = s;
        return stars;
    }

    /**
     * Stars with hysteresis: a shop keeps its previous, higher stars while
     * the score stays within {@link Config#RATING_HYSTERESIS} points of that
     * star's threshold.
     *
     * @param basicsOk whether all gates hold; otherwise the result is 0
     */
    public static int stars(int score, boolean basicsOk, int previous) {
        if (!basicsOk) return 0;
        int stars = starsFor(score);
        // Hysteresis only ever keeps the previous star count and never raises above it. The
        // previous <= MAX_STARS check keeps threshold() from returning Integer.MAX_VALUE. Example:
        // star 3 at 60, hysteresis 5, previous 3, score 57 gives starsFor 2, but 57 >= 55 keeps 3.
        if (previous > stars && previous <= MAX_STARS
                && score >= threshold(previous) - Config.RATING_HYSTERESIS.get()) stars = previous;
        return stars;
    }

    /** The gate bits that hold: open, register, entrance, goods. */
    public static int gate(Facts f) {
        // The open gate accepts a room that only lacks a register. The register gate alone needs
        // status OK.
        boolean room = f.status() == ShopScan.Status.OK || f.status() == ShopScan.Status.NO_REGISTER;
        int gate = 0;
        gate |= bit(GATE_OPEN,     f.open() && room);
        gate |= bit(GATE_REGISTER, f.status() == ShopScan.Status.OK && f.registers() > 0);
        gate |= bit(GATE_ENTRANCE, f.entrance());
        gate |= bit(GATE_GOODS,    f.kinds() > 0 && f.stock() > 0);
        return gate;
    }

    /** Points per part: the clamped share times the part's cap, rounded. */
    public static int[] points(Facts f) {
        int[] out = new int[PARTS];
        // clamp also turns NaN into 0, for example 0/0 when a configured full mark is 0.
        for (Part p : Part.values()) out[p.ordinal()] = (int) Math.round(p.max() * clamp(share(p, f)));
        return out;
    }

    /** Rates the facts; {@code previous} is the last star count, for the hysteresis. */
    public static Result judge(Facts f, int previous) {
        int[] pts = points(f);
        int score = 0;
        List<Integer> points = new ArrayList<>(PARTS);
        List<Component> info = new ArrayList<>(PARTS);
        List<Component> levers = new ArrayList<>(PARTS);
        for (Part p : Part.values()) {
            int v = pts[p.ordinal()];
            score += v;
            points.add(v);
            info.add(info(p, f));
            // A maxed-out part needs no lever.
            levers.add(v >= p.max() ? Component.empty() : lever(p, f));
        }
        int gate = gate(f);
        return new Result(stars(score, gate == ALL_GATES, previous), score, gate,
            List.copyOf(points), List.copyOf(info), List.copyOf(levers), gateHints(f, gate));
    }

    private static int bit(int b, boolean on) { return on ? 1 << b : 0; }

    /** Clamps to [0,1]; NaN becomes 0. */
    private static double clamp(double v) { return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v)); }

    /** {@code log1p} ramp: 0 at nothing, full at the config anchor, capped above. */
    private static double logShare(double value, double full) {
        // Example with full 50: value 10 gives ln 11 / ln 51, about 0.61. Values above the anchor
        // are capped at 1.
        return value <= 0 ? 0 : clamp(Math.log1p(value) / Math.log1p(full));
    }

    /**
     * Share of the slab value on a log10 ramp, full at
     * {@link Config#RATING_SLAB_FULL_VALUE}.
     */
    public static double slabValueShare(long cents) {
        double dollars = cents / 100.0;
        double full = Config.RATING_SLAB_FULL_VALUE.get();
        // Zero cents gives 0. Example with full 1000: 1000 dollars gives 1.0, 100 dollars gives
        // log10(11)/log10(101), about 0.52.
        return clamp(Math.log10(1 + dollars / 10) / Math.log10(1 + full / 10));
    }

    /**
     * Fairness of a price-to-market ratio: 1 at or below market, falling
     * linearly to 0.7 at {@link Config#OK_MARKUP}, then to 0 at
     * {@link Config#MAX_MARKUP}.
     */
    static double fairness(double ratio) {
        double ok = Config.OK_MARKUP.get();
        // Keeping max above ok keeps the last divisor positive when MAX_MARKUP is configured at or
        // below OK_MARKUP.
        double max = Math.max(ok + 1e-9, Config.MAX_MARKUP.get());
        if (ratio <= 1 + 1e-9) return 1.0;
        if (ratio <= ok)
            return 1 - 0.3 * (ratio - 1) / Math.max(1e-9, ok - 1);
        return clamp(0.7 * (max - ratio) / (max - ok));
    }

    /** The raw share of one part; {@link #points} clamps it to [0,1]. */
    static double share(Part p, Facts f) {
        return switch (p) {
            case BREADTH ->     logShare(f.kinds(), Config.RATING_FULL_KINDS.get());
            case VARIETY -> {
                if (f.sets() <= 0) yield 0.0;
                // Each game beyond the first counts like two more sets.
                yield (f.sets() + 2.0 * Math.max(0, f.games() - 1))
                    / Config.RATING_FULL_SETS.get();
            }
            case DEPTH ->       logShare(f.stock(), Config.RATING_FULL_STOCK.get());
            // Price range: how many of the five bands are hit.
            case PRICE_RANGE -> (Integer.bitCount(f.priceBands()) - 1.0) / (PRICE_BANDS - 1.0);
            // Stocking the newest set (or there being none) plus the age of the oldest set.
            case NEW_OLD -> {
                // When no newest set exists, the fresh part is granted. An oldestYears of -1 (no
                // qualifying release) yields a negative old part, which clamp turns to 0.
                double fresh = f.newest() == null || f.newestStocked() ? 0.4 : 0;
                double old = 0.6 * clamp((double) f.oldestYears() / Config.RATING_OLD_YEARS.get());
                yield fresh + old;
            }
            case SINGLES ->     (double) f.singles() / Config.RATING_FULL_SINGLES.get();
            // Slab value and slab count.
            case SLABS -> 6.0 / 7 * slabValueShare(f.slabValue()) + 1.0 / 7 * clamp((double) f.slabCount() / Config.RATING_SLAB_FULL_COUNT.get());
            case GEMS ->        (double) f.gems() / Config.RATING_FULL_GEMS.get();
            // Distinct fixture kinds.
            case FIXTURES ->    (double) f.fixtureKinds() / Config.RATING_FULL_FIXTURE_KINDS.get();
            case LIGHT -> f.spots() <= 0 ? 0.0
                // Share of lit spots plus the average light above the minimum.
                : (5.0 / 7 * (f.spots() - f.dark()) / f.spots()
                    + 2.0 / 7 * clamp((f.avgLight() - minLight())
                        / Math.max(1, Config.RATING_GOOD_LIGHT.get() - minLight())));
            // Decoration amount and variety.
            case DEKO ->        2.0 / 3 * clamp((double) f.deko() / Config.RATING_FULL_DEKO.get())
                + 1.0 / 3 * clamp((double) f.dekoKinds() / Config.RATING_FULL_DEKO_KINDS.get());
            // Table and seats, half each.
            case PLAY ->        (f.playTable() ? 0.5 : 0) + (f.seats() ? 0.5 : 0);
            case SPACE -> {
                double per = Config.FLOOR_PER_CUSTOMER.get();
                // Keeping full at least per + 1 keeps the log divisor positive. Example with per
                // 10 and full 100: floor 30 gives ln 3 / ln 10, about 0.48.
                double full = Math.max(per + 1, Config.RATING_FULL_FLOOR.get());
                // Log ramp from the floor of one customer to the full mark.
                yield f.floor() <= per ? 0.0 : Math.log(f.floor() / per) / Math.log(full / per);
            }
            // Share of shelves that are not empty.
            case TIDY -> f.stockBlocks() <= 0 ? 0.0 : 1 - (double) f.emptyBlocks() / f.stockBlocks();
            // The weights sum to 1, so cashier plus clerk is full.
            case STAFF ->       (f.cashier() ? 0.625 : 0) + (f.clerk() ? 0.375 : 0);
            // Fairness of the average and of the dearest product.
            case PRICES -> f.stock() <= 0 ? 0.0 : 0.7 * fairness(f.avgRatio()) + 0.3 * fairness(f.dearestRatio());
            // Without labels nothing can be sold out.
            case AVAILABILITY -> {
                if (f.stock() <= 0) yield 0.0;
                if (f.labeled() <= 0) yield 1.0;
                yield 1 - (double) f.soldOut() / f.labeled();
            }
            // Half for a working register, half for having enough of them.
            case CHECKOUT -> {
                if (f.status() != ShopScan.Status.OK || f.registers() <= 0) yield 0.0;
                double needed = StoreTraffic.capacity(f.floor()) / (double) Config.RATING_CUSTOMERS_PER_REGISTER.get();
                // The -1e-9 keeps exact multiples from rounding up. Capacity 6 at 3 per register
                // needs 2, not 3. Example: capacity 7 at 3 needs 3, so 2 registers give 0.5 + 0.5
                // * 2/3, about 0.83.
                yield 0.5 + 0.5 * clamp(f.registers() / Math.max(1, Math.ceil(needed - 1e-9)));
            }
            case SATISFACTION -> {
                double zero = Config.RATING_REPUTATION_ZERO.get();
                // Keeping full above zero avoids a zero or negative divisor. Reputation below zero
                // yields a negative share, which points() clamps.
                double full = Math.max(zero + 1e-9, Config.RATING_REPUTATION_FULL.get());
                yield (f.reputation() - zero) / (full - zero);
            }
        };
    }

    /** The registers needed for the shop's customer capacity, at least one. */
    static int registersNeeded(int floor) {
        // Must compute the same count as the CHECKOUT share, so the lever names the target that
        // actually maxes the part.
        return (int) Math.max(1, Math.ceil(
            StoreTraffic.capacity(floor) / (double) Config.RATING_CUSTOMERS_PER_REGISTER.get() - 1e-9));
    }

    // --- Texts ('tcgpacks.rating.*'). ---

    private static Component tr(String key, Object... args) {
        return Component.translatable("tcgpacks.rating." + key, args);
    }

    /** Whole numbers without decimals, others with one. */
    private static String num(double v) {
        // Example: 7.0 gives "7" and 7.4 gives "7.4".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Reputation with two decimals. */
    private static String rep(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Ratio as percent deviation from the market (1.25 -> 25). */
    private static long percent(double ratio) {
        // Example: 0.9 gives -10.
        return Math.round((ratio - 1) * 100);
    }

    /** Cent amount as display money. */
    private static String money(long cents) {
        return MoneyAPI.format(cents);
    }

    /** The measured value of a part. */
    static Component info(Part p, Facts f) {
        return switch (p) {
            case BREADTH ->  tr("info.breadth", num(f.kinds()));
            case VARIETY ->  tr("info.variety", f.sets(), f.games());
            case DEPTH ->    tr("info.depth", f.stock());
            case PRICE_RANGE -> tr("info.price_range", Integer.bitCount(f.priceBands()), PRICE_BANDS);
            case NEW_OLD ->  f.newest() == null
                ? tr("info.new_old.none", Math.max(0, f.oldestYears()))
                : tr(f.newestStocked() ? "info.new_old.newest" : "info.new_old.no_newest",
                    f.newest(), Math.max(0, f.oldestYears()));
            case SINGLES ->  tr("info.singles", f.singles());
            case SLABS ->    tr("info.slabs", f.slabCount(), money(f.slabValue()));
            case GEMS ->     tr("info.gems", f.gems(), money(Math.round(Config.RATING_GEM_VALUE.get() * 100.0)));
            case FIXTURES -> tr("info.fixtures", f.fixtureKinds());
            case LIGHT ->    f.spots() <= 0 ? tr("info.light.no_spots")
                : tr("info.light", f.spots() - f.dark(), f.spots(), num(Math.round(f.avgLight() * 10.0) / 10.0));
            case DEKO ->     tr("info.deko", f.deko(), f.dekoKinds());
            case PLAY ->     tr("info.play." + (f.playTable() ? "table" : "no_table") + (f.seats() ? "_seats" : ""));
            case SPACE ->    tr("info.space", f.floor(), StoreTraffic.capacity(f.floor()));
            case TIDY ->     tr("info.tidy", f.emptyBlocks(), f.stockBlocks());
            case STAFF ->    tr("info.staff." + (f.cashier() ? "cashier" : "no_cashier") + (f.clerk() ? "_clerk" : ""));
            case PRICES ->   f.stock() <= 0 ? tr("info.prices.none")
                : tr("info.prices", percent(f.avgRatio()), percent(f.dearestRatio()));
            case AVAILABILITY -> tr("info.availability", f.labeled() - f.soldOut(), f.labeled());
            case CHECKOUT -> tr("info.checkout", f.registers(), StoreTraffic.capacity(f.floor()));
            case SATISFACTION -> tr("info.satisfaction", rep(f.reputation()));
        };
    }

    /** What to change to raise a part's points. */
    static Component lever(Part p, Facts f) {
        return switch (p) {
            case BREADTH -> tr("lever.breadth", num(f.kinds()), num(Config.RATING_FULL_KINDS.get()));
            case VARIETY ->  tr("lever.variety", f.sets(), f.games());
            case DEPTH ->    tr("lever.depth", f.stock(), Config.RATING_FULL_STOCK.get());
            case PRICE_RANGE -> tr("lever.price_range", Integer.bitCount(f.priceBands()), PRICE_BANDS);
            case NEW_OLD ->  (f.newest() != null && !f.newestStocked())
                ? tr("lever.new_old.newest", f.newest())
                : tr("lever.new_old.old", Math.max(0, f.oldestYears()), Config.RATING_OLD_YEARS.get());
            case SINGLES ->  tr("lever.singles", f.singles(), Config.RATING_FULL_SINGLES.get());
            case SLABS ->    tr("lever.slabs", f.slabCount(), money(f.slabValue()));
            case GEMS ->     tr("lever.gems", money(Math.round(Config.RATING_GEM_VALUE.get() * 100.0)), f.gems(), Config.RATING_FULL_GEMS.get());
            case FIXTURES -> tr("lever.fixtures", f.fixtureKinds(), Config.RATING_FULL_FIXTURE_KINDS.get());
            case LIGHT ->    f.spots() <= 0 ? tr("info.light.no_spots")
                // With a dark spot, show its position.
                : (f.dark() > 0 && f.darkSpot() != null)
                    ? tr("lever.light.dark", f.dark(), f.darkSpot().getX(), f.darkSpot().getY(), f.darkSpot().getZ())
                    : tr("lever.light.brighter", num(Math.round(f.avgLight() * 10.0) / 10.0), Config.RATING_GOOD_LIGHT.get());
            case DEKO ->     tr("lever.deko", f.deko(), f.dekoKinds());
            case PLAY ->     tr(!f.playTable() ? "lever.play.table" : "lever.play.seats");
            case SPACE ->    tr("lever.space", f.floor(), Config.RATING_FULL_FLOOR.get());
            case TIDY ->     tr("lever.tidy", f.emptyBlocks(), f.stockBlocks());
            case STAFF ->    tr(!f.cashier() ? "lever.staff.cashier" : "lever.staff.clerk");
            case PRICES ->   f.stock() <= 0 || f.dearest() == null ? tr("lever.prices.none")
                // Names the dearest product with its markup and the average markup.
                : tr("lever.prices", f.dearest(), percent(f.dearestRatio()), percent(f.avgRatio()));
            case AVAILABILITY -> f.stock() <= 0 ? tr("lever.prices.none")
                : tr("lever.availability", f.soldOut(), f.labeled());
            case CHECKOUT -> (f.status() != ShopScan.Status.OK || f.registers() <= 0)
                ? tr("lever.checkout.none")
                : tr("lever.checkout", f.registers(), registersNeeded(f.floor()));
            case SATISFACTION -> tr("lever.satisfaction", rep(f.reputation()), rep(Config.RATING_REPUTATION_FULL.get()));
        };
    }

    /**
     * One hint per gate, in gate order: opening, register, entrance, goods.
     */
    private static List<Component> gateHints(Facts f, int gate) {
        List<Component> out = new ArrayList<>(GATES);
        // Hints must stay in gate bit order, because the screen reads them by gate index.
        boolean open = (gate & (1 << GATE_OPEN)) != 0;
        out.add(open ? tr("hint.open")
            : !f.open() ? tr("hint.closed")
            : f.status() == ShopScan.Status.NO_DOOR ? tr("hint.no_door")
            : tr("hint.open_room"));
        boolean register = (gate & (1 << GATE_REGISTER)) != 0;
        out.add(register ? tr("hint.register", f.registers())
            : (f.status() != ShopScan.Status.OPEN_ROOM && f.status() != ShopScan.Status.NO_DOOR)
                ? (f.registers() == 0 ? tr("hint.no_register") : tr("hint.no_queue"))
                : tr("hint.room_first"));
        out.add((gate & (1 << GATE_ENTRANCE)) != 0 ? tr("hint.entrance")
            : tr("hint.no_entrance", CustomerSpawnBlockEntity.range()));
        out.add((gate & (1 << GATE_GOODS)) != 0 ? tr("hint.goods", num(f.kinds()))
            : tr("hint.no_goods"));
        return List.copyOf(out);
    }

    /**
     * Price band of a market price in cents: below 1 / 1–10 / 10–100 /
     * 100–1000 / 1000 and up, in whole currency units.
     */
    public static int priceBand(long price) {
        int band = 0;
        // Each step multiplies the threshold by ten: 100, 1000, 10000, 100000. Band 4 takes
        // everything above. Examples: 50 cents gives band 0, 250 gives band 1, 150000 gives band
        // 4.
        for (long threshold = 100; band < PRICE_BANDS - 1 && price >= threshold; band++, threshold *= 10) {
        }
        return band;
    }

    /** Non-card products always count for age; cards only from {@link Config#RATING_OLD_MIN_VALUE} on. */
    public static boolean countsForAge(Product p, long price) {
        // Cheap cards do not make an old set count as stocked, so a shop cannot earn age points
        // with low-value singles.
        return !p.isCard() || price >= Math.round(Config.RATING_OLD_MIN_VALUE.get() * 100.0);
    }

    /** The configured minimum light level. */
    public static int minLight() { return Config.RATING_MIN_LIGHT.get(); }

    /** Score threshold of star {@code n} [1,5]; 0 below, unreachable above. */
    public static int threshold(int star) {
        return switch (star) {
            case 1   -> Config.RATING_STAR_1.get();
            case 2   -> Config.RATING_STAR_2.get();
            case 3   -> Config.RATING_STAR_3.get();
            case 4   -> Config.RATING_STAR_4.get();
            case 5   -> Config.RATING_STAR_5.get();
            // Star 0 and below need no score; stars above five can never be reached.
            default  -> star <= 0 ? 0 : Integer.MAX_VALUE;
        };
    }

    /** The cap of one category — the sum of its parts. */
    public static int max(Category category) {
        int sum = 0;
        for (Part p : Part.values()) if (p.category() == category) sum += p.max();
        return sum;
    }

    /** The maximal total score — the sum of all caps. */
    public static int maxScore() {
        int sum = 0;
        for (Part p : Part.values()) sum += p.max();
        return sum;
    }

    private StoreRating() {
    }


    /** The rating screen payload. */
    public record Open(
        BlockPos pos, int stars, int score, int gate,
        List<Integer>   points,
        // Caps and thresholds from the server config, so the client needs none.
        List<Integer>   max,
        List<Component> info,
        List<Component> levers,
        List<Component> gateHints,
        List<Integer>   thresholds,
        // Traffic bonus per star in percent, and the star gates for shopper kinds.
        int bonusPercent,
        int collectorStars, int sellerStars, int wealthyStars, int richStars
    ) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "rating_open"));

        /**
         * Decoding refuses lists longer than 64 entries, so PARTS must stay at or below that.
         */
        private static final StreamCodec<ByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64));
        private static final StreamCodec<RegistryFriendlyByteBuf, List<Component>> TEXTS =
            ComponentSerialization.TRUSTED_STREAM_CODEC.apply(ByteBufCodecs.list(64));

        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.of(
            (buf, o) -> {
                BlockPos.STREAM_CODEC.encode(buf, o.pos());
                buf.writeVarInt(o.stars());
                buf.writeVarInt(o.score());
                buf.writeVarInt(o.gate());
                INTS.encode(buf, o.points());
                INTS.encode(buf, o.max());
                TEXTS.encode(buf, o.info());
                TEXTS.encode(buf, o.levers());
                TEXTS.encode(buf, o.gateHints());
                INTS.encode(buf, o.thresholds());
                buf.writeVarInt(o.bonusPercent());
                buf.writeVarInt(o.collectorStars());
                buf.writeVarInt(o.sellerStars());
                buf.writeVarInt(o.wealthyStars());
                buf.writeVarInt(o.richStars());
            },
            buf -> new Open(BlockPos.STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), INTS.decode(buf), INTS.decode(buf), TEXTS.decode(buf),
                TEXTS.decode(buf), TEXTS.decode(buf), INTS.decode(buf),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /** Points won in one part — 0 if the list is shorter. */
        public int points(Part part) { return part.ordinal() < points.size() ? points.get(part.ordinal()) : 0; }
        /** The cap of one part. */
        public int max(Part part) { return part.ordinal() < max.size() ? max.get(part.ordinal()) : 0; }
        /** The points of one category together. */
        public int points(Category category) {
            int sum = 0;
            for (Part p : Part.values()) if (p.category() == category) sum += points(p);
            return sum;
        }

        /** The cap of one category together. */
        public int max(Category category) {
            int sum = 0;
            for (Part p : Part.values()) if (p.category() == category) sum += max(p);
            return sum;
        }
        /** The sum of all caps. */
        public int maxScore() {
            int sum = 0;
            for (int m : max) sum += m;
            return sum;
        }

        public boolean has(int gateBit) { return (gate & (1 << gateBit)) != 0; }

        public Component info(Part part)  { return part.ordinal() < info.size() ? info.get(part.ordinal()) : Component.empty(); }
        public Component lever(Part part) { return part.ordinal() < levers.size() ? levers.get(part.ordinal()) : Component.empty(); }
    }

    /** Builds the payload from the sign's stored rating. */
    public static Open open(BlockPos pos, ShopSignBlockEntity sign) {
        Result r = sign.ratingResult();
        List<Integer> max = new ArrayList<>(PARTS);
        for (Part p : Part.values()) max.add(p.max());
        List<Integer> thresholds = new ArrayList<>(MAX_STARS);
        for (int s = 1; s <= MAX_STARS; s++) thresholds.add(threshold(s));
        // The star count sent is the sign's stored rating, not r.stars().
        return new Open(pos.immutable(), sign.rating(), r.score(), r.gate(), r.points(),
            List.copyOf(max), r.info(), r.levers(), r.gateHints(), List.copyOf(thresholds),
            (int) Math.round(Config.RATING_BONUS_PER_STAR.get() * 100.0),
            Config.RATING_COLLECTOR_STARS.get(), Config.RATING_SELLER_STARS.get(),
            Config.RATING_WEALTHY_STARS.get(), Config.RATING_RICH_STARS.get());
    }

    /** Traffic multiplier for a star count, clamped to 0–5 stars. */
    public static double trafficFactor(int stars) {
        // Stars are clamped to 0–5. Example: a bonus of 0.1 at 3 stars gives 1.3, and negative
        // stars give 1.0.
        return 1.0 + Config.RATING_BONUS_PER_STAR.get() * Math.max(0, Math.min(MAX_STARS, stars));
    }

    /**
     * Downgrades rich and wealthy shoppers to normal ones while the shop has
     * fewer stars than configured for them.
     */
    public static Shopper.Kind unlock(Shopper.Kind kind, int stars) {
        // Only rich and wealthy shoppers are downgraded; all other kinds pass through unchanged.
        if (kind == Shopper.Kind.RICH   && stars < Config.RATING_RICH_STARS.get()) return Shopper.Kind.NORMAL;
        if (kind == Shopper.Kind.WEALTHY && stars < Config.RATING_WEALTHY_STARS.get()) return Shopper.Kind.NORMAL;
        return kind;
    }

    /** Whether collectors come at this star count. */
    public static boolean collectorsCome(int stars) {
        return stars >= Config.RATING_COLLECTOR_STARS.get();
    }

    /** Whether sellers come at this star count. */
    public static boolean sellersCome(int stars) {
        return stars >= Config.RATING_SELLER_STARS.get();
    }
}
