/*
 * Game tests that load the 1999 Japanese card sets and their sealed products, open each product on
 * fixed seeds and compare the counted cards and coins with expected lists, then check prices, shop
 * windows and which shop counters offer them. Each test first goes through set(), which asserts
 * the traits every set here shares, and product(), which asserts the product exists. It then opens
 * the product with open() or openAll(); both return cards keyed as set#number and fill a coin map
 * owned by the caller. A failed check throws at once, so a test stops at its first wrong value and
 * reaches helper.succeed() only when all checks pass.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.CoinItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the 1999 Japanese sealed products: their contents on fixed
 * seeds, their prices and the days they were in the shops.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class JapaneseProducts1999GameTests {

    /**
     * Structure every test in the class runs on; with template prefixing turned off by the class
     * annotation, this name is used as given.
     */
    private static final String TEMPLATE = "gametest_platform";

    /**
     * Holds only static tests and helpers, so no instance is made.
     */
    private JapaneseProducts1999GameTests() {
    }

    /**
     * Turns a false condition into a GameTestAssertException, which the game test framework
     * reports as a failure of the running test; callers build the message string even when the
     * check passes.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Looks up a product by id and fails the test at once when it is missing, so callers use the
     * result without a null check.
     */
    private static SealedProduct product(String id) {
        SealedProduct p = CardSets.product(id);
        check(p != null, id + " loaded");
        return p;
    }

    /** Opens a product on a seed and returns its cards and coins counted by set'#'number. */
    private static java.util.Map<String, Integer> open(SealedProduct p, long seed,
            java.util.Map<String, Integer> coins) {
        // The stack is made with one random source and opened with another seeded one higher, so a
        // single seed fixes both steps; seed 31, for example, uses 31 for the stack and 32 for the
        // contents.
        List<ItemStack> got = SealedProductItem.contents(
                SealedProductItem.stack(p, RandomSource.create(seed)), RandomSource.create(seed + 1));
        java.util.Map<String, Integer> cards = new java.util.HashMap<>();
        for (ItemStack s : got) {
            CardRef ref = CardItem.refOf(s);
            if (ref != null) {
                // Stacks of the same card are summed, so two single stacks of Gym Deck card 3 give
                // "jp_gymdeck#3" -> 2.
                cards.merge(ref.set() + "#" + ref.number(), s.getCount(), Integer::sum);
            } else if (s.getItem() instanceof CoinItem) {
                // Coins are keyed by the string form of their COIN component, which is what the
                // tests compare to names such as eggnurse_pink.
                coins.merge(String.valueOf(s.get(ModComponents.COIN.get())), s.getCount(), Integer::sum);
            } else {
                // An item that is neither a card nor a coin fails the test, so a product that
                // yields a nested product must be opened with openAll instead.
                check(false, p.id() + ": unexpected item " + s);
            }
        }
        // Coins are not in the result; they go only into the map passed in.
        return cards;
    }

    /**
     * The expected contents of a product as counts keyed like {@link #open}:
     * Gym Deck cards before the '|', Base Set cards after it.
     */
    private static java.util.Map<String, Integer> counts(String spec) {
        // Keys match those built by open(), so the result can be compared to an opened product
        // with Map.equals.
        java.util.Map<String, Integer> out = new java.util.HashMap<>();
        // The regex escape is needed because split takes a pattern, and a bare '|' would match the
        // empty string.
        String[] parts = spec.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            for (String entry : parts[i].split(",")) {
                String[] kv = entry.split(":");
                // Part 0 is keyed under jp_gymdeck and every later part under jp_base1. Each entry
                // must be number:count; an empty spec or an entry without ':' throws instead of
                // giving an empty map. Example: "3:2|98:2" gives jp_gymdeck#3 -> 2 and jp_base1#98
                // -> 2.
                out.put((i == 0 ? "jp_gymdeck" : "jp_base1") + "#" + kv[0], Integer.parseInt(kv[1]));
            }
        }
        return out;
    }

    /**
     * Fetches a set and asserts what every set in these tests shares: Japanese language, no
     * boosters, no box, the expected card count and a name ending in " (JP)" on each card.
     */
    private static CardSet set(String id, int cards) {
        CardSet set = CardSets.get(id);
        check(set != null, id + " loaded");
        check("ja".equals(set.lang()) && !set.hasBoosters() && set.box() == null,
                id + ": Japanese, no boosters, no box");
        check(set.cards().size() == cards,
                id + ": " + cards + " cards, not " + set.cards().size());
        for (CardData c : set.cards()) {
            check(c.name().endsWith(" (JP)"), id + " #" + c.number() + " marked (JP)");
        }
        return set;
    }

    /** The six Gym deck lists: Gym Deck cards | Base Set energies. */
    private static final String[] GYM_INDEX = {
            "1:1,2:1,3:2,4:1,5:2,6:2,7:2,8:2,9:1,10:2,11:2,12:2,13:1,14:1,15:1,16:1,17:1,18:1,19:1,20:1,21:1,22:2,23:1,24:1,25:1|98:2,102:28",
            "16:1,25:1,26:1,27:2,28:2,29:1,30:1,31:2,32:2,33:2,34:2,35:2,36:2,37:2,38:2,39:3,40:1,41:1,42:2,43:2,44:1,45:1,46:1,47:1|99:26",
            "20:1,22:1,25:1,44:1,45:1,47:2,48:2,49:2,50:2,51:2,52:1,53:1,54:2,55:2,56:2,57:2,58:2,59:1,60:2,61:1,62:2,63:1,64:2,65:1,66:1|100:26",
            "14:1,16:1,20:1,22:1,25:1,44:2,67:2,68:2,69:2,70:1,71:2,72:2,73:2,74:1,75:2,76:1,77:2,78:2,79:1,80:2,81:1,82:1,83:1,84:1,85:1,86:1,87:1,88:1|97:20,101:5",
            "14:1,16:1,20:1,24:1,25:1,44:1,86:1,89:2,90:2,91:2,92:1,93:2,94:2,95:2,96:1,97:2,98:1,99:2,100:2,101:2,102:1,103:1,104:2,105:1,106:1,107:2|101:26",
            "16:1,20:1,22:1,23:1,25:1,108:2,109:1,110:2,111:1,112:2,113:2,114:1,115:2,116:2,117:2,118:2,119:2,120:1,121:1,122:2,123:2,124:1,125:1,126:1,127:2|98:27"};

    /** The deck release dates, prices in cents and coins. */
    private static final String[][] GYM_FACTS = {
            {"1998-04-26", "1063", "stonecoil_brown"},
            {"1998-04-26", "1063", "gemspinner_blue"},
            {"1998-07-25", "994", "zapparoo_yellow"},
            {"1998-07-25", "994", "droolbloom_green"},
            {"1999-02-26", "1200", "voilazor_purple"},
            {"1999-02-26", "1200", "pyrecanis_red"}};

    @GameTest(template = TEMPLATE)
    public static void gymDecksOpenToTheirLists(GameTestHelper helper) {
        // 127 is the card count asserted by set(); the deck lists use numbers from 1 to 127.
        CardSet set = set("jp_gymdeck", 127);
        check(set.inShops(), "the decks were sold by the shops");
        // Index i pairs product jp_gymdeck_(i+1) with row i of GYM_INDEX and of GYM_FACTS, so both
        // arrays must stay in deck order.
        for (int i = 0; i < 6; i++) {
            SealedProduct p = product("jp_gymdeck_" + (i + 1));
            LocalDate day = LocalDate.parse(GYM_FACTS[i][0]);
            check("theme_deck".equals(p.kind()) && p.from().equals(day), p.id() + " a theme deck from " + day);
            // 64 matches the first list: its Gym Deck counts sum to 34 and its two Base Set
            // entries to 2 + 28 = 30.
            check(p.cardCount() == 64 && p.coins() == 1, p.id() + ": 64 cards and a coin");
            // Three seeds per deck, such as 31, 62 and 93 for the first, must all give the same
            // list, so a theme deck's contents may not depend on the random sources.
            for (long seed = 1; seed <= 3; seed++) {
                java.util.Map<String, Integer> coins = new java.util.HashMap<>();
                java.util.Map<String, Integer> got = open(p, seed * 31 + i, coins);
                // The expected map is compared whole, so any extra card, missing card or wrong
                // count fails.
                check(got.equals(counts(GYM_INDEX[i])), p.id() + " opens to its deck list: " + got);
                check(coins.equals(java.util.Map.of(GYM_FACTS[i][2], 1)),
                        p.id() + " coin " + GYM_FACTS[i][2] + ": " + coins);
            }
            // The price is checked on the release day itself, in cents as read from GYM_FACTS.
            check(Market.productPrice(day, p) == Long.parseLong(GYM_FACTS[i][1]),
                    p.id() + " costs " + GYM_FACTS[i][1] + " cents on " + day
                            + ": " + Market.productPrice(day, p));
            // Checks both edges of the window: the day before release is out, the release day is
            // in, and 30 June 2001 is the last day in.
            check(!p.inStores(day.minusDays(1)) && p.inStores(day)
                            && p.inStores(LocalDate.of(1999, 6, 1))
                            && p.inStores(LocalDate.of(2001, 6, 30))
                            && !p.inStores(LocalDate.of(2001, 7, 1)),
                    p.id() + ": in the shops from its day until 30.06.2001");
            // Passes true as the third argument; a positive result means the product is offered,
            // whereas the seller-only tests expect a negative one for both values.
            check(ShopTrade.productPrice(helper.getLevel(), p, true) > 0, p.id() + " at the collector's counter");
        }
        // No deck, no card before the first decks.
        for (CardData c : set.cards()) {
            // 25 April 1998 is the day before the first two decks' day in GYM_FACTS, so every card
            // of the set must still be unpriced then.
            check(c.prices().at(LocalDate.of(1998, 4, 25)) <= 0,
                    "#" + c.number() + " no price before the first decks");
        }
        // Card 96 appears only in the fifth list, whose deck comes out on 26 February 1999, so it
        // must be unpriced before that day and priced from it.
        check(set.card(96).prices().at(LocalDate.of(1998, 12, 1)) <= 0
                && set.card(96).prices().at(LocalDate.of(1999, 2, 26)) > 0,
                "#96 (Yamabuki) only from 26.02.1999");
        // Reached only when no check has thrown.
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void introPackIsTwoDecks(GameTestHelper helper) {
        // 82 cards are the two bonus cards #1 and #42 plus two decks of 40, #2 to #41 and #43 to
        // #82.
        CardSet set = set("jp_intro", 82);
        check(set.card(1).rarity() == Rarity.RARE_HOLO && set.card(42).rarity() == Rarity.RARE_HOLO,
                "#1 and #42 (the two bonus cards) are the holos");
        // Set numbers run from 1 to 82, but each deck prints its own 1 to 40, so #2 prints 1 and
        // #82 prints 40.
        check("1".equals(set.card(2).printedNumber()) && "40".equals(set.card(41).printedNumber())
                        && "1".equals(set.card(43).printedNumber()) && "40".equals(set.card(82).printedNumber()),
                "circle numbers 1-40 of each deck printed");

        SealedProduct p = product("jp_intro_pack");
        LocalDate day = LocalDate.of(1999, 7, 30);
        check("starter".equals(p.kind()) && p.cardCount() == 82 && p.coins() == 1, "82 cards and a coin");
        java.util.Map<String, Integer> coins = new java.util.HashMap<>();
        // One seed is enough here because every card of the set must come out exactly once.
        java.util.Map<String, Integer> got = open(p, 7, coins);
        // Size 82 with every count 1 and every key in jp_intro means the pack holds each card of
        // the set once.
        check(got.size() == 82 && got.values().stream().allMatch(n -> n == 1)
                        && got.keySet().stream().allMatch(k -> k.startsWith("jp_intro#")),
                "each of the 82 cards once: " + got.size());
        check(coins.equals(java.util.Map.of("eggnurse_pink", 1)), "the pink coin: " + coins);
        // 1980 / 119.3305 = 16.5925 dollars, so 1659 cents.
        check(Market.productPrice(day, p) == 1659,
                "1 980 Yen / 119.3305 = 16.59 $: " + Market.productPrice(day, p));
        // The last day in is 31 December 2000.
        check(p.inStores(day) && p.inStores(LocalDate.of(2000, 12, 31)) && !p.inStores(LocalDate.of(2001, 1, 1)),
                "in the shops until the end of 2000");
        check(ShopTrade.productPrice(helper.getLevel(), p, true) > 0, "the distributor sells it");

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void premiumFileHoldsNinePromos(GameTestHelper helper) {
        CardSet set = set("jp_promo", 64);
        SealedProduct p = product("jp_promo_premium_file");
        java.util.Map<String, Integer> coins = new java.util.HashMap<>();
        // The map is compared whole with want below, promos #1 to #9 once each, so no other card
        // may appear.
        java.util.Map<String, Integer> got = open(p, 3, coins);
        java.util.Map<String, Integer> want = new java.util.HashMap<>();
        for (int n = 1; n <= 9; n++) {
            want.put("jp_promo#" + n, 1);
        }
        // coins.isEmpty() also asserts that the file yields no coin.
        check(got.equals(want) && coins.isEmpty(), "nine promos, no coin: " + got);
        // Counts holos only among #1 to #9; with #3 and #9 checked by name, the count of 3 leaves
        // exactly one more holo in that range.
        long holos = set.cards().stream().filter(c -> c.number() <= 9 && c.rarity() == Rarity.RARE_HOLO).count();
        check(holos == 3 && set.card(3).rarity() == Rarity.RARE_HOLO && set.card(9).rarity() == Rarity.RARE_HOLO,
                "#3, #6 and #9 (the last stages) are holo");
        // 9 December 1999 is the day before the file's release.
        check(set.card(1).prices().at(LocalDate.of(1999, 12, 9)) <= 0,
                "the Premium File promos only from 10.12.1999");
        LocalDate day = LocalDate.of(1999, 12, 10);
        // 600 / 102.5843 = 5.849 dollars; the expected 585 cents is that value rounded to the
        // nearest cent.
        check(Market.productPrice(day, p) == 585,
                "600 Yen / 102.5843 = 5.85 $: " + Market.productPrice(day, p));
        check(!p.inStores(day.minusDays(1)) && p.inStores(day), "from 10.12.1999");
        // Unlike the Southern Islands and vending sets, this set is in the shops and the file has
        // a positive price at a counter.
        check(set.inShops() && ShopTrade.productPrice(helper.getLevel(), p, true) > 0,
                "the distributor sells it");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void southernIslandsOnlyFromSellers(GameTestHelper helper) {
        CardSet set = set("jp_si1", 18);
        check("sellers".equals(set.distribution()) && !set.inShops(), "only sellers bring it");
        LocalDate day = LocalDate.of(1999, 7, 17);
        int boxes = 0;
        int files = 0;
        java.util.Map<String, Integer> all = new java.util.HashMap<>();
        // Each product is opened once on seed 5; boxes and files are tallied apart, and only box
        // contents go into all.
        for (SealedProduct p : set.products()) {
            java.util.Map<String, Integer> got = open(p, 5, new java.util.HashMap<>());
            if ("card_box".equals(p.kind())) {
                boxes++;
                // got.size() counts distinct cards, so a box must hold three different cards; 200
                // Yen is expected as 168 cents.
                check(got.size() == 3 && Market.productPrice(day, p) == 168,
                        p.id() + ": 3 cards, 200 Yen = 1.68 $");
                got.forEach((k, v) -> all.merge(k, v, Integer::sum));
            } else {
                files++;
                // Every product that is not a box must be a card file of nine different cards,
                // priced 503 cents on the same day.
                check("card_file".equals(p.kind()) && got.size() == 9 && Market.productPrice(day, p) == 503,
                        p.id() + ": 9 cards, 600 Yen = 5.03 $");
            }
            // Both values of the third argument must give a negative price, meaning no counter
            // offers the product.
            for (boolean unlimited : new boolean[] {false, true}) {
                check(ShopTrade.productPrice(helper.getLevel(), p, unlimited) < 0,
                        p.id() + " at no counter");
            }
            // No counter sells it, but it still has a price later on.
            check(Market.productPrice(LocalDate.of(2005, 1, 1), p) > 0, p.id() + " has a price later (sellers)");
        }
        // Six boxes of three different cards with 18 keys in all means no card appears in two
        // boxes and every card of the set is covered.
        check(boxes == 6 && files == 2, "6 boxes and 2 files: " + boxes + "/" + files);
        check(all.size() == 18, "the six boxes hold the 18 cards once: " + all.size());
        check(set.card(1).rarity() == Rarity.RARE_HOLO && set.card(2).rarity() == Rarity.RARE,
                "#1 holo, #2 not");
        // 17 July 1999 is both the products' price day and the first day card #1 is priced.
        check(set.card(1).prices().at(day) > 0 && set.card(1).prices().at(day.minusDays(1)) <= 0,
                "cards priced from the cinema start");
        helper.succeed();
    }

    /**
     * Like open(), but a nested sealed product is counted under "product:<id>" in the same
     * returned map as the cards, so callers tell them apart by that prefix.
     */
    private static java.util.Map<String, Integer> openAll(SealedProduct p, long seed,
            java.util.Map<String, Integer> coins) {
        List<ItemStack> got = SealedProductItem.contents(
                SealedProductItem.stack(p, RandomSource.create(seed)), RandomSource.create(seed + 1));
        java.util.Map<String, Integer> out = new java.util.HashMap<>();
        for (ItemStack s : got) {
            CardRef ref = CardItem.refOf(s);
            if (ref != null) {
                out.merge(ref.set() + "#" + ref.number(), s.getCount(), Integer::sum);
            } else if (s.getItem() instanceof CoinItem) {
                coins.merge(String.valueOf(s.get(ModComponents.COIN.get())), s.getCount(), Integer::sum);
            } else if (SealedProductItem.productOf(s) != null) {
                out.merge("product:" + SealedProductItem.productOf(s).id(), s.getCount(), Integer::sum);
            } else {
                check(false, p.id() + ": unexpected item " + s);
            }
        }
        return out;
    }

    @GameTest(template = TEMPLATE)
    public static void vendingSheetsOnlyFromSellers(GameTestHelper helper) {
        // 125 cards, split over the three series in the table below.
        CardSet set = set("jp_vending", 125);
        check("sellers".equals(set.distribution()) && !set.inShops(), "only sellers bring the sheets");
        // The ranges 1 to 36, 37 to 72 and 73 to 125 follow on from each other and together cover
        // all 125 cards.
        String[][] series = {
                // id, release day, price in cents, first number, last number
                {"s1", "1998-03-23", "77", "1", "36"},
                {"s2", "1998-06-17", "71", "37", "72"},
                {"s3", "1998-11-24", "83", "73", "125"}};
        for (String[] se : series) {
            LocalDate day = LocalDate.parse(se[1]);
            int first = Integer.parseInt(se[3]);
            int last = Integer.parseInt(se[4]);
            java.util.Map<String, Integer> all = new java.util.HashMap<>();
            // Each series has 18 sheets with a two-digit suffix, such as jp_vending_s1_01 to
            // jp_vending_s1_18.
            for (int b = 1; b <= 18; b++) {
                SealedProduct p = product(String.format("jp_vending_%s_%02d", se[0], b));
                check("card_sheet".equals(p.kind()) && p.from().equals(day),
                        p.id() + ": a sheet from " + day);
                // Seeds 12 to 29, one per sheet; each series uses the same seeds.
                java.util.Map<String, Integer> got = open(p, 11 + b, new java.util.HashMap<>());
                // Series 3 sheets hold four cards and the others three; the sum counts copies, not
                // distinct cards.
                int want = "s3".equals(se[0]) ? 4 : 3;
                check(got.values().stream().mapToInt(Integer::intValue).sum() == want,
                        p.id() + ": " + want + " cards " + got);
                // With 18 sheets, series 1 and 2 each have 54 card slots for 36 cards and series 3
                // has 72 slots for 53 cards, so on these seeds the sheets must reach every number
                // checked below.
                got.forEach((k, v) -> all.merge(k, v, Integer::sum));
                // Each sheet is priced on its series' day, in cents from the table.
                check(Market.productPrice(day, p) == Long.parseLong(se[2]),
                        p.id() + ": 100 Yen = " + se[2] + " cents: " + Market.productPrice(day, p));
                for (boolean unlimited : new boolean[] {false, true}) {
                    check(ShopTrade.productPrice(helper.getLevel(), p, unlimited) < 0,
                            p.id() + " at no counter");
                }
            }
            // Every card of the series must show up on some sheet and be priced from the series'
            // day but not the day before.
            for (int n = first; n <= last; n++) {
                check(all.containsKey("jp_vending#" + n), se[0] + ": card #" + n + " on a sheet");
                check(set.card(n).prices().at(day.minusDays(1)) <= 0
                        && set.card(n).prices().at(day) > 0,
                        "#" + n + " priced from " + day);
            }
            // Only cards of their own series.
            for (String k : all.keySet()) {
                // The number is read after the '#', so "jp_vending#41" gives 41, which must lie in
                // the series' own range.
                int n = Integer.parseInt(k.substring(k.indexOf('#') + 1));
                check(n >= first && n <= last, se[0] + ": only its own cards, not " + k);
            }
        }
        // Vending #70 and Gym Deck #105 both exist as separate prints.
        check(set.card(70).rarity() == Rarity.UNCOMMON
                        && CardSets.get("jp_gymdeck").card(105) != null,
                "vending #70 and Gym Deck #105 are two prints of one card");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void quickStarterGiftSet(GameTestHelper helper) {
        // set() asserts 58 cards; the next line asserts five of them are holo.
        CardSet set = set("jp_qsgs", 58);
        check(set.inShops(), "the gift set was sold by the shops");
        check(set.cards().stream().filter(c -> c.rarity() == Rarity.RARE_HOLO).count() == 5, "five holos");
        SealedProduct p = product("jp_qsgs_gift_set");
        LocalDate day = LocalDate.of(1998, 12, 4);
        // Seeds 17, 34, 51 and 68; each opening must meet all the checks below.
        for (long seed = 1; seed <= 4; seed++) {
            java.util.Map<String, Integer> coins = new java.util.HashMap<>();
            // openAll is needed because the gift set yields a nested vending sheet, which open()
            // would reject.
            java.util.Map<String, Integer> got = openAll(p, seed * 17, coins);
            // Two decks of 60 cards from the gift set and the Base Set
            int deck = got.entrySet().stream()
                    .filter(e -> e.getKey().startsWith("jp_qsgs#")
                            || e.getKey().startsWith("jp_base1#"))
                    .mapToInt(java.util.Map.Entry::getValue).sum();
            // The sum covers only gift-set and Base Set cards, so the promos and the sheet are not
            // part of the 120.
            check(deck == 120, "two decks of 60: " + deck);
            // 8 of each basic energy: Grass #97, Water #99, Psychic #101
            check(got.getOrDefault("jp_base1#97", 0) == 8
                            && got.getOrDefault("jp_base1#99", 0) == 8
                            && got.getOrDefault("jp_base1#101", 0) == 8,
                    "8 Grass, 8 Water, 8 Psychic Energy");
            // the guidebook promos #12/#13
            check(got.getOrDefault("jp_promo#12", 0) == 1 && got.getOrDefault("jp_promo#13", 0) == 1,
                    "the two guidebook promos #12/#13");
            // exactly one Series 1 sheet and no other product
            long sheets = got.keySet().stream().filter(k -> k.startsWith("product:jp_vending_s1_")).count();
            long products = got.keySet().stream().filter(k -> k.startsWith("product:")).count();
            // Both counts being 1 means the only nested product is a single series 1 sheet.
            check(sheets == 1 && products == 1, "one Series 1 sheet: " + got.keySet());
            // Map.of with two entries requires exactly these two coins, one of each.
            check(coins.equals(java.util.Map.of("eggnurse_pink", 1, "eggnurse_green", 1)),
                    "a pink and a green coin: " + coins);
            // the holo trainer in both decks
            check(got.getOrDefault("jp_qsgs#29", 0) == 2, "the holo trainer #29 in each deck");
        }
        // Checks the product data directly as well as the coins that came out.
        check(p.coins() == 2 && p.coinDesigns().size() == 2, "two coin designs");
        // 3900 / 117.0709 = 33.313 dollars, so 3331 cents.
        check(Market.productPrice(day, p) == 3331,
                "3 900 Yen / 117.0709 = 33.31 $: " + Market.productPrice(day, p));
        // In from 4 December 1998 through 31 December 1999.
        check(!p.inStores(day.minusDays(1)) && p.inStores(day) && p.inStores(LocalDate.of(1999, 12, 31))
                        && !p.inStores(LocalDate.of(2000, 1, 1)),
                "in the shops until the end of 1999");
        check(ShopTrade.productPrice(helper.getLevel(), p, true) > 0, "the distributor sells it");
        // The guidebook promos are priced from their guidebooks' days
        CardSet promo = CardSets.get("jp_promo");
        // Promo #12 is unpriced on 12 November 1998 and priced from 13 November.
        check(promo.card(12).prices().at(LocalDate.of(1998, 11, 12)) <= 0
                        && promo.card(12).prices().at(LocalDate.of(1998, 11, 13)) > 0,
                "promo #12 from the guidebook's day");
        // Only checks that #10 is priced on 30 November 1996; no start day is tested for it.
        check(promo.card(10).prices().at(LocalDate.of(1996, 11, 30)) > 0,
                "the 1996 guidebook promo #10 has a price");
        // and belong to the sets whose products brought them
        check("jp_qsgs".equals(promo.card(12).belongsTo())
                        && "jp_base1".equals(promo.card(10).belongsTo()),
                "the promos belong to the sets whose products brought them");
        helper.succeed();
    }
}
