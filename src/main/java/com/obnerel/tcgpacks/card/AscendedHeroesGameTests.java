/*
 * Game tests that load the set through CardSets and check its card list, rarity counts, reverse
 * and ball patterns, pack slot rates, overlay textures, binder sleeves and sealed products. Each
 * test method reads the shared registry state through CardSets, calls check for every expectation
 * and calls helper.succeed only when nothing has thrown. The pack tests open many packs from a
 * seeded RandomSource and count what each slot yields, so the observed rates and coverage come out
 * the same on every run. The constants hold the set id, the test template and the allowed ball and
 * energy pattern names.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.io.IOException;
import java.io.InputStream;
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

/*
 * Game tests for the me2pt5 set: the set file with its energy and ball
 * reverses, the appended Mega rarities, the pack rates, the per-card
 * overlays, the binder sleeves and the sealed products.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class AscendedHeroesGameTests {
    /**
     * Structure template shared by every test in this class; the holder annotation turns off
     * prefixing, so the name is used as written.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Set id passed to CardSets, BinderLayout and overlay lookups, and used to match promo
     * ownership.
     */
    private static final String SET = "me2pt5";

    /**
     * The six ball pattern names a creature card's ORB_REVERSE pattern must resolve to.
     */
    private static final Set<String> BALLS =
            Set.of("catch", "heart", "friend", "swift", "dusk", "villain");
    /**
     * The ten energy type names a creature card's REVERSE pattern must resolve to.
     */
    private static final Set<String> TYPES =
            Set.of("grass", "fire", "water", "lightning", "psychic", "fighting",
                    "darkness", "metal", "dragon", "colorless");

    /**
     * Not instantiable; the game-test framework finds the static annotated methods through the
     * holder annotation.
     */
    private AscendedHeroesGameTests() {
    }

    /**
     * Turns a false condition into a GameTestAssertException, which fails the running test with
     * the message, so later checks and helper.succeed are skipped.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Walks all 295 cards once, counting rarities and reverse prints while checking each card's
     * variants and per-card patterns, then spot-checks a few card numbers, pre-release prices and
     * the set's place in the registry.
     */
    @GameTest(template = TEMPLATE)
    public static void setFileHasBothReverses(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // The set must be registered under the id; every later call on set depends on this.
        check(set != null, "set loaded");
        check(set.modern(), "modern");
        // The release date must match exactly; the pre-release price checks further down use the
        // day before it.
        check(set.release().equals(LocalDate.of(2026, 1, 30)),
                "released 30.01.2026: " + set.release());
        // The card count is also the sum of all rarity counts checked below.
        check(set.cards().size() == 295, "295 cards: " + set.cards().size());
        // A null box marks a set sold without a booster box.
        check(set.box() == null, "no booster box (special set)");
        check(set.motifs() == 1, "one wrapper: " + set.motifs());

        // EnumMap keyed by rarity; merge with Integer::sum starts each count at 1 on first sight.
        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        int reverse = 0, orb = 0;
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            // Every card needs at least one price entry, whatever its rarity.
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            // Only Common, Uncommon and Rare Holo cards count as low; everything above them has no
            // reverse print at all.
            boolean low = Set.of(Rarity.COMMON, Rarity.UNCOMMON, Rarity.RARE_HOLO)
                    .contains(c.rarity());
            boolean critter = "Critter".equals(c.category());
            // Equality in both directions: a low card without REVERSE fails, and so does a higher
            // card that has it.
            check(c.has(Variant.REVERSE) == low,
                    "#" + c.number() + " Reverse exactly for C/U/R");
            // Ball reverse only for creatures among C/U/R.
            check(c.has(Variant.ORB_REVERSE) == (low && critter),
                    "#" + c.number() + " ball reverse only for creatures among C/U/R");
            // No Master Orb reverses in this set.
            check(!c.has(Variant.MASTER_ORB_REVERSE),
                    "#" + c.number() + " no Master Orb in this set");
            // The patterns resolve per card number.
            String ball = set.pattern(c.number(), Variant.ORB_REVERSE);
            // Both lookups go by card number and return null when the card has no per-card
            // pattern.
            String type = set.pattern(c.number(), Variant.REVERSE);
            // Only low creatures carry per-card patterns, one ball and one energy type each.
            if (low && critter) {
                check(BALLS.contains(ball),
                        "#" + c.number() + " has its ball: " + ball);
                check(TYPES.contains(type),
                        "#" + c.number() + " energy reverse of its type: " + type);
            } else {
                // Trainers and all higher rarities must resolve neither pattern, so they fall back
                // to the set-wide overlay.
                check(ball == null && type == null,
                        "#" + c.number() + " no per-card pattern");
            }
            // Counting inside the loop gives totals to compare against the rarity counts: 84 + 69
            // + 25 = 178 low cards.
            reverse += c.has(Variant.REVERSE) ? 1 : 0;
            orb += c.has(Variant.ORB_REVERSE) ? 1 : 0;
        }
        // Rarities with no cards are left out, because the counts map only holds keys that were
        // seen.
        Map<Rarity, Integer> want = new EnumMap<>(Rarity.class);
        want.put(Rarity.COMMON, 84);
        want.put(Rarity.UNCOMMON, 69);
        want.put(Rarity.RARE_HOLO, 25);
        want.put(Rarity.DOUBLE_RARE, 39);
        want.put(Rarity.ULTRA_RARE, 14);
        want.put(Rarity.ILLUSTRATION_RARE, 33);
        want.put(Rarity.SPECIAL_ILLUSTRATION_RARE, 22);
        want.put(Rarity.MEGA_ATTACK_RARE, 7);
        want.put(Rarity.MEGA_HYPER_RARE, 2);
        // Map equality is exact, so a missing rarity, an extra rarity or a wrong count all fail;
        // the values add up to 295.
        check(count.equals(want), "rarities " + count);
        // Reverse for all Common/Uncommon/Rare (178 cards), ball reverse for
        // the creatures among them (140).
        check(reverse == 178 && orb == 140,
                "178 reverse / 140 ball prints: " + reverse + "/" + orb);

        // #1 wears the plain catch orb and the Grass energy reverse.
        check("catch".equals(set.pattern(1, Variant.ORB_REVERSE))
                        && "grass".equals(set.pattern(1, Variant.REVERSE)),
                "#1 (a trainer's creature): the plain catch orb, Grass energy");
        // Card 11 checks a ball pattern other than the plain one.
        check("heart".equals(set.pattern(11, Variant.ORB_REVERSE)),
                "#11: the heart orb");
        // A villain team's creature wears its villain pattern.
        check("villain".equals(set.pattern(97, Variant.ORB_REVERSE)),
                "#97 (a villain team creature): the villain pattern");

        // No prices before the release date.
        check(set.card(1).prices().at(LocalDate.of(2026, 1, 29)) < 0,
                "no price before release");
        // The ball print has its own price series, which must also be empty before release.
        check(set.card(1).prices(Variant.ORB_REVERSE).at(LocalDate.of(2026, 1, 29)) < 0,
                "no ball price before release");

        // mep and me2pt5 are appended as sets 61 and 62.
        check(CardSets.index("mep") == 61 && CardSets.index("me2pt5") == 62,
                "mep and me2pt5 appended as sets 61/62: "
                        + CardSets.index("mep") + "/" + CardSets.index("me2pt5"));
        // Reached only when every check above has passed.
        helper.succeed();
    }

    /**
     * Pins the new Mega rarity constants to fixed positions in the Rarity enum, checks their
     * set-file ids, foil flag and hit tier, and orders their reveal rank.
     */
    @GameTest(template = TEMPLATE)
    public static void megaRaritiesAreAppended(GameTestHelper helper) {
        // The Mega tiers are appended after Radiant Rare.
        int radiant = Rarity.RARE_RADIANT.ordinal();
        // Ordinals are compared, so inserting a constant anywhere before these would shift them
        // and fail here.
        check(Rarity.MEGA_ATTACK_RARE.ordinal() == radiant + 1
                        && Rarity.MEGA_HYPER_RARE.ordinal() == radiant + 2,
                "appended: " + Rarity.MEGA_ATTACK_RARE.ordinal()
                        + "/" + Rarity.MEGA_HYPER_RARE.ordinal());
        // Later tiers follow them.
        check(Rarity.ZAPPIKU_RARE.ordinal() == radiant + 3,
                "the anniversary set (me55) rarities follow them (2026-10-01)");
        // Rarity.of maps the lowercase ids used in set files to the enum constants.
        check(Rarity.of("mega_attack_rare") == Rarity.MEGA_ATTACK_RARE
                && Rarity.of("mega_hyper_rare") == Rarity.MEGA_HYPER_RARE,
                "ids in set files");
        // Both Mega tiers are checked alike, with UNLIMITED as the print variant.
        for (Rarity r : new Rarity[]{Rarity.MEGA_ATTACK_RARE, Rarity.MEGA_HYPER_RARE}) {
            check(r.foil(), r + " is foil");
            check(HitTier.byRarity(r, Variant.UNLIMITED) == HitTier.HUGE,
                    r + " is a huge hit");
        }
        // Revealed after the Double Rares, the gold tier last.
        check(Rarity.MEGA_HYPER_RARE.rank() > Rarity.MEGA_ATTACK_RARE.rank()
                        && Rarity.MEGA_ATTACK_RARE.rank() > Rarity.DOUBLE_RARE.rank(),
                "revealed after the Double Rares, the gold last");
        // Only reached when all the enum checks above hold.
        helper.succeed();
    }

    /**
     * Opening 20000 packs in one call is heavy, so the test gets more ticks than the annotation
     * default.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheTcgplayerRates(GameTestHelper helper) {
        // A pack: 4 Commons, 3 Uncommons, two reverse slots and the Rare slot;
        // the observed rates are checked against the expected ones.
        CardSet set = CardSets.get(SET);
        // The sample size used in every rate tolerance below.
        final int packs = 20000;
        // Pack size is taken from the slot counts, so each slot index checked below depends on the
        // set's slot order.
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 10, "10 cards a pack: " + size);
        // Hit rarities from the second reverse slot, kept apart from the Rare slot counts.
        Map<Rarity, Integer> slot2 = new EnumMap<>(Rarity.class);
        Map<Rarity, Integer> rare = new EnumMap<>(Rarity.class);
        // Ball reverses are counted per reverse slot because the two slots have different expected
        // ball rates.
        int ball1 = 0, ball2 = 0, trainerReverse = 0;
        // A fixed seed makes the pulls, and so every count, the same on every run.
        RandomSource random = RandomSource.create(2026);
        for (int n = 0; n < packs; n++) {
            // Each pack gets its own RandomSource seeded from the master, so a pack's content
            // depends only on its position in the sequence.
            List<CardSet.Pull> pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                Rarity r = p.card().rarity();
                Variant v = p.variant();
                // Index 0-3 are Commons, 4-6 Uncommons, 7-8 the two reverse slots and 9 the Rare
                // slot, ten cards in all.
                if (i < 4) {
                    check(r == Rarity.COMMON && v == null,
                            "card " + (i + 1) + " Common: " + r);
                } else if (i < 7) {
                    check(r == Rarity.UNCOMMON && v == null,
                            "card " + (i + 1) + " Uncommon: " + r);
                } else if (i < 9) {
                    // Both reverse slots may give a ball reverse; only the
                    // second one gives hits.
                    if (v == Variant.ORB_REVERSE) {
                        // A ball reverse must be a creature card that offers the ORB_REVERSE
                        // print.
                        check(p.card().has(Variant.ORB_REVERSE) && "Critter".equals(p.card().category()),
                                "ball reverse only of creatures: #" + p.card().number());
                        // Index 7 is the first reverse slot, index 8 the second.
                        if (i == 7) ball1++; else ball2++;
                    } else if (v == Variant.REVERSE) {
                        check(p.card().has(Variant.REVERSE),
                                "Reverse only of reverse cards");
                        // Plain reverses of non-creature cards are counted so the check below
                        // proves trainers still come up in these slots.
                        trainerReverse += "Critter".equals(p.card().category()) ? 0 : 1;
                    } else {
                        // Any pull here that is neither reverse nor ball reverse is a hit, and
                        // only the second reverse slot may give one.
                        check(i == 8, "the first reverse slot has no hits: " + r);
                        slot2.merge(r, 1, Integer::sum);
                    }
                } else {
                    check(v == null, "Rare slot not Reverse");
                    rare.merge(r, 1, Integer::sum);
                }
            }
        }
        // An exact key set: each of the three hit rarities must show up at least once in 20000
        // packs, and no other rarity may appear as a hit.
        check(slot2.keySet().equals(Set.of(
                        Rarity.ILLUSTRATION_RARE, Rarity.SPECIAL_ILLUSTRATION_RARE,
                        Rarity.MEGA_HYPER_RARE)),
                "second reverse slot hits " + slot2);
        // At least one plain reverse of a non-creature must turn up.
        check(trainerReverse > 0, "trainers come as plain reverses");
        // Each expected value p is a per-pack probability and the count is divided by the same
        // 20000 packs.
        rate("ball reverse slot 1", ball1, packs, 0.4403);
        rate("ball reverse slot 2", ball2, packs, 0.3836);
        rate(Rarity.ILLUSTRATION_RARE.name(), slot2.getOrDefault(Rarity.ILLUSTRATION_RARE, 0), packs, 0.1125);
        rate(Rarity.SPECIAL_ILLUSTRATION_RARE.name(),
                slot2.getOrDefault(Rarity.SPECIAL_ILLUSTRATION_RARE, 0), packs, 0.0144);
        // For p = 0.0019 the tolerance is 4.5 × sqrt(0.0019 × 0.9981 / 20000) + 0.002 ≈ 0.0034, so
        // any count from 0 up to about 105 passes, against an expected 38.
        rate(Rarity.MEGA_HYPER_RARE.name(), slot2.getOrDefault(Rarity.MEGA_HYPER_RARE, 0), packs, 0.0019);
        // The four Rare slot rates sum to 1.0, so every Rare slot pull falls in one of these
        // rarities.
        rate(Rarity.RARE_HOLO.name(), rare.getOrDefault(Rarity.RARE_HOLO, 0), packs, 0.7135);
        rate(Rarity.DOUBLE_RARE.name(), rare.getOrDefault(Rarity.DOUBLE_RARE, 0), packs, 0.2037);
        rate(Rarity.ULTRA_RARE.name(), rare.getOrDefault(Rarity.ULTRA_RARE, 0), packs, 0.0481);
        rate(Rarity.MEGA_ATTACK_RARE.name(), rare.getOrDefault(Rarity.MEGA_ATTACK_RARE, 0), packs, 0.0347);
        // Reached after all ten rates fall within their tolerances.
        helper.succeed();
    }

    // The observed rate must lie within 4.5 standard deviations of p, plus a
    // small fixed margin.
    private static void rate(String what, int seen, int packs, double p) {
        // The rate observed across all packs, as a fraction of the pack count.
        double got = (double) seen / packs;
        // Binomial standard error times 4.5 plus 0.002; for p = 0.4403 and 20000 packs this is 4.5
        // × 0.00351 + 0.002 ≈ 0.0178, so rates from about 0.4225 to 0.4581 pass.
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
        check(Math.abs(got - p) <= tolerance,
                what + ": " + got + " instead of " + p);
    }

    /**
     * A coverage test rather than a rate test; its loop can run up to 80000 packs, hence the
     * larger tick limit.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void everyCardAndBallAppears(GameTestHelper helper) {
        // Across enough packs every card and every one of the 140 ball
        // reverses comes up.
        CardSet set = CardSets.get(SET);
        // Card numbers seen in any variant; the check requires all 295.
        Set<Integer> seen = new HashSet<>();
        Set<Integer> balls = new HashSet<>();
        // A fixed seed keeps the number of packs needed the same on every run.
        RandomSource random = RandomSource.create(295);
        // Stops early once both sets are full; the 80000 pack cap keeps a missing card from
        // looping forever.
        for (int n = 0; n < 80000 && (seen.size() < 295 || balls.size() < 140); n++) {
            for (CardSet.Pull p : set.openPack(RandomSource.create(random.nextLong()))) {
                seen.add(p.card().number());
                if (p.variant() == Variant.ORB_REVERSE) {
                    balls.add(p.card().number());
                }
            }
        }
        // Passing needs every card, including the 2 Mega Hyper Rares, to have turned up within the
        // cap.
        check(seen.size() == 295, "all 295 cards pulled: " + seen.size());
        check(balls.size() == 140, "all 140 ball reverses pulled: " + balls.size());
        helper.succeed();
    }

    /**
     * Checks how overlay names resolve per card for this set and per category for an older one,
     * that every overlay name in use ships as a texture, and that the two reverse prints have
     * separate prices.
     */
    @GameTest(template = TEMPLATE)
    public static void overlaysPerCard(GameTestHelper helper) {
        // Each ball reverse wears its own ball pattern, each energy reverse
        // its type's energy; the overlay names resolve per card.
        CardSet set = CardSets.get(SET);
        // Overlay names join the set id, the variant and the resolved pattern.
        check(set.card(11).overlayName(Variant.ORB_REVERSE).equals(
                "me2pt5_orb_reverse_heart"), "#11 heart orb overlay");
        check(set.card(1).overlayName(Variant.ORB_REVERSE).equals(
                "me2pt5_orb_reverse_catch"), "#1 catch orb overlay");
        check(set.card(1).overlayName(Variant.REVERSE).equals(
                "me2pt5_reverse_grass"), "#1 Grass energy overlay");
        // A trainer keeps the set's reverse pattern.
        CardData trainer = set.card(183);
        // Card 183 must be a non-creature with a reverse print for the trainer check below to mean
        // anything.
        check(!"Critter".equals(trainer.category()) && trainer.has(Variant.REVERSE),
                "#183 is a reverse trainer");
        // For a trainer, the card-level name must equal the variant's set-and-category name, since
        // it has no per-card pattern.
        check(trainer.overlayName(Variant.REVERSE).equals(
                Variant.REVERSE.overlayName(SET, trainer.category())),
                "a trainer keeps the set's reverse pattern");
        // A set without per-card patterns resolves per category.
        CardData old = CardSets.get("sv8pt5").card(59);
        // The old set has no per-card patterns, so the card-level name must match the
        // category-based one.
        check(old.overlayName(Variant.ORB_REVERSE).equals(
                Variant.ORB_REVERSE.overlayName("sv8pt5", old.category())),
                "sv8pt5 keeps one pattern per category");
        // 6 ball patterns, 10 energy types, the trainer and energy patterns;
        // each of them ships as a texture.
        Set<String> names = new HashSet<>();
        // Collects distinct overlay names over every variant of every card that uses an overlay.
        for (CardData c : set.cards()) {
            for (Variant v : c.variants()) {
                if (v.overlay()) {
                    names.add(c.overlayName(v));
                }
            }
        }
        // 6 balls plus 10 energy types plus the trainer and energy patterns gives 18; an
        // unexpected name or a missing pattern changes the count.
        check(names.size() == 18, "6 balls, 10 energy types, "
                + "trainer and energy patterns: " + names);
        for (String n : names) {
            String path = "/assets/tcgpacks/textures/card/overlay/" + n + ".png";
            // getResourceAsStream gives null for a missing file; try-with-resources skips closing
            // a null resource and closes an open stream.
            try (InputStream in = TCGPacks.class.getResourceAsStream(path)) {
                check(in != null, "asset " + path);
            } catch (IOException e) {
                // A read failure while closing also fails the test, naming the path.
                throw new GameTestAssertException(path + ": " + e);
            }
        }

        // Each print has its own price.
        LocalDate today = LocalDate.of(2026, 9, 1);
        // Card 1 is a low creature, so it has both the energy and the ball reverse print.
        CardData c = set.card(1);
        // Both prices must be positive at a date after release, each read from its own print's
        // series.
        check(c.prices(Variant.REVERSE).at(today) > 0
                && c.prices(Variant.ORB_REVERSE).at(today) > 0,
                "energy and ball reverse have their own prices");
        // A ball reverse counts as a nice pull even on a Common.
        check(HitTier.byRarity(Rarity.COMMON, Variant.ORB_REVERSE) == HitTier.NICE,
                "a ball reverse is a nice pull");
        // Reached once every overlay and price check has passed.
        helper.succeed();
    }

    /**
     * Checks the sleeve count for the set in Master and Grandmaster modes and that the ball
     * reverse gets a sleeve only on a creature.
     */
    @GameTest(template = TEMPLATE)
    public static void binderHoldsEveryPrint(GameTestHelper helper) {
        // Master Set: 295 sleeves, the ball reverses get theirs — but no
        // sleeve for a ball reverse on a trainer.
        check(BinderLayout.of(BinderMode.MASTER, SET).size() >= 295, "Master: 295 sleeves");
        // 613 = 295 cards + 178 reverses + 140 ball reverses.
        int grand = BinderLayout.setSize(BinderMode.GRANDMASTER, SET);
        check(grand == 613,
                "Grandmaster: 613 sleeves, was " + grand);
        // slotOf returns a non-negative index for a sleeved print and a negative value when none
        // exists.
        List<BinderLayout.Place> places = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        check(BinderLayout.slotOf(places, new CardRef(SET, 1, Variant.ORB_REVERSE.id())) >= 0,
                "a sleeve for the ball reverse");
        // Card 183 is a trainer, so the Grandmaster layout has no place for its ball reverse.
        check(BinderLayout.slotOf(places, new CardRef(SET, 183, Variant.ORB_REVERSE.id())) < 0,
                "no ball reverse trainer");
        // Reached after the sleeve counts and both lookups pass.
        helper.succeed();
    }

    /**
     * Checks the set's sealed products: booster and promo counts, start dates, shelf prices in
     * cents, where they are sold and which cards they bring.
     */
    @GameTest(template = TEMPLATE)
    public static void products(GameTestHelper helper) {
        // CardSets.product returns null for an unknown id, which the first check catches.
        SealedProduct etb = CardSets.product("me2pt5_etb");
        check(etb != null && etb.boosterCount() == 9 && etb.cardCount() == 1, "ETB: 9 boosters + promo");
        // Prices are whole cents, so 4999 is 49.99 $; the price at its start date must be at least
        // that.
        check(etb.from().equals(LocalDate.of(2026, 2, 20))
                        && etb.prices().at(etb.from()) >= 4999 && etb.inShops(),
                "ETB 49.99 $ from 20.02.2026 at the distributor");
        // The promo in the box is a card of the mep set, not of this one.
        check(etb.cards().get(0).set().equals("mep")
                        && etb.cards().get(0).number() == 31,
                "ETB promo MEP 031");
        SealedProduct pc = CardSets.product("me2pt5_etb_critter_center");
        check(pc != null && pc.boosterCount() == 11 && pc.cardCount() == 2, "PC ETB: 11 boosters + 2 promos");
        // Only sellers have it; no distributor sells it.
        check(pc.sellersOnly() && !pc.inShops(), "the Critter-Center box is never at a distributor");
        // A negative price from ShopTrade means no counter offers the product on its start date.
        check(ShopTrade.productPrice(pc.from(), pc, false) < 0, "no counter sells it");
        SealedProduct bundle = CardSets.product("me2pt5_booster_bundle");
        check(bundle != null && bundle.boosterCount() == 6
                        && bundle.from().equals(LocalDate.of(2026, 4, 24))
                        && bundle.msrp() == 2694,
                "Booster Bundle 6 at 26.94 $ from 24.04.2026");
        // The Tech Sticker Collection brings a set card, not a promo.
        SealedProduct sticker = CardSets.product("me2pt5_tech_sticker_charzkit");
        check(sticker != null && sticker.boosterCount() == 3
                        && sticker.from().equals(LocalDate.of(2026, 1, 30))
                        && sticker.msrp() == 1599, "Tech Sticker 3 boosters at 15.99 $ from release");
        check(sticker.cards().size() == 1
                        && sticker.cards().get(0).set().equals(SET)
                        && sticker.cards().get(0).number() == 20,
                "the Tech Sticker brings card #20 of the set");
        // belongsTo returns null for a card of the set, which marks it as no promo.
        check(CardSets.get(SET).belongsTo(20) == null, "a card of the set is no promo");
        // Pin collection (5 boosters + 3 promos), Mini Tins (2 boosters at
        // 9.99 $), Premium Posters (10 boosters) and Mega ex boxes at 21.99 $.
        SealedProduct pin = CardSets.product("me2pt5_first_partners_pin_collection");
        // Three promo cards and 24.99 $.
        check(pin != null && pin.boosterCount() == 5 && pin.cardCount() == 3
                        && pin.msrp() == 2499, "pin collection 5 + 3 cards");
        // Products are sorted by id prefix; products matching no prefix get only the shared checks
        // at the end of the loop.
        int tins = 0, posters = 0, megaBoxes = 0;
        for (SealedProduct p : CardSets.get(SET).products()) {
            if (p.id().startsWith("me2pt5_mini_tin_")) {
                tins++;
                check(p.boosterCount() == 2 && p.msrp() == 999, p.id() + ": 2 boosters at 9.99 $");
            } else if (p.id().startsWith("me2pt5_premium_poster_")) {
                posters++;
                check(p.boosterCount() == 10 && p.cardCount() == 1 && p.msrp() == 4999,
                        p.id() + ": 10 boosters + promo");
            } else if (p.id().startsWith("me2pt5_mega_ex_box_")) {
                megaBoxes++;
                check(p.boosterCount() == 4 && p.cardCount() == 1 && p.msrp() == 2199
                                && p.from().equals(LocalDate.of(2026, 4, 24)),
                        p.id() + ": 4 boosters + promo");
            }
            // No displays or cases, and the start price is never below the
            // shelf price.
            check(p.boxCount() == 0, p.id() + ": no displays (and no case)");
            // The product's price on its start date must not be below its shelf price.
            check(p.prices().at(p.from()) >= p.msrp(), p.id() + ": never below its price on the shelf at the start");
        }
        // The prefix counts guard against products renamed or missing from the set file.
        check(tins == 5 && posters == 2 && megaBoxes == 3,
                "5 Mini Tins, 2 posters, 3 Mega ex boxes: " + tins + "/" + posters + "/" + megaBoxes);
        // The 18 include products matching none of the three prefixes.
        check(CardSets.get(SET).products().size() == 18,
                "18 products: " + CardSets.get(SET).products().size());
        // The mep promos 31-36 belong to me2pt5, and every mep card has a price.
        CardSet mep = CardSets.get("mep");
        // At least six cards, since the promos counted here are 31 to 36.
        check(mep != null && mep.cards().size() >= 6,
                "mep: the six promos 31-36 (and more from later sets)");
        for (CardData c : mep.cards()) {
            // Numbers outside 31-36 pass the first clause at once; inside that range the card must
            // name this set as its owner.
            check(c.number() > 36 || c.number() < 31 || SET.equals(c.belongsTo()),
                    "MEP " + c.number() + " belongs to me2pt5");
            check(!c.prices().isEmpty(), "MEP " + c.number() + " has a price");
        }
        // Reached after every product and promo check has passed.
        helper.succeed();
    }
}
