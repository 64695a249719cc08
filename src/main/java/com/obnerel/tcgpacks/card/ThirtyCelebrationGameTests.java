/*
 * Game tests for the celebration set me55. They check the set file: card count, rarity totals,
 * numbering, a single print, prices and index. They check that the four new rarities are placed in
 * the Rarity enum with foil flags, hit tiers and reveal ranks. Pack opening is tested
 * statistically against fixed per-slot rates, and a coverage test requires all 191 cards to show
 * up. The binder sizes and the set's ten sealed products are checked as well. Each random test
 * derives its pack seeds from one fixed master seed, so every run repeats exactly.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The celebration set me55: 191 cards in a single print, without a booster box and with one
 * wrapper. A pack holds 5 cards, no reverse; the slots drive the rates.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ThirtyCelebrationGameTests {

    /**
     * Structure template shared by every test here; the tests use it only as a place to run.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Set id used for every lookup, and also as the expected set of the two-pack promo and of the
     * MEP cards' owner.
     */
    private static final String SET = "me55";

    private ThirtyCelebrationGameTests() {
    }

    /**
     * Fails the running test with the message; a passing check does nothing.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new GameTestAssertException(message);
    }

    @GameTest(template = TEMPLATE)
    public static void setFile(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set != null, "set loaded");
        check(set.modern(), "modern");
        check(set.release().equals(LocalDate.of(2026, 9, 16)), "released 16.09.2026: " + set.release());
        check(set.cards().size() == 191, "191 cards: " + set.cards().size());

        // A special set: box() must be null, so no booster box exists for it.
        check(set.box() == null, "no booster box (special set)");
        check(set.motifs() == 1, "one wrapper: " + set.motifs());

        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            // The variant list must equal exactly [UNLIMITED], so one print per card.
            check(c.variants().equals(List.of(Variant.UNLIMITED)), "#" + c.number() + " one print only: " + c.variants());
        }
        // The expected totals add up to the card count: 68+18+12+30+18+10+2+3+30 = 191.
        Map<Rarity, Integer> want = new EnumMap<>(Rarity.class);
        want.put(Rarity.COMMON, 68);
        want.put(Rarity.RARE_HOLO, 18);
        want.put(Rarity.DOUBLE_RARE, 12);
        want.put(Rarity.ZAPPIKU_RARE, 30);
        want.put(Rarity.ILLUSTRATION_RARE, 18);
        want.put(Rarity.SPECIAL_ILLUSTRATION_RARE, 10);
        want.put(Rarity.FUTURISTIC_RARE, 2);
        want.put(Rarity.RGB_RARE, 3);
        want.put(Rarity.CLASSIC_COLLECTION, 30);
        check(count.equals(want), "rarities " + count);

        // cards #23-52 are the thirty mascot cards
        for (int n = 23; n <= 52; n++) {
            // This covers 30 numbers, #23 to #52, which matches the 30 ZAPPIKU_RARE cards in the
            // totals.
            check(set.card(n).rarity() == Rarity.ZAPPIKU_RARE, "#" + n + " is one of the thirty mascot cards");
        }
        check("R".equals(set.card(159).printedNumber())
                        && "G".equals(set.card(160).printedNumber())
                        && "B".equals(set.card(161).printedNumber()),
                "RGB cards #159-161 print R/G/B");
        // The 30 cards #162-#191 are numbered 001 to 030 on their own, not as 162 to 191.
        check("001".equals(set.card(162).printedNumber()) && "030".equals(set.card(191).printedNumber()),
                "Classic Collection #162-191 keeps its own numbers");

        // A negative price from at() stands for "no price on that day"; the first card must have
        // none the day before release.
        check(set.card(1).prices().at(LocalDate.of(2026, 9, 15)) < 0, "no price before release");
        check(CardSets.index(SET) == 63, "me55 appended as set 63: " + CardSets.index(SET));
        helper.succeed();
    }

    /** The four new rarities are appended behind Mega Hyper Rare, before Super Rare. */
    @GameTest(template = TEMPLATE)
    public static void newRaritiesAreAppended(GameTestHelper helper) {
        // The four rarities must take the ordinals right after MEGA_HYPER_RARE, in the order of
        // this array.
        int mega = Rarity.MEGA_HYPER_RARE.ordinal();
        Rarity[] add = {Rarity.ZAPPIKU_RARE, Rarity.CLASSIC_COLLECTION,
                Rarity.FUTURISTIC_RARE, Rarity.RGB_RARE};
        for (int i = 0; i < add.length; i++) {
            check(add[i].ordinal() == mega + 1 + i, add[i] + " appended at " + add[i].ordinal());
            check(add[i].foil(), add[i] + " is foil");
            // Looking up a rarity by its key must give the same rarity back, so set files can name
            // it.
            check(Rarity.of(add[i].key()) == add[i], add[i] + " id in set files");
        }
        // The length check runs first, so the array index below cannot go out of range.
        check(Rarity.values().length > mega + add.length
                && Rarity.values()[mega + 1 + add.length] == Rarity.SUPER_RARE, "only Super Rare after them");
        check(HitTier.byRarity(Rarity.ZAPPIKU_RARE, Variant.UNLIMITED) == HitTier.HOLO, "mascot card: a holo hit");
        check(HitTier.byRarity(Rarity.CLASSIC_COLLECTION, Variant.UNLIMITED) == HitTier.BIG, "Classic Collection: big");
        check(HitTier.byRarity(Rarity.FUTURISTIC_RARE, Variant.UNLIMITED) == HitTier.HUGE, "Futuristic Rare: huge");
        check(HitTier.byRarity(Rarity.RGB_RARE, Variant.UNLIMITED) == HitTier.HUGE, "RGB Rare: huge");
        // the reveal builds up: rarest last
        check(Rarity.RGB_RARE.rank() > Rarity.FUTURISTIC_RARE.rank()
                        && Rarity.FUTURISTIC_RARE.rank() > Rarity.CLASSIC_COLLECTION.rank()
                        && Rarity.CLASSIC_COLLECTION.rank() > Rarity.DOUBLE_RARE.rank(),
                "reveal order");
        helper.succeed();
    }

    /** Exactly 5 cards a pack with always one mascot card; the hit and rare places follow the TCGplayer rates. */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheTcgplayerRates(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        int packs = 20_000;
        // The pack size is the sum of all slot counts; it must come to 5.
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 5, "5 cards a pack: " + size);

        Map<Rarity, Integer> hit = new EnumMap<>(Rarity.class);
        Map<Rarity, Integer> rare = new EnumMap<>(Rarity.class);
        // Each pack gets its own RandomSource, seeded from this fixed master, so the 20,000 packs
        // repeat on every run.
        var random = RandomSource.create(1996L);
        for (int n = 0; n < packs; n++) {
            List<CardSet.Pull> pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            int mascot = 0;
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                Rarity r = p.card().rarity();
                // the pack has no reverse
                check(p.variant() == null, "no reverse in this set");
                mascot += r == Rarity.ZAPPIKU_RARE ? 1 : 0;
                // Pack positions: 0 and 1 must be Common, 2 is the hit place, 3 is the rare place,
                // and 4 must be the mascot card.
                if (i < 2) {
                    check(r == Rarity.COMMON, "card " + (i + 1) + " Common: " + r);
                } else if (i == 2) {
                    hit.merge(r, 1, Integer::sum);
                } else if (i == 3) {
                    rare.merge(r, 1, Integer::sum);
                } else {
                    // card 5 is always the mascot card
                    check(r == Rarity.ZAPPIKU_RARE, "the last card is the mascot card: " + r);
                }
            }
            // Exactly one mascot card, sitting at position 4, means the hit and rare places never
            // give ZAPPIKU_RARE.
            check(mascot == 1, "exactly one mascot card a pack: " + mascot);
        }
        // The six hit-place rates add up to 1 (0.2 + 0.1 + 0.047619 + 0.008333 + 0.002775 +
        // 0.641273), so every hit-place pull falls into one of them.
        rate(Rarity.ILLUSTRATION_RARE.name(), hit.getOrDefault(Rarity.ILLUSTRATION_RARE, 0), packs, 1. / 5);
        rate(Rarity.CLASSIC_COLLECTION.name(), hit.getOrDefault(Rarity.CLASSIC_COLLECTION, 0), packs, 1. / 10);
        rate(Rarity.SPECIAL_ILLUSTRATION_RARE.name(), hit.getOrDefault(Rarity.SPECIAL_ILLUSTRATION_RARE, 0), packs, 0.047619);
        rate(Rarity.FUTURISTIC_RARE.name(), hit.getOrDefault(Rarity.FUTURISTIC_RARE, 0), packs, 0.008333);
        rate(Rarity.RGB_RARE.name(), hit.getOrDefault(Rarity.RGB_RARE, 0), packs, 0.002775);
        rate("hit place Common", hit.getOrDefault(Rarity.COMMON, 0), packs, 0.641273);
        // The rare place rates add up to 1 (0.40 + 0.60), and the key-set check below rules out
        // any other rarity there.
        rate(Rarity.DOUBLE_RARE.name(), rare.getOrDefault(Rarity.DOUBLE_RARE, 0), packs, 0.40);
        rate(Rarity.RARE_HOLO.name(), rare.getOrDefault(Rarity.RARE_HOLO, 0), packs, 0.60);
        check(rare.keySet().equals(Set.of(Rarity.RARE_HOLO, Rarity.DOUBLE_RARE)), "rare place " + rare.keySet());
        helper.succeed();
    }

    /**
     * Checks an observed share against p within 4.5 standard errors plus a flat 0.002. Example: p
     * = 0.2 over 20,000 packs gives 4.5*sqrt(0.16/20000) + 0.002 ≈ 0.0147, so 3,706 to 4,294 hits
     * pass. The flat part keeps rare rates from needing a near-exact match. For p = 0.002775 the
     * margin is about 0.0037, larger than p itself.
     */
    private static void rate(String what, int seen, int packs, double p) {
        double got = (double) seen / packs;
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 2e-3;
        check(Math.abs(got - p) <= tolerance, what + ": " + got + " instead of " + p);
    }

    /** Every one of the 191 cards shows up within at most 80,000 packs. */
    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void everyCardAppears(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        Set<Integer> seen = new HashSet<>();
        var random = RandomSource.create(30);
        // The loop stops as soon as all 191 numbers have been seen. 80,000 packs is only the upper
        // bound.
        for (int n = 0; n < 80_000 && seen.size() < 191; n++) {
            for (CardSet.Pull p : set.openPack(RandomSource.create(random.nextLong()))) {
                seen.add(p.card().number());
            }
        }
        check(seen.size() == 191, "all 191 cards pulled: " + seen.size());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void binder(GameTestHelper helper) {
        check(BinderLayout.setSize(BinderMode.MASTER, SET) == 191, "Master: 191 sleeves");
        // one print: the Grandmaster holds no more sleeves than the Master
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, SET) == 191, "Grandmaster: 191 sleeves, one print");
        List<BinderLayout.Place> places = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        // The promo MEP 101 must sit at slot 191 or later, behind the set's own sleeves.
        check(BinderLayout.slotOf(places, new CardRef("mep", 101, Variant.UNLIMITED.id())) >= 191,
                "the ETB promo sits behind the set's cards");
        helper.succeed();
    }

    /** The set's sealed products: their contents, prices and where they are sold. */
    @GameTest(template = TEMPLATE)
    public static void products(GameTestHelper helper) {
        var release = LocalDate.of(2026, 9, 16);

        SealedProduct etb = CardSets.product("me55_etb");
        // msrp is in cents, so 4999 means 49.99 $.
        check(etb != null && etb.boosterCount() == 9 && etb.cardCount() == 1
                        && etb.msrp() == 4999, "ETB: 9 boosters + promo");
        check(etb.from().equals(release) && etb.inShops(), "ETB from release at the distributor");
        check(etb.cards().get(0).set().equals("mep") && etb.cards().get(0).number() == 101, "ETB promo MEP 101");

        SealedProduct pc = CardSets.product("me55_etb_critter_center");
        check(pc != null && pc.boosterCount() == 11 && pc.cardCount() == 2
                        && pc.msrp() == 5999, "PC ETB: 11 boosters + 2 promos");
        check(pc.sellersOnly() && !pc.inShops(), "the Critter-Center box is never at a distributor");
        // A negative price from ShopTrade means no counter offers the product.
        check(ShopTrade.productPrice(pc.from(), pc, false) < 0, "no counter sells it");

        // no booster box, but a Booster Bundle
        SealedProduct bundle = CardSets.product("me55_booster_bundle");
        check(bundle != null && bundle.boosterCount() == 6
                        && bundle.from().equals(LocalDate.of(2026, 10, 2))
                        && bundle.msrp() == 2694, "Booster Bundle 6 at 26.94 $ from 02.10.2026");

        SealedProduct poster = CardSets.product("me55_poster_collection");
        check(poster != null && poster.boosterCount() == 3 && poster.cardCount() == 3
                        && poster.msrp() == 1499, "Poster Collection 3 boosters + 3 promos");

        for (String id : new String[]{"me55_tech_sticker_tropian_tripalm", "me55_tech_sticker_auraguard"}) {
            SealedProduct p = CardSets.product(id);
            check(p != null && p.boosterCount() == 3 && p.cardCount() == 1
                    && p.msrp() == 1499, id + ": 3 boosters + promo");
        }

        for (String id : new String[]{"me55_ex_box_shurifrog", "me55_ex_box_ribbontail"}) {
            SealedProduct p = CardSets.product(id);
            check(p != null && p.boosterCount() == 4 && p.cardCount() == 1
                    && p.msrp() == 2199, id + ": 4 boosters + promo");
        }

        // two-packs: their promo card is part of the set
        for (String id : new String[]{"me55_knock_out_collection", "me55_two_pack_blister"}) {
            SealedProduct p = CardSets.product(id);
            check(p != null && p.boosterCount() == 2 && p.msrp() == 999,
                    id + ": 2 boosters at 9.99 $");
            check(p.cards().size() == 1 && p.cards().get(0).set().equals(SET)
                            && p.cards().get(0).number() == 116,
                    id + " brings card #116 of the set");
        }
        // belongsTo on the set returns null for #116, so that card is not treated as a promo.
        check(CardSets.get(SET).belongsTo(116) == null, "a card of the set is no promo");

        // no displays, and never below the MSRP at the start
        for (SealedProduct p : CardSets.get(SET).products()) {
            // boxCount 0 means no display or case wraps these products.
            check(p.boxCount() == 0, p.id() + ": no displays (and no case)");
            // Each product's market price on its start day must be at least its msrp.
            check(p.prices().at(p.from()) >= p.msrp(),
                    p.id() + ": never below its price on the shelf at the start");
        }

        // 10 products in total
        check(CardSets.get(SET).products().size() == 10,
                "10 products: " + CardSets.get(SET).products().size());

        // MEP 94-101 belong to the set and are priced from its release
        var mep = CardSets.get("mep");
        // MEP 94 to 101, eight promos, must name me55 as their owner.
        for (int n = 94; n <= 101; n++) {
            CardData c = mep.card(n);
            check(c != null && SET.equals(c.belongsTo()), "MEP " + n + " belongs to " + SET);
            // Each must have no price the day before release (negative) and a positive price on
            // release day.
            check(!c.prices().isEmpty() && c.prices().at(release.minusDays(1)) < 0
                            && c.prices().at(release) > 0,
                    "MEP " + n + " has a price from release");
        }
        helper.succeed();
    }
}
