/*
 * Declares the mod's tunable numbers as one NeoForge ModConfigSpec. Each public static field is
 * added in turn to the shared BUILDER under a dotted key, and the first part of the key groups it
 * into a section such as shop, store, grading, auction, antique, binder, rating or village. The
 * fields hold handles rather than numbers, and other code reads the loaded value through them.
 * Static initialisation runs top to bottom, so BUILDER must come first, RATING_PARTS must come
 * before ratingPoints(), and SPEC, built last, holds only entries defined above it. Each
 * defineInRange gives a default and inclusive bounds that loaded values are checked against.
 */
package com.obnerel.tcgpacks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configurable parameters of the mod as a NeoForge config spec. Every entry's comment explains it.
 */
public final class Config {
    /**
     * Shared builder that every entry below is added to in declaration order. It must be
     * initialised before any of them, which its place as the first static field ensures. An entry
     * defined on it after SPEC is built would not reach that spec.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Worked example: a booster with a $4.00 market price costs the owner 0.90 x 4.00 = $3.60 at
     * the default. The upper bound of 1.0 keeps the wholesale price at or below market.
     */
    public static final ModConfigSpec.DoubleValue WHOLESALE_FACTOR = BUILDER
            .comment("Share of today's market price a store owner pays at the distributor (block tcg_shop).")
            .defineInRange("shop.wholesaleFactor", 0.90d, 0.0d, 1.0d);
    /**
     * Scales every furnishing price alike. At 0.5 a furnishing with a $200 base price costs $100,
     * at 2.0 it costs $400, and 0 makes furnishing free.
     */
    public static final ModConfigSpec.DoubleValue FURNISHING_FACTOR = BUILDER
            .comment(
                    "Factor on the fixed base dollar price of every furnishing block bought at the distributor",
                    "(shelf, shop sign, till, customer spawn, store manager, showcase, card box, storage cabinet,",
                    "the distributor itself, every deco piece - see shop.FurnishingPrices). 1.0 keeps the built-in prices;",
                    "an instance that wants building cheaper or dearer changes only this, not each block's own price.")
            .defineInRange("shop.furnishingFactor", 1.0d, 0.0d, 100.0d);
    /**
     * Scales the per-world totals, so 2.0 turns the 27 first-edition displays into 54 and 0.1
     * leaves about a tenth. The value 0 is a switch to no limit, not a zero stock, so lowering the
     * factor shrinks stock until the last step removes the cap altogether.
     */
    public static final ModConfigSpec.DoubleValue STOCK_FACTOR = BUILDER
            .comment(
                    "Factor on the distributor's stock per world (shop.DistributorStock, since 2026-10-01): every print and",
                    "product has a fixed total per world - who buys first has it, nothing is restocked. The totals follow a",
                    "rule (tcgpacks/stock.json: displays per month in the shops x months, first prints a quarter), e.g.",
                    "Base Set 1st Edition 27 displays, Unlimited 920. 1.0 = those totals; 2.0 = twice as many (a big server);",
                    "0 = unlimited (as before). Also applies to the price clerk's orders and village shops; the unlimited",
                    "collector's counter never has a stock.")
            .defineInRange("shop.stockFactor", 1.0d, 0.0d, 1000.0d);
    /**
     * Base rate before the variety, stock, reputation and star factors. Per varietyExponent's
     * rule, a store with ten kinds at reputation 1.0 comes to about 1.0 x 10^0.8 = 6.3 before the
     * other factors. 0 stops new customers.
     */
    public static final ModConfigSpec.DoubleValue CUSTOMERS_PER_MINUTE = BUILDER
            .comment(
                    "New customers per minute for a store with one kind of goods in stock (open, daytime, reputation 1.0).",
                    "1.0: one customer about every minute. Until 2026-09-26 the default was 2.0 - fewer customers",
                    "since then, but they spend more (small / normal / rich customers, see store.smallShare).")
            .defineInRange("store.customersPerMinute", 1.0d, 0.0d, 60.0d);
    /**
     * At 0.25, four different single cards in showcases count as much as one booster kind, and
     * forty singles count as ten kinds. The breadth part of the rating names this entry too.
     */
    public static final ModConfigSpec.DoubleValue CARD_KIND_WEIGHT = BUILDER
            .comment(
                    "How much one single card in a showcase counts as a kind of the range (a booster or product",
                    "kind counts 1). Single cards drew too many customers at 1.0. Default 0.25.")
            .defineInRange("store.cardKindWeight", 0.25d, 0.0d, 1.0d);
    /**
     * Traced with the default: 10^0.8 ≈ 6.31 and 20^0.8 ≈ 10.99, the figures in its text. At 0.0
     * any number of kinds counts as one, and the upper bound 1.0 keeps growth at most linear in
     * the number of kinds.
     */
    public static final ModConfigSpec.DoubleValue VARIETY_EXPONENT = BUILDER
            .comment(
                    "How much more customers each further kind in stock brings: rate x kinds^this.",
                    "1.0 = every kind as much as the first, 0.5 = square root. 0.8: 10 kinds about 6x, 20 kinds about 11x.")
            .defineInRange("store.varietyExponent", 0.8d, 0.0d, 1.0d);

    /**
     * Works with lowStockFactor. At or above this count (default 10 pieces) stock does not slow
     * the rate, and below it the rate falls towards lowStockFactor times the full rate. The lower
     * bound of 1 keeps the threshold above zero.
     */
    public static final ModConfigSpec.IntValue FULL_STOCK = BUILDER
            .comment(
                    "Packs and products in the whole store from which on little stock no longer slows customers down.",
                    "Below, the rate falls towards half of it.")
            .defineInRange("store.fullStock", 10, 1, 10000);
    /**
     * Capacity follows from this, capacityMin and capacityMax per their texts. 100 floor blocks at
     * 20 per customer give 5 at once, 20 blocks would give 1 and are raised to capacityMin 2, and
     * 500 blocks would give 25 and are cut to capacityMax 16.
     */
    public static final ModConfigSpec.IntValue FLOOR_PER_CUSTOMER = BUILDER
            .comment("Blocks of floor (room blocks standing on something solid) per customer in the store at the same time.")
            .defineInRange("store.floorPerCustomer", 20, 1, 1000);
    /**
     * Floor for the capacity worked out from floorPerCustomer, so even a tiny room takes 2
     * customers at the default.
     */
    public static final ModConfigSpec.IntValue CAPACITY_MIN = BUILDER
            .comment("Customers at the same time even in the smallest store.")
            .defineInRange("store.capacityMin", 2, 1, 64);
    /**
     * With rating.customersPerRegister at 8, a store at this default cap of 16 needs two registers
     * for the full checkout share of the rating.
     */
    public static final ModConfigSpec.IntValue CAPACITY_MAX = BUILDER
            .comment("Customers at the same time in the largest store, at most - the hard cap.")
            .defineInRange("store.capacityMax", 16, 1, 64);
    /**
     * Reputation stays between store.reputationMin and store.reputationMax. At 0.01 per paid
     * purchase, a new store at 1.0 needs 100 paid purchases with no losses in between to reach
     * 2.0.
     */
    public static final ModConfigSpec.DoubleValue REPUTATION_GAIN = BUILDER
            .comment("Reputation (0.5 - 2.0, start 1.0, multiplies the customers per minute) a paid purchase adds.")
            .defineInRange("store.reputationGain", 0.01d, 0.0d, 0.5d);
    /**
     * Three times the gain by default, so one lost customer undoes three paid purchases: from 1.0,
     * three losses bring a store to 0.91. Sellers insulted by a low bid take the same amount off,
     * per store.sellerInsult.
     */
    public static final ModConfigSpec.DoubleValue REPUTATION_LOSS = BUILDER
            .comment(
                    "Reputation a customer takes away who leaves without buying because it was too dear,",
                    "or who gives up waiting at the register.")
            .defineInRange("store.reputationLoss", 0.03d, 0.0d, 0.5d);
    /**
     * With fullStock 10 and this 0.5, a store holding almost nothing gets half the rate of one
     * holding 10 or more pieces. Setting 1.0 removes the stock effect entirely.
     */
    public static final ModConfigSpec.DoubleValue LOW_STOCK_FACTOR = BUILDER
            .comment(
                    "Share of the customer rate left when the store is nearly empty (see store.fullStock).",
                    "0.5 = an almost empty store gets half the customers of a full one. 1.0 = stock does not matter.")
            .defineInRange("store.lowStockFactor", 0.5d, 0.0d, 1.0d);
    /**
     * Lower clamp on reputation. At the default 0.5, even a store with many unhappy customers
     * keeps half of its base rate from this factor. The range stops at 1.0, the starting
     * reputation.
     */
    public static final ModConfigSpec.DoubleValue REPUTATION_MIN = BUILDER
            .comment("Lowest reputation a store can fall to (start 1.0, multiplies the customers per minute).")
            .defineInRange("store.reputationMin", 0.5d, 0.0d, 1.0d);
    /**
     * Upper clamp on reputation. Its lower bound of 1.0 keeps the start value reachable, and
     * rating.reputationFull's text asks to stay at or below it.
     */
    public static final ModConfigSpec.DoubleValue REPUTATION_MAX = BUILDER
            .comment("Highest reputation a store can reach. Keep rating.reputation4 and rating.reputation5 at or below it.")
            .defineInRange("store.reputationMax", 2.0d, 1.0d, 10.0d);
    /**
     * At 30 s an open store is rechecked twice a minute. The lower bound of 5 s limits how often
     * the room scan bounded by store.scanBlocks can run, and a change to the room or fixtures can
     * wait up to this long to be seen.
     */
    public static final ModConfigSpec.IntValue RESCAN_SECONDS = BUILDER
            .comment(
                    "Seconds between two checks of an open store (room, fixtures, rating). Also how often a bus stop",
                    "looks up its store sign again. Lower = quicker reaction, more server work.")
            .defineInRange("store.rescanSeconds", 30, 5, 600);
    /**
     * Radius in blocks for finding the store sign. rating.star1 requires a bus stop of the store's
     * own, and a stop further than this from its sign finds none.
     */
    public static final ModConfigSpec.IntValue BUS_STOP_RANGE = BUILDER
            .comment("How far (blocks) a customer bus stop looks for the store sign it sends customers to.")
            .defineInRange("store.busStopRange", 32, 4, 128);

    /**
     * At the default 6, a register needs room for six waiting customers. Both the checkout rating
     * part and the star1 rule refer to a register with room for its queue.
     */
    public static final ModConfigSpec.IntValue MAX_QUEUE = BUILDER
            .comment("Queue places in front of a register: customers stand in line up to this many blocks from it.")
            .defineInRange("store.maxQueue", 6, 1, 16);
    /**
     * Factor on normal pathfinding speed, so 0.6 walks at 60 % of it. Slower walking also uses up
     * more of the arrive, shelf and leave timeouts.
     */
    public static final ModConfigSpec.DoubleValue CUSTOMER_SPEED = BUILDER
            .comment("Walking speed of customers and sellers in the store (pathfinding speed factor).")
            .defineInRange("store.customerSpeed", 0.6d, 0.1d, 2.0d);
    /**
     * Should leave room for a walk of up to store.busStopRange blocks at store.customerSpeed,
     * since those two set how long the trip takes.
     */
    public static final ModConfigSpec.IntValue ARRIVE_TIMEOUT = BUILDER
            .comment("Seconds a new customer may take from the bus stop to the store door before giving up and leaving.")
            .defineInRange("store.arriveTimeoutSeconds", 90, 5, 600);
    /**
     * Skipping moves the customer on rather than ending the visit. With richMaxShelves at 12, a
     * rich customer could spend up to 12 x 30 = 360 s just failing to reach shelves.
     */
    public static final ModConfigSpec.IntValue SHELF_TIMEOUT = BUILDER
            .comment("Seconds a customer may take to reach a shelf before skipping it.")
            .defineInRange("store.shelfTimeoutSeconds", 30, 5, 600);
    /**
     * Vanishing is the fallback for a leaving customer who cannot reach the stop within this time.
     */
    public static final ModConfigSpec.IntValue LEAVE_TIMEOUT = BUILDER
            .comment("Seconds a leaving customer may take back to the bus stop before simply vanishing.")
            .defineInRange("store.leaveTimeoutSeconds", 90, 5, 600);
    /**
     * Giving up here costs reputation, since store.reputationLoss names waiting at the register as
     * a cause. A hired cashier at store.cashierSeconds 3 works through a queue of six in about 18
     * s, well inside the default 60.
     */
    public static final ModConfigSpec.IntValue PATIENCE = BUILDER
            .comment("Seconds a customer waits in the queue before putting the goods back and leaving.")
            .defineInRange("store.patienceSeconds", 60, 5, 600);
    /**
     * Three bands, per the texts of this, okMarkup and maxMarkup. At 0.5 x market or less she
     * always buys, up to 1.2 x market the chance is 0.9, and at 1.5 x market or more it is 0.
     */
    public static final ModConfigSpec.DoubleValue BUY_CHANCE = BUILDER
            .comment("Chance to buy at or below okMarkup. Half the market price or less is always bought.")
            .defineInRange("store.buyChance", 0.9d, 0.0d, 1.0d);
    /**
     * Worked example: with a $10 market price, any price up to $12 keeps the full buyChance. The
     * lower bound of 1.0 keeps the band at or above market, and the prices part of the rating
     * measures against this too.
     */
    public static final ModConfigSpec.DoubleValue OK_MARKUP = BUILDER
            .comment("Price / market price up to which buyChance is still the full chance, e.g. 1.2 = up to 20 % over market.")
            .defineInRange("store.okMarkup", 1.2d, 1.0d, 10.0d);
    /**
     * With a $10 market price and the defaults, nobody buys at $15 or more, while $13.50 falls in
     * the steep drop between $12 and $15. The lower bound 1.01 sits just above okMarkup's lowest
     * value of 1.0.
     */
    public static final ModConfigSpec.DoubleValue MAX_MARKUP = BUILDER
            .comment("Price / market price at which nobody buys any more. Between okMarkup and this the chance falls steeply.")
            .defineInRange("store.maxMarkup", 1.5d, 1.01d, 10.0d);
    /**
     * Collectors come only once a store has rating.collectorStars, and below that the same
     * customer comes as an ordinary one. At 0.25 one customer in four is a collector.
     */
    public static final ModConfigSpec.DoubleValue COLLECTOR_SHARE = BUILDER
            .comment(
                    "Share of customers who are collectors: they go to the showcases (single cards) first and pay",
                    "a little more for holo cards (collectorHoloBonus). 0 = no collectors.")
            .defineInRange("store.collectorShare", 0.25d, 0.0d, 1.0d);
    /**
     * Example: a holo card with a $20 market price is judged as if worth $23, so with okMarkup 1.2
     * a collector still buys at full chance up to $27.60.
     */
    public static final ModConfigSpec.DoubleValue COLLECTOR_HOLO_BONUS = BUILDER
            .comment(
                    "How much over the market price a collector still finds a holo card (holo rare, reverse holo,",
                    "modern foil) worth: 0.15 = she judges the price against market price + 15 %.")
            .defineInRange("store.collectorHoloBonus", 0.15d, 0.0d, 1.0d);
    /**
     * Applies only to slabs of grade 9 or better. A Black Label counts twice, adding 0.50 instead
     * of 0.25 at the default, and 0 turns this bonus off without touching the holo bonus.
     */
    public static final ModConfigSpec.DoubleValue COLLECTOR_GRADE_BONUS = BUILDER
            .comment(
                    "How much over the market price a collector still finds a graded card (slab) of grade 9 or better",
                    "worth, on top of the holo bonus: 0.25 = market + 25 %. A Black Label counts twice. 0 = no bonus.")
            .defineInRange("store.collectorGradeBonus", 0.25d, 0.0d, 2.0d);
    /**
     * Charged per card scanned, per its text from the store account first and cash second. 0 makes
     * scanning free.
     */
    public static final ModConfigSpec.DoubleValue GRADING_SCAN_FEE = BUILDER
            .comment("What one scan at the card analyzer costs, in dollars (account first, then cash).")
            .defineInRange("grading.scanFee", 1.0d, 0.0d, 10000.0d);
    /**
     * At the default, one card takes 20 s of game time, which is 400 game ticks at the game's 20
     * ticks a second.
     */
    public static final ModConfigSpec.IntValue GRADING_SCAN_SECONDS = BUILDER
            .comment("How long the card analyzer takes for one card, in seconds of game time.")
            .defineInRange("grading.scanSeconds", 20, 1, 3600);
    /**
     * Multiplies each grading fee alike: 2.0 doubles them and 0 makes grading free.
     */
    public static final ModConfigSpec.DoubleValue GRADING_FEE_FACTOR = BUILDER
            .comment(
                    "Factor on every fee of the grading service (the real PSA fees of the world's date). 1.0 = as researched.")
            .defineInRange("grading.feeFactor", 1.0d, 0.0d, 100.0d);
    /**
     * When true, a seller's singles carry a rolled condition and so stay out of binders and card
     * boxes. False brings plain cards that scan like fresh ones. grading.sellerMisprintShare
     * applies only to scanned or graded singles.
     */
    public static final ModConfigSpec.BooleanValue GRADING_SELLER_CARDS_SCANNED = BUILDER
            .comment(
                    "Whether single cards a seller brings come with their condition already known (rolled as bought",
                    "singles - worse than fresh out of a pack). Then they are pieces of their own and go neither into",
                    "binders nor card boxes. false = plain cards as before (they scan as fresh ones).")
            .define("grading.sellerCardsScanned", true);
    /**
     * At 0.02, about one scanned or graded single in fifty that a seller brings is a misprint.
     */
    public static final ModConfigSpec.DoubleValue GRADING_SELLER_MISPRINT_SHARE = BUILDER
            .comment(
                    "Share of a seller's scanned or graded singles that are a one-of-a-kind misprint (miscut, holo bleed,",
                    "missing or doubled stamp, crimp, wrong back, ink error - docs/error-cards.md). Never in boosters.",
                    "0 = none.")
            .defineInRange("grading.sellerMisprintShare", 0.02d, 0.0d, 1.0d);
    /**
     * Example: at 0.30, a card whose condition falls in the 8 class comes out 8.5 in about 30 of
     * 100 rolls and 8 otherwise.
     */
    public static final ModConfigSpec.DoubleValue GRADING_HALF_SHARE = BUILDER
            .comment("Chance of the half grade above within a class when a card's condition is rolled (8 -> 8.5).")
            .defineInRange("grading.halfGradeShare", 0.30d, 0.0d, 1.0d);
    /**
     * At 0.08, about 8 of every 100 tens are Black Labels, and such a card counts twice for
     * store.collectorGradeBonus.
     */
    public static final ModConfigSpec.DoubleValue GRADING_BLACK_LABEL_SHARE = BUILDER
            .comment("Share of 10s that are a Black Label (all four sub-grades 10).")
            .defineInRange("grading.blackLabelShare", 0.08d, 0.0d, 1.0d);
    /**
     * The limit is per grading station.
     */
    public static final ModConfigSpec.IntValue GRADING_MAX_ORDERS = BUILDER
            .comment("Orders one grading station holds at the same time.")
            .defineInRange("grading.maxOrders", 64, 1, 1024);
    /**
     * Rolled per kind of damage. A loose card faces both a corner roll and a surface roll at 0.001
     * each, so about 2 in 1000 loose cards lose some grade, half a point per hit.
     */
    public static final ModConfigSpec.DoubleValue GRADING_TRANSIT_DAMAGE = BUILDER
            .comment(
                    "Chance of each kind of shipping damage when a card is sent in for grading without full protection",
                    "(game value): a loose card risks a dinged corner and a scratched surface (half a point each), a card in",
                    "a sleeve only the corner, a card in sleeve and toploader nothing. 0 = no shipping damage.")
            .defineInRange("grading.transitDamage", 0.001d, 0.0d, 1.0d);
    /**
     * The customer kinds share one split. With the defaults, 0.20 + 0.30 + 0.12 + 0.06 = 0.68 goes
     * to small, casual, wealthy and rich, which leaves 0.32 for normal customers.
     */
    public static final ModConfigSpec.DoubleValue SMALL_SHARE = BUILDER
            .comment("Share of customers with pocket money only: a few cents to a few dollars (smallBudgetMin/Max).")
            .defineInRange("store.smallShare", 0.2d, 0.0d, 1.0d);
    /**
     * About three customers in ten are casual at the default, with budgets spread between
     * casualBudgetMin and casualBudgetMax.
     */
    public static final ModConfigSpec.DoubleValue CASUAL_SHARE = BUILDER
            .comment("Share of casual customers: a small budget (casualBudgetMin/Max).")
            .defineInRange("store.casualShare", 0.3d, 0.0d, 1.0d);
    /**
     * Below rating.wealthyStars (default 2), a wealthy roll becomes a normal customer, so a
     * low-rated store's normal share grows by this 0.12.
     */
    public static final ModConfigSpec.DoubleValue WEALTHY_SHARE = BUILDER
            .comment("Share of well-off customers (wealthyBudgetMin/Max); they come from rating.wealthyStars.")
            .defineInRange("store.wealthyShare", 0.12d, 0.0d, 1.0d);
    /**
     * Gated by rating.richStars (default 3). At fewer stars its 0.06 goes to normal customers.
     */
    public static final ModConfigSpec.DoubleValue RICH_SHARE = BUILDER
            .comment(
                    "Share of rich customers (richBudgetMin/Max); they come from rating.richStars.",
                    "The rest (1 - small - casual - wealthy - rich) are normal customers.")
            .defineInRange("store.richShare", 0.06d, 0.0d, 1.0d);
    /**
     * Log-even spread puts the geometric mean in the middle: half of all small budgets lie below
     * about sqrt(0.25 x 5.0) = $1.12. The lower bound of $0.01 keeps the logarithm defined.
     */
    public static final ModConfigSpec.DoubleValue SMALL_BUDGET_MIN = BUILDER
            .comment("Smallest budget of a small customer, in $. Budgets spread evenly on a log scale between min and max.")
            .defineInRange("store.smallBudgetMin", 0.25d, 0.01d, 1.0e6d);
    /**
     * The default $5.00 equals casualBudgetMin, so the small and casual bands meet without a gap.
     */
    public static final ModConfigSpec.DoubleValue SMALL_BUDGET_MAX = BUILDER
            .comment("Largest budget of a small customer, in $.")
            .defineInRange("store.smallBudgetMax", 5.0d, 0.01d, 1.0e6d);
    /**
     * Middle of the casual band by the log-even rule: sqrt(5 x 40) ≈ $14.14.
     */
    public static final ModConfigSpec.DoubleValue CASUAL_BUDGET_MIN = BUILDER
            .comment("Smallest budget of a casual customer, in $. Budgets spread evenly on a log scale between min and max.")
            .defineInRange("store.casualBudgetMin", 5.0d, 0.01d, 1.0e6d);
    /**
     * The default $40 lies above normalBudgetMin's $20, so casual and normal budgets share the
     * $20-40 range.
     */
    public static final ModConfigSpec.DoubleValue CASUAL_BUDGET_MAX = BUILDER
            .comment("Largest budget of a casual customer, in $.")
            .defineInRange("store.casualBudgetMax", 40.0d, 0.01d, 1.0e6d);
    /**
     * Middle of the normal band: sqrt(20 x 200) ≈ $63.25.
     */
    public static final ModConfigSpec.DoubleValue NORMAL_BUDGET_MIN = BUILDER
            .comment("Smallest budget of a normal customer, in $. Budgets spread evenly on a log scale between min and max.")
            .defineInRange("store.normalBudgetMin", 20.0d, 0.01d, 1.0e6d);
    /**
     * The default $200 lies above wealthyBudgetMin's $150, so the top of the normal band reaches
     * into the wealthy one.
     */
    public static final ModConfigSpec.DoubleValue NORMAL_BUDGET_MAX = BUILDER
            .comment("Largest budget of a normal customer, in $.")
            .defineInRange("store.normalBudgetMax", 200.0d, 0.01d, 1.0e6d);
    /**
     * Middle of the wealthy band: sqrt(150 x 1000) ≈ $387.
     */
    public static final ModConfigSpec.DoubleValue WEALTHY_BUDGET_MIN = BUILDER
            .comment("Smallest budget of a wealthy customer, in $. Budgets spread evenly on a log scale between min and max.")
            .defineInRange("store.wealthyBudgetMin", 150.0d, 0.01d, 1.0e6d);
    /**
     * The default $1000 lies above richBudgetMin's $500, so the wealthy and rich bands overlap.
     */
    public static final ModConfigSpec.DoubleValue WEALTHY_BUDGET_MAX = BUILDER
            .comment("Largest budget of a wealthy customer, in $.")
            .defineInRange("store.wealthyBudgetMax", 1000.0d, 0.01d, 1.0e6d);
    /**
     * Middle of the rich band: sqrt(500 x 5000) ≈ $1581.
     */
    public static final ModConfigSpec.DoubleValue RICH_BUDGET_MIN = BUILDER
            .comment("Smallest budget of a rich customer, in $. Budgets spread evenly on a log scale between min and max.")
            .defineInRange("store.richBudgetMin", 500.0d, 0.01d, 1.0e6d);
    /**
     * Besides capping rich budgets, this is the line above which goods count as patron goods under
     * store.patronShare and store.patronDailySpend.
     */
    public static final ModConfigSpec.DoubleValue RICH_BUDGET_MAX = BUILDER
            .comment("Largest budget of a rich customer, in $.")
            .defineInRange("store.richBudgetMax", 5000.0d, 0.01d, 1.0e6d);
    /**
     * Acts as a chain: after each item she goes on with this chance. At 0.10 a small customer
     * takes one item in 90 % of buying visits and two or more in the other 10 %, about 1 / (1 -
     * 0.10) ≈ 1.11 items on average.
     */
    public static final ModConfigSpec.DoubleValue CONTINUE_SMALL = BUILDER
            .comment("After each item she takes: the chance that a small customer goes on shopping instead of to the register.")
            .defineInRange("store.continueSmall", 0.10d, 0.0d, 1.0d);
    /**
     * Average items per buying visit follow 1 / (1 - chance): 1 / 0.70 ≈ 1.43 for a casual
     * customer, as budget and shelves allow.
     */
    public static final ModConfigSpec.DoubleValue CONTINUE_CASUAL = BUILDER
            .comment("After each item she takes: the chance that a casual customer goes on shopping instead of to the register.")
            .defineInRange("store.continueCasual", 0.30d, 0.0d, 1.0d);
    /**
     * By 1 / (1 - 0.5), a normal customer takes about 2 items per buying visit, budget and stock
     * permitting.
     */
    public static final ModConfigSpec.DoubleValue CONTINUE_NORMAL = BUILDER
            .comment("After each item she takes: the chance that a normal customer goes on shopping instead of to the register.")
            .defineInRange("store.continueNormal", 0.50d, 0.0d, 1.0d);
    /**
     * 1 / (1 - 0.85) ≈ 6.7 items on average for a wealthy customer, also held back by
     * store.richMaxStockShare.
     */
    public static final ModConfigSpec.DoubleValue CONTINUE_WEALTHY = BUILDER
            .comment("After each item she takes: the chance that a wealthy customer goes on shopping instead of to the register.")
            .defineInRange("store.continueWealthy", 0.85d, 0.0d, 1.0d);
    /**
     * 1 / (1 - 0.95) = 20 items on average. At 1.0 this chance on its own never sends her to the
     * register.
     */
    public static final ModConfigSpec.DoubleValue CONTINUE_RICH = BUILDER
            .comment("After each item she takes: the chance that a rich customer goes on shopping instead of to the register.")
            .defineInRange("store.continueRich", 0.95d, 0.0d, 1.0d);
    /**
     * Applies per piece, not per basket: at the default $3 a wealthy customer skips a $2 booster
     * and looks at a $4 one.
     */
    public static final ModConfigSpec.DoubleValue WEALTHY_MIN_PRICE = BUILDER
            .comment("A well-off customer only looks at things worth at least this much each, in $.")
            .defineInRange("store.wealthyMinPrice", 3.0d, 0.0d, 1.0e6d);
    /**
     * At the default $10, a rich customer looks at a $120 display but not at a $4 booster.
     */
    public static final ModConfigSpec.DoubleValue RICH_MIN_PRICE = BUILDER
            .comment(
                    "A rich customer only looks at things worth at least this much each, in $ - displays, big",
                    "boxes, valuable cards; never boosters or bulk cards.")
            .defineInRange("store.richMinPrice", 10.0d, 0.0d, 1.0e6d);
    /**
     * Worked example: a store holding 50 pieces at 0.3 lets one rich or wealthy customer take at
     * most 15, counted when she enters. The lower bound 0.01 leaves some room to buy.
     */
    public static final ModConfigSpec.DoubleValue RICH_MAX_STOCK_SHARE = BUILDER
            .comment(
                    "A well-off or rich customer never takes more than this share of all goods in the store when she",
                    "comes in, so a visit never clears it.")
            .defineInRange("store.richMaxStockShare", 0.3d, 0.01d, 1.0d);
    /**
     * Upper cap on shelves looked at. Rich customers reach it by looking at every stocked shelf up
     * to 12, while the ranges for the other kinds in its text stay lower.
     */
    public static final ModConfigSpec.IntValue RICH_MAX_SHELVES = BUILDER
            .comment(
                    "Most shelves a customer looks at (rich ones look at every stocked shelf up to this many;",
                    "pocket money 1-2, casual 1-3, normal 2-4, well-off 3-6).")
            .defineInRange("store.richMaxShelves", 12, 1, 256);
    /**
     * Collectors always lean to cards, so in a store with rating.collectorStars the share leaning
     * to singles at the defaults is 0.25 + 0.75 x 0.5 = 0.625.
     */
    public static final ModConfigSpec.DoubleValue CARD_TASTE_SHARE = BUILDER
            .comment(
                    "Share of customers (of every kind) who rather buy single cards; the others rather buy sealed goods",
                    "(boosters, displays, products). Collectors always rather buy cards.")
            .defineInRange("store.cardTasteShare", 0.5d, 0.0d, 1.0d);
    /**
     * Rolled each time she meets an off-taste offer, so at 0.25 a card buyer passing four booster
     * shelves looks at one of them on average.
     */
    public static final ModConfigSpec.DoubleValue OFF_TASTE_CHANCE = BUILDER
            .comment(
                    "The chance that a customer looks at goods that are not her taste at all (a card buyer at a booster,",
                    "a sealed buyer at a single card) - each time she comes across one.")
            .defineInRange("store.offTasteChance", 0.25d, 0.0d, 1.0d);
    /**
     * Drawn from bus stop arrivals and gated by rating.sellerStars. At 0.08 about one arrival in
     * 12.5 comes to sell.
     */
    public static final ModConfigSpec.DoubleValue SELLER_SHARE = BUILDER
            .comment(
                    "Share of the customers getting off at the bus stop who come to sell something (cards, now and then",
                    "a sealed booster or display) and haggle over the price. 0 = no sellers.")
            .defineInRange("store.sellerShare", 0.08d, 0.0d, 1.0d);
    /**
     * At 0.04 about one arrival in 25 is a trader. Together with sellers at 0.08 and patrons at
     * 0.03, that is 15 % of arrivals who come for something other than ordinary shopping.
     */
    public static final ModConfigSpec.DoubleValue TRADER_SHARE = BUILDER
            .comment(
                    "Share of the customers getting off at the bus stop who come to trade: they want one piece from the",
                    "store's shelves and offer cards of their own for it, with money on top either way. 0 = no traders.",
                    "Like sellers, they come from a rating of two stars.")
            .defineInRange("store.traderShare", 0.04d, 0.0d, 1.0d);
    /**
     * Gated three ways per its text: rating.patronStars, a piece above store.richBudgetMax at a
     * fair price, and enough patron credit to cover it.
     */
    public static final ModConfigSpec.DoubleValue PATRON_SHARE = BUILDER
            .comment(
                    "Share of the customers getting off at the bus stop who are patrons: very rich customers who come for one",
                    "piece that costs more than store.richBudgetMax (a watch, a slab, a piece of memorabilia). Only when",
                    "such a piece is in the store at a fair price and the store's patron credit covers it. 0 = no patrons.")
            .defineInRange("store.patronShare", 0.03d, 0.0d, 1.0d);
    /**
     * Credit grows per day and star: a three-star store earns 3 x $10,000 = $30,000 of patron
     * credit a day. 0 stops the credit from growing.
     */
    public static final ModConfigSpec.DoubleValue PATRON_DAILY_SPEND = BUILDER
            .comment(
                    "Patron credit a store earns per Minecraft day and star of its rating, in dollars. What patrons pay comes",
                    "off this credit, so it caps the store's turnover with goods above store.richBudgetMax.")
            .defineInRange("store.patronDailySpend", 10_000.0d, 0.0d, 100_000_000.0d);
    /**
     * Caps the credit pool: at 60 days a three-star store can bank at most 60 x $30,000 = $1.8
     * million, so a piece dearer than that finds no patron there.
     */
    public static final ModConfigSpec.IntValue PATRON_CREDIT_DAYS = BUILDER
            .comment(
                    "For how many Minecraft days a store's patron credit adds up at most - a piece dearer than that many days",
                    "of credit never finds a patron.")
            .defineInRange("store.patronCreditDays", 60, 1, 10000);
    /**
     * 0 lets patrons come to any store that passes the other checks, and 5 only to five-star
     * stores.
     */
    public static final ModConfigSpec.IntValue PATRON_STARS = BUILDER
            .comment("Rating a store needs before patrons come.")
            .defineInRange("store.patronStars", 3, 0, 5);
    /**
     * Applies only within the small weight. With sellerWeightSmall at 0.12 of a 1.00 total, about
     * 0.12 x 0.15 = 1.8 % of sellers bring something sealed as a small sale.
     */
    public static final ModConfigSpec.DoubleValue SELLER_SEALED_SHARE = BUILDER
            .comment(
                    "Share of the small sales (store.sellerWeightSmall) that are something sealed (old boosters, rarely a display)",
                    "instead of single cards.")
            .defineInRange("store.sellerSealedShare", 0.15d, 0.0d, 1.0d);
    /**
     * Experts at 0.35 and clueless sellers at 0.30 leave 0.35 who know roughly. Attic-find sellers
     * use store.sellerAtticCluelessShare instead of this split.
     */
    public static final ModConfigSpec.DoubleValue SELLER_EXPERT_SHARE = BUILDER
            .comment("Share of the sellers who know the market value exactly: asking price and limit close to the market.")
            .defineInRange("store.sellerExpertShare", 0.35d, 0.0d, 1.0d);
    /**
     * With 0.35 + 0.30 = 0.65 taken, the remaining 0.35 of sellers know prices roughly, so the two
     * shares together should stay at or below 1.0.
     */
    public static final ModConfigSpec.DoubleValue SELLER_CLUELESS_SHARE = BUILDER
            .comment(
                    "Share of the sellers who have no idea what their goods are worth: prices scatter widely,",
                    "some sell far too cheap, some ask far too much. The rest know roughly.")
            .defineInRange("store.sellerCluelessShare", 0.30d, 0.0d, 1.0d);
    /**
     * Example: a seller with a secret limit of $80 leaves at any bid under 0.4 x 80 = $32, and the
     * store loses store.reputationLoss. A bid of $40 keeps the haggling going.
     */
    public static final ModConfigSpec.DoubleValue SELLER_INSULT = BUILDER
            .comment(
                    "A bid below this share of the seller's secret limit is an insult: she leaves at once",
                    "and the store loses reputation (store.reputationLoss).")
            .defineInRange("store.sellerInsult", 0.4d, 0.0d, 1.0d);
    /**
     * Each counter-offer uses one round, so a seller rolled at 2 stays for two bids. Keep this at
     * or below haggleMaxRounds, since patience is rolled between the two.
     */
    public static final ModConfigSpec.IntValue HAGGLE_MIN_ROUNDS = BUILDER
            .comment("Least patience of a seller, in bids: every counter-offer costs one round.")
            .defineInRange("store.haggleMinRounds", 2, 1, 20);
    /**
     * Rolled evenly over 2, 3 and 4 by default, so one seller in three stays for 4 bids.
     * store.sellerBigLotValue can add one more round.
     */
    public static final ModConfigSpec.IntValue HAGGLE_MAX_ROUNDS = BUILDER
            .comment("Most patience of a seller, in bids (rolled evenly between min and max).")
            .defineInRange("store.haggleMaxRounds", 4, 1, 20);
    /**
     * Example: a seller asking $100 with an $80 limit takes a bid of $96, which is at least her
     * limit and within 5 % of her price. A bid of $90 is too far off, so she comes down instead.
     */
    public static final ModConfigSpec.DoubleValue HAGGLE_CLOSE = BUILDER
            .comment(
                    "A bid at or above the seller's limit and within this share of her current price is close enough -",
                    "she takes it. 0.05 = within 5 %.")
            .defineInRange("store.haggleClose", 0.05d, 0.0d, 1.0d);
    /**
     * Continuing that example: after a $90 bid she moves half-way from $100 towards it and asks
     * $95 next.
     */
    public static final ModConfigSpec.DoubleValue HAGGLE_STEP_FAIR = BUILDER
            .comment("How far a seller comes down towards a bid at or above her limit: 0.5 = half-way.")
            .defineInRange("store.haggleStepFair", 0.5d, 0.0d, 1.0d);
    /**
     * A $60 bid against a $100 ask and an $80 limit moves her a fifth of the gap: 100 - 0.2 x 40 =
     * $92, and she never goes below $80.
     */
    public static final ModConfigSpec.DoubleValue HAGGLE_STEP_LOW = BUILDER
            .comment("How far a seller comes down towards a bid below her limit (she never goes below the limit): 0.2 = a fifth.")
            .defineInRange("store.haggleStepLow", 0.2d, 0.0d, 1.0d);
    /**
     * A lot of $500 or more adds one round to the patience rolled between haggleMinRounds and
     * haggleMaxRounds, so up to 5 bids at the defaults.
     */
    public static final ModConfigSpec.DoubleValue SELLER_BIG_LOT_VALUE = BUILDER
            .comment("A lot worth at least this many dollars gives the seller one more round of patience.")
            .defineInRange("store.sellerBigLotValue", 500.0d, 0.0d, 1.0e7d);
    /**
     * Takes the place of the expert and clueless split for attic finds. At 0.6 most attic sellers
     * do not know what their cards are worth.
     */
    public static final ModConfigSpec.DoubleValue SELLER_ATTIC_CLUELESS_SHARE = BUILDER
            .comment(
                    "Share of attic-find sellers who have no idea what their cards are worth, whatever",
                    "store.sellerExpertShare / store.sellerCluelessShare say.")
            .defineInRange("store.sellerAtticCluelessShare", 0.6d, 0.0d, 1.0d);
    /**
     * The six seller weights are relative. The defaults add up to 0.12 + 0.30 + 0.25 + 0.06 + 0.17
     * + 0.10 = 1.00, so each default equals its share. Raising bulk to 0.60 makes the total 1.30,
     * and bulk then comes up 0.60 / 1.30 ≈ 46 % of the time.
     */
    public static final ModConfigSpec.DoubleValue SELLER_WEIGHT_SMALL = BUILDER
            .comment(
                    "Weights of what a seller brings (relative, need not add up to 1).",
                    "small = a few single cards or 1-3 boosters, as before (store.sellerSealedShare decides which).")
            .defineInRange("store.sellerWeightSmall", 0.12d, 0.0d, 100.0d);
    /**
     * At 0.30, bulk is the most common kind of lot at the defaults. Its size spreads log-evenly
     * between sellerBulkMin and sellerBulkMax.
     */
    public static final ModConfigSpec.DoubleValue SELLER_WEIGHT_BULK = BUILDER
            .comment("bulk = a box of store.sellerBulkMin-Max commons and uncommons of one to four sets (in a card box).")
            .defineInRange("store.sellerWeightBulk", 0.30d, 0.0d, 100.0d);
    /**
     * A collection holding at least store.sellerBinderShare of its set comes in a binder if the
     * set fits; otherwise it goes into a card box.
     */
    public static final ModConfigSpec.DoubleValue SELLER_WEIGHT_COLLECTION = BUILDER
            .comment(
                    "collection = the cards of one set, 35-97 % of it with rares and holos, doubles up to",
                    "store.sellerCollectionMin-Max cards (nearly complete: in a Master binder, the rest in a card box).")
            .defineInRange("store.sellerWeightCollection", 0.25d, 0.0d, 100.0d);
    /**
     * Which sets qualify follows sellerAtticUntilYear and sellerAtticMinAge. At 0.06 an attic find
     * is about one lot in 17 at the default total.
     */
    public static final ModConfigSpec.DoubleValue SELLER_WEIGHT_ATTIC = BUILDER
            .comment("attic = an attic find: 5-20 old WotC cards (sets out 2+ years), 2-6 of them holos.")
            .defineInRange("store.sellerWeightAttic", 0.06d, 0.0d, 100.0d);
    /**
     * Per its text this stock runs to more than sellerLooseMax's 9 pieces and comes in a storage
     * cabinet, and its size is capped by sellerSealedMax.
     */
    public static final ModConfigSpec.DoubleValue SELLER_WEIGHT_SEALED = BUILDER
            .comment("sealed = a collector's sealed stock: displays, stacks of boosters, products (over 9 pieces in a storage cabinet).")
            .defineInRange("store.sellerWeightSealed", 0.17d, 0.0d, 100.0d);
    /**
     * A full lot of 10 pieces that is two thirds graded brings about 6 or 7 slabs, and the rest
     * come scanned.
     */
    public static final ModConfigSpec.DoubleValue SELLER_WEIGHT_GRADED = BUILDER
            .comment("graded = 3-10 good cards, two thirds graded slabs, the rest scanned.")
            .defineInRange("store.sellerWeightGraded", 0.10d, 0.0d, 100.0d);
    /**
     * Applies only to collection, sealed and attic lots, whose default weights add to 0.25 + 0.17
     * + 0.06 = 0.48. Then 0.48 x 0.05 ≈ 0.024, about one seller in 42, close to the one in 40 its
     * text gives.
     */
    public static final ModConfigSpec.DoubleValue SELLER_COLLECTOR_SHARE = BUILDER
            .comment(
                    "Chance that a collection, sealed stock or attic find is a set no distributor sells (\"distribution\":",
                    "\"sellers\", e.g. the 1991 racing set). 0.05 = about one seller in 40. 0 = never.")
            .defineInRange("store.sellerCollectorShare", 0.05d, 0.0d, 1.0d);
    /**
     * Lower end of the log-even bulk count. Keep it at or below sellerBulkMax.
     */
    public static final ModConfigSpec.IntValue SELLER_BULK_MIN = BUILDER
            .comment("Cards in a bulk box, at least ...")
            .defineInRange("store.sellerBulkMin", 100, 1, 10000);
    /**
     * Log-even between 100 and 1000 puts the middle at sqrt(100 x 1000) ≈ 316 cards, so half of
     * all bulk boxes hold fewer.
     */
    public static final ModConfigSpec.IntValue SELLER_BULK_MAX = BUILDER
            .comment("... and at most (log-evenly in between).")
            .defineInRange("store.sellerBulkMax", 1000, 1, 10000);
    /**
     * Doubles count towards this number, so a 50-card collection can cover less of its set than 50
     * distinct cards would.
     */
    public static final ModConfigSpec.IntValue SELLER_COLLECTION_MIN = BUILDER
            .comment("Cards of a set collection with its doubles, at least ...")
            .defineInRange("store.sellerCollectionMin", 50, 1, 5000);
    /**
     * Together with sellerCollectionMin, this bounds the card count including doubles, not the
     * number of distinct cards.
     */
    public static final ModConfigSpec.IntValue SELLER_COLLECTION_MAX = BUILDER
            .comment("... and at most.")
            .defineInRange("store.sellerCollectionMax", 300, 1, 5000);
    /**
     * Worked example at the defaults: an account of $1,000 allows a lot of 0.8 x 1,000 = $800. An
     * account of $10 gives $8, which is raised to sellerMinValue's $30, and an account of $50,000
     * gives $40,000, which is cut to sellerMaxValue's $10,000. Values above 1.0 let a lot be worth
     * more than the account.
     */
    public static final ModConfigSpec.DoubleValue SELLER_BALANCE_SHARE = BUILDER
            .comment(
                    "A seller's lot is worth at most this share of the store account when she comes in (so the store",
                    "can pay it), but never less than store.sellerMinValue and never more than store.sellerMaxValue.")
            .defineInRange("store.sellerBalanceShare", 0.8d, 0.01d, 100.0d);
    /**
     * Floor on lot value however empty the account is, so a store low on funds can still be
     * offered a $30 lot.
     */
    public static final ModConfigSpec.DoubleValue SELLER_MIN_VALUE = BUILDER
            .comment("Least a seller's lot may be worth, in dollars, however empty the store account is.")
            .defineInRange("store.sellerMinValue", 30.0d, 0.01d, 1.0e6d);
    /**
     * Cap for ordinary lots. Antique dealers and collectible sellers have their own higher caps,
     * store.sellerAntiqueMaxValue and store.pieceSellerMaxValue.
     */
    public static final ModConfigSpec.DoubleValue SELLER_MAX_VALUE = BUILDER
            .comment("Most a seller's lot may be worth, in dollars, however full the store account is.")
            .defineInRange("store.sellerMaxValue", 10_000.0d, 0.01d, 1.0e7d);
    /**
     * At 1 there are twelve catalogues in a game year. At 12 one catalogue runs a whole year, and
     * auction.grailChance is rolled only once in that year.
     */
    public static final ModConfigSpec.IntValue AUCTION_MONTHS = BUILDER
            .comment(
                    "Calendar months a catalogue of the auction house runs; then it closes and the next opens.",
                    "1 = monthly (about 25 minutes of play), like the monthly catalogues of the big houses.")
            .defineInRange("auction.months", 1, 1, 12);
    /**
     * Lots are rolled between this and lotsMax before any grail is added, so keep this at or below
     * lotsMax.
     */
    public static final ModConfigSpec.IntValue AUCTION_LOTS_MIN = BUILDER
            .comment("Fewest lots in a catalogue (before a grail).")
            .defineInRange("auction.lotsMin", 5, 1, 30);
    /**
     * At 9 lots plus a grail, a catalogue can hold 10 lots.
     */
    public static final ModConfigSpec.IntValue AUCTION_LOTS_MAX = BUILDER
            .comment("Most lots in a catalogue (before a grail).")
            .defineInRange("auction.lotsMax", 9, 1, 30);
    /**
     * At the default, nothing with an estimate below $1,000 becomes a lot.
     */
    public static final ModConfigSpec.DoubleValue AUCTION_MIN_LOT_VALUE = BUILDER
            .comment("Least estimate of a lot, in dollars - an auction house takes no bulk.")
            .defineInRange("auction.minLotValue", 1000.0d, 0.01d, 1.0e8d);
    /**
     * Example: a hammer price of $10,000 at 0.2 costs the buyer $12,000 in all.
     */
    public static final ModConfigSpec.DoubleValue AUCTION_BUYER_PREMIUM = BUILDER
            .comment("Buyer's premium on the hammer price (0.2 = 20 %, as at the big houses).")
            .defineInRange("auction.buyerPremium", 0.2d, 0.0d, 1.0d);
    /**
     * Rolled per catalogue: with monthly catalogues, 12 x 0.08 = 0.96 grails are expected a year,
     * the once a year of its text.
     */
    public static final ModConfigSpec.DoubleValue AUCTION_GRAIL_CHANCE = BUILDER
            .comment(
                    "Chance that a catalogue opens with a grail (a million-dollar card). 0.08 = about once a game year.")
            .defineInRange("auction.grailChance", 0.08d, 0.0d, 1.0d);
    /**
     * Expected wait traced: 1 / 0.002 = 500 checks of 30 s each, which is 15,000 s or about 4.2
     * hours with customers near a player.
     */
    public static final ModConfigSpec.DoubleValue ANTIQUE_RUMOR_CHANCE = BUILDER
            .comment(
                    "Chance every 30 seconds that a customer near a player tells of a private seller with a grail card",
                    "(a million-dollar antique card). 0.002 = about once in 4 hours with customers around; 0 = never.",
                    "Only one such offer at a time.")
            .defineInRange("antique.rumorChance", 0.002d, 0.0d, 1.0d);
    /**
     * With rumorMaxDistance at 2000, the seller lies between 300 and 2000 blocks from the
     * customer. Keep this minimum at or below the maximum.
     */
    public static final ModConfigSpec.IntValue ANTIQUE_RUMOR_MIN_DISTANCE = BUILDER
            .comment("Least distance of the grail seller from the customer who told of him, in blocks.")
            .defineInRange("antique.rumorMinDistance", 300, 16, 100000);
    /**
     * Upper end of the distance band; both ends may go up to 100000 blocks.
     */
    public static final ModConfigSpec.IntValue ANTIQUE_RUMOR_MAX_DISTANCE = BUILDER
            .comment("Most distance of the grail seller from the customer who told of him, in blocks.")
            .defineInRange("antique.rumorMaxDistance", 2000, 16, 100000);
    /**
     * At the monthly pace that auction.months puts at about 25 minutes of play, the default 6
     * months is about 150 minutes of play.
     */
    public static final ModConfigSpec.IntValue ANTIQUE_RUMOR_MONTHS = BUILDER
            .comment("Calendar months the grail seller waits before the offer is gone.")
            .defineInRange("antique.rumorMonths", 6, 1, 120);
    /**
     * At 0.06 about one seller in 17 is an antique dealer, but only in stores with
     * sellerAntiqueStars or more.
     */
    public static final ModConfigSpec.DoubleValue SELLER_ANTIQUE_SHARE = BUILDER
            .comment(
                    "Share of sellers who are antique dealers with old cards (1865-1916), in stores with at least",
                    "store.sellerAntiqueStars stars. 0 = never.")
            .defineInRange("store.sellerAntiqueShare", 0.06d, 0.0d, 1.0d);
    /**
     * The default of 3 is one star above rating.sellerStars, so a two-star store gets sellers but
     * no antique dealers.
     */
    public static final ModConfigSpec.IntValue SELLER_ANTIQUE_STARS = BUILDER
            .comment("Stars of the store rating from which antique dealers come.")
            .defineInRange("store.sellerAntiqueStars", 3, 0, 5);
    /**
     * Worked example: with sellerBalanceShare at 0.8, a lot can reach the $1 million cap only once
     * the account holds $1.25 million.
     */
    public static final ModConfigSpec.DoubleValue SELLER_ANTIQUE_MAX_VALUE = BUILDER
            .comment(
                    "Most an antique dealer's lot may be worth, in dollars (above store.sellerMaxValue: old cards are",
                    "expensive). Still at most store.sellerBalanceShare of the store account.")
            .defineInRange("store.sellerAntiqueMaxValue", 1.0e6d, 0.01d, 1.0e8d);
    /**
     * At 0.8, four in five of a dealer's cards come in a slab.
     */
    public static final ModConfigSpec.DoubleValue SELLER_ANTIQUE_SLAB_SHARE = BUILDER
            .comment(
                    "Share of an antique dealer's cards that come graded (in a slab); the rest come scanned.")
            .defineInRange("store.sellerAntiqueSlabShare", 0.8d, 0.0d, 1.0d);
    /**
     * These lots stay cheap because each card is capped by sellerCigarBoxMaxCard.
     */
    public static final ModConfigSpec.DoubleValue SELLER_CIGAR_BOX_SHARE = BUILDER
            .comment(
                    "Share of sellers who bring grandpa's cigar box: a few cheap antique cards, ungraded.")
            .defineInRange("store.sellerCigarBoxShare", 0.03d, 0.0d, 1.0d);
    /**
     * Uses the day's value, so the same card can fit a cigar box on one day and not on another.
     */
    public static final ModConfigSpec.DoubleValue SELLER_CIGAR_BOX_MAX_CARD = BUILDER
            .comment("Most one card in the cigar box may be worth that day, in dollars.")
            .defineInRange("store.sellerCigarBoxMaxCard", 300.0d, 0.01d, 1.0e6d);
    /**
     * At 0.8, far more cigar-box sellers lack price knowledge than ordinary sellers under
     * store.sellerCluelessShare's 0.30.
     */
    public static final ModConfigSpec.DoubleValue SELLER_CIGAR_BOX_CLUELESS_SHARE = BUILDER
            .comment("Share of cigar-box sellers who have no idea what the old cards are worth.")
            .defineInRange("store.sellerCigarBoxCluelessShare", 0.8d, 0.0d, 1.0d);
    /**
     * Worked: 0.05 of sellers times store.sellerShare 0.08 = 0.004 of arrivals, the one in 250 its
     * text gives.
     */
    public static final ModConfigSpec.DoubleValue PIECE_SELLER_SHARE = BUILDER
            .comment(
                    "Share of sellers who bring a one-of-a-kind collectible of a sport instead of cards - only in a store",
                    "that has goods of that sport on its shelves, and only with a mod that supplies such pieces.",
                    "0.05 = one seller in 20 (with store.sellerShare 0.08 about one customer in 250). 0 = never.")
            .defineInRange("store.pieceSellerShare", 0.05d, 0.0d, 1.0d);
    /**
     * The default of 2 equals rating.sellerStars, so any store that gets sellers can also get
     * collectible sellers.
     */
    public static final ModConfigSpec.IntValue PIECE_SELLER_STARS = BUILDER
            .comment("Stars of the store rating from which sellers with a collectible come.")
            .defineInRange("store.pieceSellerStars", 2, 0, 5);
    /**
     * Example from its text: 100 goods of one sport against this 400 opens the cheapest quarter of
     * that sport's collectibles, and 400 or more opens all of them. A sealed display counts as its
     * packs.
     */
    public static final ModConfigSpec.IntValue PIECE_SELLER_FULL_STOCK = BUILDER
            .comment(
                    "Goods of one sport on the shelves (cards, boosters, products = 1 each, a sealed display = its packs)",
                    "from which a seller may bring any collectible of that sport, the showpieces too. Below, only the",
                    "cheapest share of them: goods / this number (100 of 400 = the cheaper quarter, at least the cheapest).")
            .defineInRange("store.pieceSellerFullStock", 400, 1, 1_000_000);
    /**
     * The cap seldom binds before sellerBalanceShare does: at 0.8, a $10 million piece needs an
     * account of $12.5 million.
     */
    public static final ModConfigSpec.DoubleValue PIECE_SELLER_MAX_VALUE = BUILDER
            .comment(
                    "Most a seller's collectible may be worth, in dollars. Still at most store.sellerBalanceShare of the",
                    "store account - nobody brings a piece the store cannot pay.")
            .defineInRange("store.pieceSellerMaxValue", 1.0e7d, 0.01d, 1.0e9d);
    /**
     * Rolled per card in a small single-card sale. With sellerRareChance at 0.20, the remaining 1
     * - 0.06 - 0.20 = 0.74 are commons and uncommons.
     */
    public static final ModConfigSpec.DoubleValue SELLER_HOLO_CHANCE = BUILDER
            .comment("Small sale of single cards: chance per card to be a holo (foil) card.")
            .defineInRange("store.sellerHoloChance", 0.06d, 0.0d, 1.0d);
    /**
     * Example: a small sale of 10 cards holds on average 2 non-foil rares and 0.6 holos.
     */
    public static final ModConfigSpec.DoubleValue SELLER_RARE_CHANCE = BUILDER
            .comment("Small sale of single cards: chance per card to be a (non-foil) rare. The rest are commons and uncommons.")
            .defineInRange("store.sellerRareChance", 0.20d, 0.0d, 1.0d);
    /**
     * Only for sealed small sales: 0.15 x 0.12 = 1.8 % of small sales are a display.
     */
    public static final ModConfigSpec.DoubleValue SELLER_BOX_CHANCE = BUILDER
            .comment("Chance that a sealed small sale is a display rather than 1-3 boosters.")
            .defineInRange("store.sellerBoxChance", 0.12d, 0.0d, 1.0d);
    /**
     * At 9, a lot of 10 or more stacks comes packed in a card box or storage cabinet.
     */
    public static final ModConfigSpec.IntValue SELLER_LOOSE_MAX = BUILDER
            .comment("Up to this many stacks of a lot come loose; more are packed into a card box or storage cabinet.")
            .defineInRange("store.sellerLooseMax", 9, 1, 32);
    /**
     * Caps a sealed stock, which per sellerWeightSealed comes in a storage cabinet.
     */
    public static final ModConfigSpec.IntValue SELLER_SEALED_MAX = BUILDER
            .comment("Most sealed pieces (boosters, displays, products) in one sealed stock.")
            .defineInRange("store.sellerSealedMax", 40, 1, 1000);
    /**
     * At 0.7, seven in ten sealed stocks come from sets of the last sellerRecentYears years.
     */
    public static final ModConfigSpec.DoubleValue SELLER_RECENT_SEALED_SHARE = BUILDER
            .comment(
                    "Share of sealed stocks from sets of the last store.sellerRecentYears years; the rest may be any set",
                    "that is out.")
            .defineInRange("store.sellerRecentSealedShare", 0.7d, 0.0d, 1.0d);
    /**
     * Measured back from the world's date, so the window moves along with the world's calendar.
     */
    public static final ModConfigSpec.IntValue SELLER_RECENT_YEARS = BUILDER
            .comment("What counts as recent for store.sellerRecentSealedShare, in years before the world's date.")
            .defineInRange("store.sellerRecentYears", 5, 1, 100);
    /**
     * Example: a collection of 70 distinct cards from a 102-card set holds 70 / 102 ≈ 0.69 of it,
     * above 0.6, so it comes in a binder if the set fits binder.pagesSmall.
     */
    public static final ModConfigSpec.DoubleValue SELLER_BINDER_SHARE = BUILDER
            .comment(
                    "A set collection comes in a Master binder when it holds at least this share of the set",
                    "(and the set fits a binder); else everything goes into a card box.")
            .defineInRange("store.sellerBinderShare", 0.6d, 0.0d, 1.0d);
    /**
     * Both this and sellerAtticMinAge must hold: a set must be from this year or earlier and at
     * least that old on the world's date.
     */
    public static final ModConfigSpec.IntValue SELLER_ATTIC_UNTIL_YEAR = BUILDER
            .comment("Attic finds are cards of sets released up to this year (the WotC era) ...")
            .defineInRange("store.sellerAtticUntilYear", 2003, 1950, 2100);
    /**
     * At 2, a set released in the cut-off year qualifies once it has been out two years on the
     * world's date.
     */
    public static final ModConfigSpec.IntValue SELLER_ATTIC_MIN_AGE = BUILDER
            .comment("... that have been out for at least this many years on the world's date.")
            .defineInRange("store.sellerAtticMinAge", 2, 0, 100);
    /**
     * The check scans 4096 blocks a tick, so the default 30000 takes 30000 / 4096 ≈ 7.3, that is 8
     * ticks. A room larger than this is not accepted as a closed room.
     */
    public static final ModConfigSpec.IntValue SCAN_BLOCKS = BUILDER
            .comment(
                    "Largest store interior (blocks of room) the open sign accepts - more counts as 'not a closed room'.",
                    "The 30 s check spreads the scan over a few ticks, 4096 blocks each.")
            .defineInRange("store.scanBlocks", 30000, 100, 100000);
    /**
     * Bounds both how far the store may reach and how far a store manager searches for its sign.
     */
    public static final ModConfigSpec.IntValue SCAN_RADIUS = BUILDER
            .comment("How far from the sign the store may reach, in blocks (also how far a store manager looks for its sign).")
            .defineInRange("store.scanRadius", 96, 4, 128);

    /**
     * At 9 sleeves a page, 20 pages hold 180 cards, and a set for a Master or Grandmaster binder
     * must fit within that.
     */
    public static final ModConfigSpec.IntValue BINDER_PAGES_SMALL = BUILDER
            .comment(
                    "Pages of a small binder (9 sleeves each). Custom binders get this many; Master/Grandmaster sets",
                    "must fit into it. Changing it later does not shrink binders already set up.")
            .defineInRange("binder.pagesSmall", 20, 1, 100);
    /**
     * 40 pages at 9 sleeves hold 360 cards, twice a small binder at the defaults.
     */
    public static final ModConfigSpec.IntValue BINDER_PAGES_LARGE = BUILDER
            .comment("Pages of a large binder (9 sleeves each).")
            .defineInRange("binder.pagesLarge", 40, 1, 200);
    /**
     * The lower bound of $0.01 keeps the price above zero.
     */
    public static final ModConfigSpec.DoubleValue BINDER_PRICE_SMALL = BUILDER
            .comment("Price of a small binder in the shop, in dollars.")
            .defineInRange("binder.priceSmall", 10.0d, 0.01d, 100000.0d);
    /**
     * The default of $20 is twice the small binder's price, as its default page count is twice the
     * small one's.
     */
    public static final ModConfigSpec.DoubleValue BINDER_PRICE_LARGE = BUILDER
            .comment("Price of a large binder in the shop, in dollars.")
            .defineInRange("binder.priceLarge", 20.0d, 0.01d, 100000.0d);
    /**
     * Counts all cards in one box together. Lowering it only stops boxes already above it from
     * taking more.
     */
    public static final ModConfigSpec.IntValue CARD_BOX_CAPACITY = BUILDER
            .comment(
                    "Cards one card storage box holds in all. Lowering it later takes nothing out of fuller boxes -",
                    "they only take no more.")
            .defineInRange("cardBox.capacity", 100000, 1, 10_000_000);
    /**
     * When false, a hopper or pipe beneath gets nothing out, while cards still go in from above
     * and the sides.
     */
    public static final ModConfigSpec.BooleanValue CARD_BOX_HOPPER_EXTRACT = BUILDER
            .comment(
                    "Whether a hopper (or pipe) below a card storage box draws cards out of it, one at a time in",
                    "set/number/print order. From above and the sides the box only ever takes cards in.")
            .define("cardBox.hopperExtract", true);

    /**
     * Starting price only; once the owner sets a price in the box screen, that price applies. At
     * $0.10, a box of 500 cards brings $50.
     */
    public static final ModConfigSpec.DoubleValue BULK_SALE_PRICE = BUILDER
            .comment(
                    "Price per card, in dollars, of a new sale bulk box until its owner sets one in the box screen",
                    "(\"bulk 10 cents\" as in real stores).")
            .defineInRange("bulkBox.salePrice", 0.10d, 0.01d, 100.0d);
    /**
     * Example: a collector who would pay $50 off a shelf pays up to $55 for the same card from a
     * locked glass cabinet.
     */
    public static final ModConfigSpec.DoubleValue GLASS_CABINET_BONUS = BUILDER
            .comment(
                    "How much more goods in a locked glass cabinet are worth to the collectors and rich customers who ask",
                    "to see them (0.1 = 10 % over what they would pay off a shelf).")
            .defineInRange("store.glassCabinetBonus", 0.10d, 0.0d, 1.0d);
    /**
     * A double, so the height need not be whole blocks. At 3.0 goods stack 3 blocks high if the
     * space above is free.
     */
    public static final ModConfigSpec.DoubleValue PALLET_MAX_HEIGHT = BUILDER
            .comment(
                    "How high goods may be stacked on a pallet, in blocks from the floor (the blocks above must be free).")
            .defineInRange("pallet.maxHeight", 3.0d, 1.0d, 4.0d);
    /**
     * Counted in pieces, not stacks, so 64 boosters fill a pallet as much as 64 displays.
     */
    public static final ModConfigSpec.IntValue PALLET_MAX_PIECES = BUILDER
            .comment("Most pieces (displays, products, boosters) on one pallet.")
            .defineInRange("pallet.maxPieces", 64, 1, 256);
    /**
     * 216 stacks are four 54-slot double chests' worth. Goods with their own seed take a stack
     * each, so 216 seeded boosters fill a cabinet.
     */
    public static final ModConfigSpec.IntValue STORAGE_CABINET_STACKS = BUILDER
            .comment(
                    "Stacks one storage cabinet holds, counted as in a chest: equal goods stack up to their",
                    "stack size, goods with their own seed (almost every booster and display) take a stack each.",
                    "Lowering it later takes nothing out of fuller cabinets - they only take no more.")
            .defineInRange("storageCabinet.stacks", 216, 1, 1024);
    /**
     * At $50 per 20-minute day, a cashier costs $150 per hour of play. With store.clerkWage at
     * $30, both staff together cost $80 a day.
     */
    public static final ModConfigSpec.DoubleValue CASHIER_WAGE = BUILDER
            .comment(
                    "Wage of a hired cashier in dollars per Minecraft day (20 minutes), taken from the store's",
                    "account: the first day when hiring, then each new Minecraft day. 0 = he works for free. If the",
                    "account cannot pay a day, he quits.")
            .defineInRange("store.cashierWage", 50.0d, 0.0d, 100_000.0d);
    /**
     * Per customer at the front of the queue: with 6 queued at 3 s each, the last one is served
     * after about 18 s.
     */
    public static final ModConfigSpec.IntValue CASHIER_SECONDS = BUILDER
            .comment("Seconds a hired cashier takes to check out the customer at the front of the queue.")
            .defineInRange("store.cashierSeconds", 3, 1, 60);
    /**
     * Charged the same way as the cashier's wage, so an account that cannot cover a day loses the
     * clerk.
     */
    public static final ModConfigSpec.DoubleValue CLERK_WAGE = BUILDER
            .comment(
                    "Wage of a hired price clerk in dollars per Minecraft day (20 minutes), taken from the store's",
                    "account like the cashier's: the first day when hiring, then each new Minecraft day. 0 = he works",
                    "for free. If the account cannot pay a day, he quits.")
            .defineInRange("store.clerkWage", 30.0d, 0.0d, 100_000.0d);
    /**
     * Pace for every store whose owner has not set its own in the clerk's menu. At 10 s a clerk
     * runs six rounds a minute.
     */
    public static final ModConfigSpec.IntValue CLERK_SECONDS = BUILDER
            .comment(
                    "Seconds between two rounds of the price clerk: each round sets every kind in stock to today's",
                    "market price plus the store's \"all at market + X %\", refills and orders.",
                    "Default for every store; the owner can set the store's own pace in the clerk's menu.")
            .defineInRange("store.clerkSeconds", 10, 1, 600);

    /**
     * Example: at 0.10, a three-star store gets 1 + 3 x 0.10 = 1.3 times the customers.
     */
    public static final ModConfigSpec.DoubleValue RATING_BONUS_PER_STAR = BUILDER
            .comment(
                    "Extra customers per minute per star of the store rating: 0.1 = +10 % per star, +50 % at five.",
                    "0 = the stars bring no more customers (they still unlock the kinds below).")
            .defineInRange("rating.bonusPerStar", 0.10d, 0.0d, 1.0d);
    /**
     * Below 2 stars a would-be collector comes as an ordinary customer, so store.collectorShare
     * has no effect there.
     */
    public static final ModConfigSpec.IntValue RATING_COLLECTOR_STARS = BUILDER
            .comment(
                    "Stars a store needs before collectors come (store.collectorShare); below, the same customer",
                    "comes as an ordinary one. 0 = always, as before the rating.")
            .defineInRange("rating.collectorStars", 2, 0, 5);
    /**
     * Below 2 stars a customer comes in a seller's place, so store.sellerShare has no effect
     * there.
     */
    public static final ModConfigSpec.IntValue RATING_SELLER_STARS = BUILDER
            .comment(
                    "Stars a store needs before sellers come (store.sellerShare); below, a customer comes in their",
                    "place. 0 = always, as before the rating.")
            .defineInRange("rating.sellerStars", 2, 0, 5);
    /**
     * At the default 3, a two-star store gets a normal customer in place of each rich one.
     */
    public static final ModConfigSpec.IntValue RATING_RICH_STARS = BUILDER
            .comment(
                    "Stars a store needs before rich customers come (store.richShare); below, a normal customer",
                    "comes in their place. 0 = always, as before the rating.")
            .defineInRange("rating.richStars", 3, 0, 5);
    /**
     * The default of 2 is one below richStars, so well-off customers start coming a star before
     * rich ones do.
     */
    public static final ModConfigSpec.IntValue RATING_WEALTHY_STARS = BUILDER
            .comment(
                    "Stars a store needs before well-off customers come (store.wealthyShare); below, a normal customer",
                    "comes in their place. 0 = always.")
            .defineInRange("rating.wealthyStars", 2, 0, 5);
    /**
     * At the default 8, a standing spot with light 7 counts as dark. This check carries 5 of the 7
     * light points.
     */
    public static final ModConfigSpec.IntValue RATING_MIN_LIGHT = BUILDER
            .comment("Block light (0-15) a standing spot in the store needs not to count as a dark spot (rating: lighting).")
            .defineInRange("rating.minLight", 8, 0, 15);

    /** The parts of the store rating: key, default points, then the comment lines. The table writes the
     * comments and the keys of the rating.points entries. */
    private static final Object[][] RATING_PARTS = {
        {"breadth", 10, "Range: different kinds of goods (rating.fullKinds for all points; a single card counts store.cardKindWeight)."},
        {"variety", 3, "Range: goods from many sets and more than one game (rating.fullSets)."},
        {"depth", 5, "Range: pieces in stock (rating.fullStock)."},
        {"priceRange", 4, "Range: goods in many price classes (under $1, $1-10, $10-100, $100-1000, over $1000)."},
        {"newOld", 5, "Range: the newest set sealed in stock (2 of 5) and old goods (rating.oldYears, 3 of 5)."},
        {"singles", 4, "Range: different single cards for sale (rating.fullSingles)."},
        {"slabs", 7, "Range: slabs on show - for sale or on a stand - by market value, diminishing (rating.slabFullValue,",
         "6 of 7), and their number (rating.slabFullCount, 1 of 7)."},
        {"gems", 2, "Range: single cards worth rating.gemValue or more (rating.fullGems)."},
        {"fixtures", 8, "Ambience: kinds of fixtures - booster shelf, goods shelf, gondola, showcase, glass cabinet, slab wall,",
         "pallet, display ... (rating.fullFixtureKinds)."},
        {"light", 7, "Ambience: no dark spots (rating.minLight, 5 of 7) and bright light on average (rating.goodLight, 2 of 7)."},
        {"deko", 6, "Ambience: deco pieces (rating.fullDeko, 4 of 6) and different ones (rating.fullDekoKinds, 2 of 6)."},
        {"play", 2, "Ambience: a play corner - play table, play mat or dice tray - and seats (stool, bean bag)."},
        {"space", 4, "Ambience: floor space (rating.fullFloor)."},
        {"tidy", 3, "Ambience: no empty shelves, displays or showcases."},
        {"staff", 8, "Service: a cashier (5 of 8) and a price clerk (3 of 8)."},
        {"prices", 8, "Service: fair prices against the market (store.okMarkup, store.maxMarkup): the average (70 %) and",
         "the dearest kind (30 %)."},
        {"availability", 5, "Service: labelled compartments not sold out."},
        {"checkout", 4, "Service: a register with room for the queue (half), and enough of them (rating.customersPerRegister)."},
        {"satisfaction", 5, "Service: the reputation happy and unhappy customers gave the store (rating.reputationZero",
         "to rating.reputationFull)."}};
    /**
     * One IntValue per row of RATING_PARTS, in the table's order. RATING_PARTS is declared above
     * this, so it is already filled when this runs. The default points add up to 100: 40 for
     * range, 30 for ambience and 30 for service, matching the 0-100 scale of the star thresholds.
     */
    public static final List<ModConfigSpec.IntValue> RATING_POINTS = ratingPoints();
    /**
     * Index i here names the entry at index i of RATING_POINTS, because both walk RATING_PARTS in
     * the same order. Both lists are unmodifiable.
     */
    public static final List<String> RATING_POINT_KEYS = Arrays.stream(RATING_PARTS)
            .map(r -> "rating.points." + r[0]).toList();
    /**
     * Reads each row as key, default points, then comment lines, and defines rating.points.<key>
     * on BUILDER with bounds 0 to 100. Runs once during class initialisation, between
     * rating.minLight and rating.star1.
     */
    private static List<ModConfigSpec.IntValue> ratingPoints() {
        List<ModConfigSpec.IntValue> out = new ArrayList<>();
        for (Object[] row : RATING_PARTS) {
            // A row of length n has n - 2 comment lines: one for most rows, two for slabs,
            // fixtures, prices and satisfaction.
            String[] comment = new String[row.length - 2];
            // The casts require strings from index 2 on and an Integer at index 1. Any other type
            // there makes class initialisation fail with a ClassCastException.
            for (int i = 2; i < row.length; i++) comment[i - 2] = (String) row[i];
            out.add(BUILDER.comment(comment)
                    .defineInRange("rating.points." + row[0], (Integer) row[1], 0, 100));
        }
        // Returned as an unmodifiable copy, so callers cannot add or remove entries.
        return List.copyOf(out);
    }
    /**
     * The thresholds must rise from star to star; the defaults 15, 40, 50, 60, 80 do, and each is
     * checked only against 0 to 100.
     */
    public static final ModConfigSpec.IntValue RATING_STAR_1 = BUILDER
            .comment(
                    "Points (0-100) for one star. A store needs besides: open, a closed room with a door, a register with",
                    "room for its queue, a bus stop of its own and goods with a price - otherwise no star at all.")
            .defineInRange("rating.star1", 15, 0, 100);
    /**
     * Example: at the default, a store with 42 points has two stars.
     */
    public static final ModConfigSpec.IntValue RATING_STAR_2 = BUILDER
            .comment("Points for two stars (a small store: a few kinds of boosters, a register, light - about 42).")
            .defineInRange("rating.star2", 40, 0, 100);
    /**
     * A store at 54 points clears 50 for three stars but not 60 for four.
     */
    public static final ModConfigSpec.IntValue RATING_STAR_3 = BUILDER
            .comment("Points for three stars (with a showcase of cards, a goods shelf and deco - about 54).")
            .defineInRange("rating.star3", 50, 0, 100);
    /**
     * A store at 62 points has four stars and needs 18 more for five.
     */
    public static final ModConfigSpec.IntValue RATING_STAR_4 = BUILDER
            .comment("Points for four stars (a specialist: a cashier, a bigger range, a better reputation - about 62).")
            .defineInRange("rating.star4", 60, 0, 100);
    /**
     * Five stars needs 80 of the 100 points the default parts add up to, so at most 20 may be
     * missing.
     */
    public static final ModConfigSpec.IntValue RATING_STAR_5 = BUILDER
            .comment(
                    "Points for five stars (a top store: slabs, rarities, old and new goods, two staff, a play corner,",
                    "everything bright, a good name).")
            .defineInRange("rating.star5", 80, 0, 100);
    /**
     * Example: a three-star store (threshold 50) whose points drop to 49 keeps its star, while at
     * 47, three below, it loses it.
     */
    public static final ModConfigSpec.IntValue RATING_HYSTERESIS = BUILDER
            .comment(
                    "Points a store may fall below its star's threshold before it loses the star (so it does not",
                    "flicker with every sale). 0 = the stars follow the points exactly.")
            .defineInRange("rating.hysteresis", 2, 0, 20);
    /**
     * A double, so the fractional kinds from store.cardKindWeight add in: 40 single cards count as
     * 10 kinds towards this.
     */
    public static final ModConfigSpec.DoubleValue RATING_FULL_KINDS = BUILDER
            .comment("Kinds of goods for all breadth points (logarithmic: the first kinds count most).")
            .defineInRange("rating.fullKinds", 40.0d, 1.0d, 10000.0d);
    /**
     * Worked: 8 sets of one game plus 2 sets of a second game make 10 sets, plus 2 for the second
     * game gives 12, all variety points.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_SETS = BUILDER
            .comment("Different sets for all variety points; every game beyond the first counts as two more sets.")
            .defineInRange("rating.fullSets", 12, 1, 1000);
    /**
     * Logarithmic, so the first pieces in stock count most towards the 300.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_STOCK = BUILDER
            .comment("Pieces in stock for all depth points (logarithmic).")
            .defineInRange("rating.fullStock", 300, 1, 1_000_000);
    /**
     * Goods whose set came out 15 or more years before the world's date earn all old-goods points.
     */
    public static final ModConfigSpec.IntValue RATING_OLD_YEARS = BUILDER
            .comment("Age in years of the oldest goods (by their set's release) for all of the old-goods points.")
            .defineInRange("rating.oldYears", 15, 1, 200);
    /**
     * Sealed goods count by age whatever their value, but a single card worth under $10 adds
     * nothing through its age.
     */
    public static final ModConfigSpec.DoubleValue RATING_OLD_MIN_VALUE = BUILDER
            .comment(
                    "Market value in $ a single card needs for its age to count towards the old-goods points (sealed goods",
                    "always count) - one cheap antique card alone does not make an old-goods store.")
            .defineInRange("rating.oldMinValue", 10.0d, 0.0d, 1.0e9d);
    /**
     * Slabs are left out here and count under the slab parts instead.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_SINGLES = BUILDER
            .comment("Different single cards (not slabs) for all single-card points.")
            .defineInRange("rating.fullSingles", 50, 1, 100000);
    /**
     * Matching its text, the value share grows by a quarter for each tenfold step above $10 up to
     * $100000: $100 gives 1/4, $1000 2/4, $10000 3/4. The lower bound of $20 keeps the full value
     * above that $10 start.
     */
    public static final ModConfigSpec.DoubleValue RATING_SLAB_FULL_VALUE = BUILDER
            .comment(
                    "Market value in $ of all slabs on show (for sale or on stands) for all of their value points.",
                    "Logarithmic from $10: with $100000 here, $100 brings a quarter, $1000 half, $10000 three quarters -",
                    "one very dear slab counts, but never more than the slab points.")
            .defineInRange("rating.slabFullValue", 100_000.0d, 20.0d, 1.0e9d);
    /**
     * This is the count part, 1 of the 7 slab points, and six slabs on show earn it in full.
     */
    public static final ModConfigSpec.IntValue RATING_SLAB_FULL_COUNT = BUILDER
            .comment("Slabs on show for the rest of the slab points.")
            .defineInRange("rating.slabFullCount", 6, 1, 1000);
    /**
     * Only raw single cards count here, never slabs.
     */
    public static final ModConfigSpec.DoubleValue RATING_GEM_VALUE = BUILDER
            .comment("Market value in $ from which a single card (not a slab) counts as a rarity.")
            .defineInRange("rating.gemValue", 100.0d, 0.01d, 1.0e9d);
    /**
     * Five cards at or above rating.gemValue earn both gem points.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_GEMS = BUILDER
            .comment("Rarities (single cards from rating.gemValue) for all rarity points.")
            .defineInRange("rating.fullGems", 5, 1, 10000);
    /**
     * Six kinds of fixture earn all 8 fixture points.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_FIXTURE_KINDS = BUILDER
            .comment("Kinds of fixtures for all fixture points.")
            .defineInRange("rating.fullFixtureKinds", 6, 1, 100);
    /**
     * An average of 12 or more earns the bright share, 2 of the 7 light points.
     */
    public static final ModConfigSpec.IntValue RATING_GOOD_LIGHT = BUILDER
            .comment("Average block light of the standing spots for the bright part of the lighting points.")
            .defineInRange("rating.goodLight", 12, 1, 15);
    /**
     * Slab stands count as deco pieces here; eight pieces earn 4 of the 6 deco points.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_DEKO = BUILDER
            .comment("Deco pieces (and slab stands) for the most deco points.")
            .defineInRange("rating.fullDeko", 8, 1, 1000);
    /**
     * Five different pieces earn the other 2 deco points.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_DEKO_KINDS = BUILDER
            .comment("Different deco pieces for the rest of the deco points.")
            .defineInRange("rating.fullDekoKinds", 5, 1, 1000);
    /**
     * Logarithmic from store.floorPerCustomer (default 20) up to 300 floor blocks.
     */
    public static final ModConfigSpec.IntValue RATING_FULL_FLOOR = BUILDER
            .comment("Floor blocks for all space points (logarithmic from store.floorPerCustomer).")
            .defineInRange("rating.fullFloor", 300, 2, 1_000_000);
    /**
     * With store.capacityMax at 16 and 8 customers per register, the largest store needs two
     * registers for the full checkout points.
     */
    public static final ModConfigSpec.IntValue RATING_CUSTOMERS_PER_REGISTER = BUILDER
            .comment("Customers one register serves well: a store with room for more customers at once needs more.")
            .defineInRange("rating.customersPerRegister", 8, 1, 100);
    /**
     * A new store starts at reputation 1.0, above this 0.8 start, so it begins with part of the
     * satisfaction points.
     */
    public static final ModConfigSpec.DoubleValue RATING_REPUTATION_ZERO = BUILDER
            .comment("Reputation with no satisfaction points (a new store starts at 1.0).")
            .defineInRange("rating.reputationZero", 0.8d, 0.0d, 10.0d);
    /**
     * Satisfaction points range over 0.8 to 1.6, which lies inside the reputation clamp of 0.5 to
     * 2.0 at the defaults.
     */
    public static final ModConfigSpec.DoubleValue RATING_REPUTATION_FULL = BUILDER
            .comment("Reputation for all satisfaction points (keep it at or below store.reputationMax).")
            .defineInRange("rating.reputationFull", 1.6d, 0.0d, 10.0d);
    /**
     * Applies per plot and is read once at server start, so a change takes effect only after a
     * restart and only in new villages.
     */
    public static final ModConfigSpec.DoubleValue VILLAGE_SHOP_SHARE = BUILDER
            .comment(
                    "Share of a village's house plots that become a card shop, per plot (read when the server starts;",
                    "the weight in each village house pool is worked out from it and the pool's total weight).",
                    "0.055 = about every fourth village has one (measured, VillageShopGameTests.villagesGetAShop).",
                    "0 = no card shops in new villages.")
            .defineInRange("village.shopShare", 0.055, 0.0, 0.5);
    /**
     * Example: a booster with a $4.00 market price costs $4.60 in a village shop.
     */
    public static final ModConfigSpec.DoubleValue VILLAGE_MARKUP = BUILDER
            .comment("What the village card shop charges: the market price of the day times this (1.15 = +15 %).")
            .defineInRange("village.markup", 1.15, 1.0, 5.0);
    /**
     * Example: a card worth $8 in its condition brings $4, and at 0 the village shop buys nothing.
     */
    public static final ModConfigSpec.DoubleValue VILLAGE_BUY_FACTOR = BUILDER
            .comment(
                    "What the village card shop pays for a single card: its value by condition times this (0.5 = half,",
                    "like a real shop). 0 = it buys nothing.")
            .defineInRange("village.buyFactor", 0.5, 0.0, 1.0);
    /**
     * At $500 a day and buyFactor 0.5, a village shop takes in about $1,000 of card value a day.
     */
    public static final ModConfigSpec.DoubleValue VILLAGE_BUY_BUDGET = BUILDER
            .comment("Dollars one village card shop spends on cards per Minecraft day (20 minutes).")
            .defineInRange("village.buyBudget", 500.0, 0.0, 1_000_000.0);
    /**
     * Rolled per compartment at each restock, between this and boostersMax.
     */
    public static final ModConfigSpec.IntValue VILLAGE_BOOSTERS_MIN = BUILDER
            .comment("Boosters per shelf compartment when the village card shop restocks, at least ...")
            .defineInRange("village.boostersMin", 4, 0, 32);
    /**
     * Keep this at or above boostersMin, since the count is rolled between the two.
     */
    public static final ModConfigSpec.IntValue VILLAGE_BOOSTERS_MAX = BUILDER
            .comment("... and at most.")
            .defineInRange("village.boostersMax", 12, 0, 32);
    /**
     * Keep this at or below cardsMax, since the count is rolled between the two.
     */
    public static final ModConfigSpec.IntValue VILLAGE_CARDS_MIN = BUILDER
            .comment("Different rare single cards in the village card shop's showcase, at least ...")
            .defineInRange("village.cardsMin", 7, 0, 12);
    /**
     * At 7 to 12, a village showcase holds at least seven different rares.
     */
    public static final ModConfigSpec.IntValue VILLAGE_CARDS_MAX = BUILDER
            .comment("... and at most.")
            .defineInRange("village.cardsMax", 12, 0, 12);
    /**
     * A set released within 30 days before the world's date counts as new for the greeting.
     */
    public static final ModConfigSpec.IntValue VILLAGE_NEW_SET_DAYS = BUILDER
            .comment("A set counts as new for the village shopkeeper's greeting this many days after its release.")
            .defineInRange("village.newSetDays", 30, 0, 3650);

    /**
     * Building here, after every definition, makes the spec include every entry above; an entry
     * defined below this line would be missing from it.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Private so that this holder of static entries is never instantiated.
     */
    private Config() {}
}
