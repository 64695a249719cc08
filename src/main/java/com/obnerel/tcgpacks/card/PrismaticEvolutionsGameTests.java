package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.open.PackOpening;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.store.Product;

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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Prismatic Evolutions set (sv8pt5): its cards, the
 * Catch Orb and Master Orb reverse prints, pack rates, binder and products.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class PrismaticEvolutionsGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "sv8pt5";

    private PrismaticEvolutionsGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** The set file: release, size, rarities and the reverse prints. */
    @GameTest(template = TEMPLATE)
    public static void setFileHasTheOrbPrints(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set != null, "set loaded");
        check(set.modern(), "modern");
        check(set.release().equals(LocalDate.of(2025, 1, 17)),
                "released 17.01.2025: " + set.release());
        check(set.cards().size() == 180, "180 cards: " + set.cards().size());
        // a special set without a booster box, with four wrappers
        check(set.box() == null, "no booster box (special set)");
        check(set.motifs() == 4, "four wrappers: " + set.motifs());

        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        int reverse = 0;
        int orb = 0;
        int master = 0;
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            // Reverse and Catch Orb exactly on Commons, Uncommons and Rares;
            // Master Orb only on the creatures among them.
            boolean low = Set.of(Rarity.COMMON, Rarity.UNCOMMON, Rarity.RARE_HOLO)
                    .contains(c.rarity());
            check(c.has(Variant.REVERSE) == low,
                    "#" + c.number() + " Reverse exactly for C/U/R");
            check(c.has(Variant.ORB_REVERSE) == low,
                    "#" + c.number() + " Catch Orb exactly for C/U/R");
            // Master Orb needs both a low rarity and the category "Critter"; trainers of those
            // rarities get a Catch Orb only.
            check(c.has(Variant.MASTER_ORB_REVERSE)
                            == (low && "Critter".equals(c.category())),
                    "#" + c.number() + " Master Orb only for creatures among C/U/R");
            reverse += c.has(Variant.REVERSE) ? 1 : 0;
            orb += c.has(Variant.ORB_REVERSE) ? 1 : 0;
            master += c.has(Variant.MASTER_ORB_REVERSE) ? 1 : 0;
        }
        Map<Rarity, Integer> want = new EnumMap<>(Rarity.class);
        want.put(Rarity.COMMON, 46);
        want.put(Rarity.UNCOMMON, 33);
        want.put(Rarity.RARE_HOLO, 21);
        want.put(Rarity.DOUBLE_RARE, 25);
        want.put(Rarity.ULTRA_RARE, 12);
        want.put(Rarity.ACE_SPEC_RARE, 6);
        want.put(Rarity.SPECIAL_ILLUSTRATION_RARE, 32);
        want.put(Rarity.HYPER_RARE, 5);
        // 46 + 33 + 21 + 25 + 12 + 6 + 32 + 5 = 180. The first three add up to the 100 reverse and
        // Catch Orb prints.
        check(count.equals(want), "rarities " + count);
        // 67 of the 100 low cards are creatures, which leaves 33 without a Master Orb.
        check(reverse == 100 && orb == 100 && master == 67,
                "100/100/67 reverse prints: "
                        + reverse + "/" + orb + "/" + master);

        // no price before the release
        check(set.card(1).prices().at(LocalDate.of(2025, 1, 16)) < 0,
                "no price before release");
        // Variant series obey the same rule as the plain one: -1 before the first data point.
        check(set.card(59).prices(Variant.MASTER_ORB_REVERSE)
                        .at(LocalDate.of(2025, 1, 16)) < 0,
                "no Master Orb price before release");
        // the set is appended as set 60
        check(CardSets.index(SET) == 60, "sv8pt5 appended as set 60: "
                + CardSets.index(SET));
        helper.succeed();
    }

    /** The Orb prints are card-only variants appended after the existing
     *  ones; their ordinals and ids are stored in worlds. */
    @GameTest(template = TEMPLATE)
    public static void orbPrintsAreAppendedCardOnly(GameTestHelper helper) {
        // These ordinals are pinned because they are stored in worlds; a variant inserted earlier
        // would shift them.
        check(Variant.ORB_REVERSE.ordinal() == 11
                        && Variant.MASTER_ORB_REVERSE.ordinal() == 12,
                "appended after the pack errors: "
                        + Variant.ORB_REVERSE.ordinal() + "/"
                        + Variant.MASTER_ORB_REVERSE.ordinal());
        // the older ordinals must not shift
        check(Variant.UNLIMITED_ERROR.ordinal() == 10
                        && Variant.REVERSE.ordinal() == 3,
                "older ordinals unchanged");

        for (Variant v : new Variant[]{
                Variant.ORB_REVERSE, Variant.MASTER_ORB_REVERSE}) {
            check(v.cardOnly() && v.overlay() && v.shiny()
                            && v.reverseHolo() && !v.error(),
                    v + ": card-only shiny overlay");
            // the overlay lies on the regular picture
            check(v.picture() == Variant.UNLIMITED,
                    v + " lies on the regular picture");
            // A print must round-trip through its id, or a stored stack could not be read back.
            check(Variant.byId(v.id()) == v, v + " found by id");
            // card-only: no booster print of their own
            check(CardSets.get(SET).print(v) == null,
                    v + " has no boosters of its own");
        }
        // the id names land verbatim in worlds - a rename would orphan saves
        check(Variant.byId("orb_reverse") == Variant.ORB_REVERSE
                        && Variant.byId("master_orb_reverse")
                        == Variant.MASTER_ORB_REVERSE,
                "ids stored in worlds");
        helper.succeed();
    }

    /**
     * The pack layout: 4 Commons, 3 Uncommons, a first reverse slot (Reverse,
     * Catch Orb or ACE SPEC), a second reverse slot (Reverse, Master Orb,
     * Special Illustration or Hyper Rare) and the rare slot. The hit rates
     * are checked against their targets; the Orb prints only appear on the
     * cards that can hold them.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheTcgplayerRates(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // 20000 packs keep the binomial tolerance in rate() tight enough to tell the rates apart.
        int packs = 20000;
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        // 4 Commons + 3 Uncommons + 2 reverse slots + 1 rare slot = 10.
        check(size == 10, "10 cards a pack: " + size);

        Map<Rarity, Integer> slot1 = new EnumMap<>(Rarity.class);
        Map<Rarity, Integer> slot2 = new EnumMap<>(Rarity.class);
        Map<Rarity, Integer> rare = new EnumMap<>(Rarity.class);
        int orb = 0;
        int master = 0;
        int both = 0;

        // A fixed seed makes the run repeatable. Each pack gets its own source, seeded from this
        // sequence.
        RandomSource random = RandomSource.create(85);
        for (int n = 0; n < packs; n++) {
            List<CardSet.Pull> pack =
                    set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            boolean hasOrb = false;
            boolean hasMaster = false;
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                Rarity r = p.card().rarity();
                Variant v = p.variant();

                // This relies on openPack returning cards in slot order: 0-3 Commons, 4-6
                // Uncommons, 7 and 8 the reverse slots, 9 the rare slot.
                if (i < 4) {
                    check(r == Rarity.COMMON && v == null,
                            "card " + (i + 1) + " Common: " + r);
                } else if (i < 7) {
                    check(r == Rarity.UNCOMMON && v == null,
                            "card " + (i + 1) + " Uncommon: " + r);
                } else if (i == 7) {
                    // The first reverse slot only makes Catch Orbs out of cards
                    // that print one, never Master Orbs.
                    check(v != Variant.MASTER_ORB_REVERSE,
                            "no Master Orb in the first reverse slot");
                    if (v == Variant.ORB_REVERSE) {
                        check(p.card().has(Variant.ORB_REVERSE),
                                "Catch Orb only of orb cards: #"
                                        + p.card().number());
                        orb++;
                        hasOrb = true;
                    } else if (v == Variant.REVERSE) {
                        check(p.card().has(Variant.REVERSE),
                                "Reverse only of reverse cards");
                    } else {
                        // Anything other than a reverse print counts as a hit of the slot; only
                        // ACE SPEC may show up here.
                        slot1.merge(r, 1, Integer::sum);
                    }
                } else if (i == 8) {
                    // The second reverse slot only makes Master Orbs out of
                    // creatures that print them, never Catch Orbs.
                    check(v != Variant.ORB_REVERSE,
                            "no Catch Orb in the second reverse slot");
                    if (v == Variant.MASTER_ORB_REVERSE) {
                        check(p.card().has(Variant.MASTER_ORB_REVERSE)
                                        && "Critter".equals(p.card().category()),
                                "Master Orb only of creatures: #"
                                        + p.card().number());
                        master++;
                        hasMaster = true;
                    } else if (v == Variant.REVERSE) {
                        check(p.card().has(Variant.REVERSE),
                                "Reverse only of reverse cards");
                    } else {
                        // Only Special Illustration and Hyper Rares may land here.
                        slot2.merge(r, 1, Integer::sum);
                    }
                } else {
                    check(v == null, "Rare slot not Reverse");
                    rare.merge(r, 1, Integer::sum);
                }
            }
            // This counts packs with an Orb in both reverse slots at once.
            both += hasOrb && hasMaster ? 1 : 0;
        }

        // each slot only hits its own rarities; no Illustration Rares at all
        check(slot1.keySet().equals(Set.of(Rarity.ACE_SPEC_RARE)),
                "first reverse slot hits " + slot1);
        check(slot2.keySet().equals(Set.of(Rarity.SPECIAL_ILLUSTRATION_RARE,
                        Rarity.HYPER_RARE)),
                "second reverse slot hits " + slot2);
        check(!rare.containsKey(Rarity.ILLUSTRATION_RARE),
                "no Illustration Rares");

        // The print rates, each within 4.5 standard deviations of the
        // binomial expectation plus a small margin.
        rate("Catch Orb", orb, packs, 0.3310);
        rate("Master Orb", master, packs, 0.0492);
        // At the target rates this is about 984 against 6620.
        check(master * 5 < orb,
                "Master Orb far rarer than Catch Orb: " + master + " / " + orb);
        // Positive only if the two reverse slots can hit in the same pack.
        check(both > 0, "a Catch Orb and a Master Orb can share a pack");
        rate(Rarity.ACE_SPEC_RARE.name(),
                slot1.getOrDefault(Rarity.ACE_SPEC_RARE, 0), packs, 0.0468);
        rate(Rarity.SPECIAL_ILLUSTRATION_RARE.name(),
                slot2.getOrDefault(Rarity.SPECIAL_ILLUSTRATION_RARE, 0),
                packs, 0.0222);
        rate(Rarity.HYPER_RARE.name(),
                slot2.getOrDefault(Rarity.HYPER_RARE, 0), packs, 0.0056);
        rate(Rarity.RARE_HOLO.name(),
                rare.getOrDefault(Rarity.RARE_HOLO, 0), packs, 0.7603);
        rate(Rarity.DOUBLE_RARE.name(),
                rare.getOrDefault(Rarity.DOUBLE_RARE, 0), packs, 0.1651);
        rate(Rarity.ULTRA_RARE.name(),
                rare.getOrDefault(Rarity.ULTRA_RARE, 0), packs, 0.0746);
        helper.succeed();
    }

    private static void rate(String what, int seen, int packs, double p) {
        double got = (double) seen / packs;
        // For p = 0.3310 this gives 4.5 * 0.00333 + 0.002 = 0.0170, so 0.314 to 0.348 passes. For
        // p = 0.0056 it is 0.0044, most of it the fixed margin.
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
        check(Math.abs(got - p) <= tolerance,
                what + ": " + got + " instead of " + p);
    }

    /** Every card, every Catch Orb and every Master Orb print can be pulled. */
    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void everyCardAndOrbAppears(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        Set<Integer> seen = new HashSet<>();
        Set<Integer> masters = new HashSet<>();
        Set<Integer> orbs = new HashSet<>();
        RandomSource random = RandomSource.create(161);
        // The loop stops once everything has been seen. 80000 packs is the cap, inside the
        // 1200-tick timeout.
        for (int n = 0; n < 80000
                && (seen.size() < 180 || masters.size() < 67
                || orbs.size() < 100); n++) {
            for (CardSet.Pull p : set.openPack(
                    RandomSource.create(random.nextLong()))) {
                // Distinct card numbers are counted, so 180 means every number of the set was
                // pulled at least once.
                seen.add(p.card().number());
                if (p.variant() == Variant.MASTER_ORB_REVERSE) {
                    masters.add(p.card().number());
                } else if (p.variant() == Variant.ORB_REVERSE) {
                    orbs.add(p.card().number());
                }
            }
        }
        check(seen.size() == 180, "all 180 cards pulled: " + seen.size());
        check(orbs.size() == 100, "all 100 Catch Orb prints pulled: "
                + orbs.size());
        check(masters.size() == 67, "all 67 Master Orb prints pulled: "
                + masters.size());
        helper.succeed();
    }

    /** An Orb print is its own line: own name, own texture, own binder tag,
     *  own price. */
    @GameTest(template = TEMPLATE)
    public static void orbPrintsLookAndCostDifferent(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // Card 59 carries all four prints. The asset and binder checks below use it as well.
        CardData card = set.card(59);   // a creature with both Orb prints
        String plain = CardItem.displayName(card, Variant.UNLIMITED)
                .getString();
        String rev = CardItem.displayName(card, Variant.REVERSE).getString();
        String orb = CardItem.displayName(card, Variant.ORB_REVERSE)
                .getString();
        String master = CardItem.displayName(card, Variant.MASTER_ORB_REVERSE)
                .getString();
        // The four names must be distinct, so no two prints share a name.
        check(Set.of(plain, rev, orb, master).size() == 4,
                "four different names: " + plain + " / " + rev + " / "
                        + orb + " / " + master);
        check(!Variant.ORB_REVERSE.translationKey()
                        .equals(Variant.MASTER_ORB_REVERSE.translationKey())
                        && !Variant.ORB_REVERSE.tag()
                        .equals(Variant.REVERSE.tag()),
                "own label and binder tag");

        // The stack keeps the exact print through the id.
        ItemStack stack = CardItem.stack(card, Variant.MASTER_ORB_REVERSE);
        // The stored id string is what a world keeps, so it must be the exact variant id.
        check(CardItem.refOf(stack).variant().equals("master_orb_reverse"),
                "the stack keeps its print");

        // assets: own models and textures exist in the jar
        check(card.textureName(Variant.ORB_REVERSE)
                        .equals("sv8pt5_59_orb_reverse")
                        && card.textureName(Variant.MASTER_ORB_REVERSE)
                        .equals("sv8pt5_59_master_orb_reverse"),
                "own textures");
        for (String path : new String[]{
                "/assets/tcgpacks/textures/item/card/"
                        + "sv8pt5_59_orb_reverse.png",
                "/assets/tcgpacks/textures/item/card/"
                        + "sv8pt5_59_master_orb_reverse.png",
                "/assets/tcgpacks/models/item/card/"
                        + "sv8pt5_59_master_orb_reverse.json",
                // the overlays for this creature and for the trainer 93
                "/assets/tcgpacks/textures/card/overlay/"
                        + Variant.ORB_REVERSE.overlayName(SET, card.category())
                        + ".png",
                "/assets/tcgpacks/textures/card/overlay/"
                        + Variant.MASTER_ORB_REVERSE
                        .overlayName(SET, card.category()) + ".png",
                "/assets/tcgpacks/textures/card/overlay/"
                        + Variant.ORB_REVERSE
                        .overlayName(SET, set.card(93).category()) + ".png",
        }) {
            // A missing resource gives null, and try-with-resources skips closing a null.
            try (InputStream in = TCGPacks.class.getResourceAsStream(path)) {
                check(in != null, "asset " + path);
            } catch (IOException e) {
                throw new GameTestAssertException(path + ": " + e);
            }
        }
        // the Catch Orb overlay differs from the regular reverse one
        check(!Variant.ORB_REVERSE.overlayName(SET, card.category())
                .equals(Variant.REVERSE.overlayName(SET, card.category())),
                "own overlay pattern");

        // prices: Reverse below Catch Orb, Master Orb more than five times
        // the Catch Orb
        LocalDate today = LocalDate.of(2026, 9, 1);
        long pr = card.prices(Variant.REVERSE).at(today);
        long po = card.prices(Variant.ORB_REVERSE).at(today);
        long pm = card.prices(Variant.MASTER_ORB_REVERSE).at(today);
        // pr > 0 also rules out -1, meaning no price yet on that date.
        check(pr > 0 && po > pr && pm > po * 5,
                "Reverse < Catch Orb << Master Orb: "
                        + pr + " / " + po + " / " + pm);

        // hit tiers: the print counts, not the rarity of the card
        check(HitTier.byRarity(Rarity.COMMON, Variant.MASTER_ORB_REVERSE)
                        == HitTier.BIG,
                "a Master Orb is a big hit");
        check(HitTier.byRarity(Rarity.COMMON, Variant.ORB_REVERSE)
                        == HitTier.NICE,
                "a Catch Orb is a nice one");

        // reveal order: the Master Orb after the holo rare, the Catch Orb
        // with the reverses
        int holo = PackOpening.rank(
                new CardSet.Pull(set.card(5), null));
        check(PackOpening.rank(
                        new CardSet.Pull(set.card(1), Variant.MASTER_ORB_REVERSE))
                        > holo,
                "the Master Orb is revealed after the holo rare");
        // Rank 3 is the position shared with the ordinary reverses.
        check(PackOpening.rank(
                        new CardSet.Pull(set.card(1), Variant.ORB_REVERSE)) == 3,
                "a Catch Orb comes with the reverses");
        helper.succeed();
    }

    /** The binder has sleeves for the Orb prints, but only where a card
     *  has them. */
    @GameTest(template = TEMPLATE)
    public static void binderHoldsEveryPrint(GameTestHelper helper) {
        // Master: at least one sleeve per card
        check(BinderLayout.of(BinderMode.MASTER, SET).size() >= 180,
                "Master: 180 sleeves");
        // Grandmaster: every print of every card
        int grand = BinderLayout.setSize(BinderMode.GRANDMASTER, SET);
        // 180 plain + 100 Reverse + 100 Catch Orb + 67 Master Orb = 447.
        check(grand == 447, "Grandmaster: 447 sleeves, was " + grand);
        List<BinderLayout.Place> places = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        // creature 59 has a Master Orb sleeve...
        check(BinderLayout.slotOf(places,
                new CardRef(SET, 59, Variant.MASTER_ORB_REVERSE.id())) >= 0,
                "a sleeve for the Master Orb");
        // ...the trainer 93 has none
        check(BinderLayout.slotOf(places,
                new CardRef(SET, 93, Variant.MASTER_ORB_REVERSE.id())) < 0,
                "no Master Orb trainer");
        // but the trainer 93 has a Catch Orb sleeve
        check(BinderLayout.slotOf(places,
                new CardRef(SET, 93, Variant.ORB_REVERSE.id())) >= 0,
                "a Catch Orb trainer");
        helper.succeed();
    }

    /** The sealed products of the set: contents, prices, dates and where
     *  they can be bought; none of them comes as a display. */
    @GameTest(template = TEMPLATE)
    public static void products(GameTestHelper helper) {
        LocalDate release = LocalDate.of(2025, 1, 17);
        // standard ETB: 9 boosters + 1 promo
        SealedProduct etb = CardSets.product(SET + "_etb");
        check(etb != null && etb.boosterCount() == 9 && etb.cardCount() == 1,
                "ETB: 9 boosters + promo");
        // Prices are in cents: 4999 is 49.99 $ on release day.
        check(etb.prices().at(release) == 4999 && etb.inShops(),
                "ETB 49.99 $ at the distributor");
        check(ShopTrade.productPrice(release, etb, false) > 0,
                "the distributor sells the ETB");

        // the Critter Center ETB is sold by sellers only: no counter offers
        // it, not even the unlimited one
        SealedProduct pc = CardSets.product(SET + "_etb_critter_center");
        check(pc != null && pc.boosterCount() == 11 && pc.cardCount() == 2,
                "PC ETB: 11 boosters + 2 promos");
        check(pc.sellersOnly() && !pc.inShops(),
                "the Critter-Center box is never at a distributor");
        // A negative price means not for sale. The second call asks the unlimited counter.
        check(ShopTrade.productPrice(release, pc, false) < 0
                        && ShopTrade.productPrice(release, pc, true) < 0,
                "no counter sells it, not even the unlimited one");
        check(ShopTrade.availability(release, Product.of(pc))
                        == ShopTrade.Availability.SELLERS_ONLY,
                "the shelf line says: only from sellers");
        // -1 means no stock entry at all, rather than an empty one.
        check(DistributorStock.total(DistributorStock.productKey(pc)) == -1,
                "no distributor stock for it");
        // it still has a price
        check(pc.prices().at(release) == 5999,
                "PC ETB 59.99 $");

        // Super-Premium Collection: 15 boosters + promo from 16.05.2025
        SealedProduct spc = CardSets.product(SET + "_super_premium_collection");
        check(spc != null && spc.boosterCount() == 15 && spc.cardCount() == 1,
                "Super-Premium: 15 boosters + promo");
        check(spc.from().equals(LocalDate.of(2025, 5, 16))
                        && spc.prices().at(spc.from()) == 8999,
                "89.99 $ from 16.05.2025");

        // Booster Bundle: six boosters at 26.94 $ from 07.03.2025
        SealedProduct bundle = CardSets.product(SET + "_booster_bundle");
        check(bundle != null && bundle.boosterCount() == 6
                        && bundle.from().equals(LocalDate.of(2025, 3, 7))
                        && bundle.prices().at(bundle.from()) == 2694,
                "Booster Bundle 6 at 26.94 $ from 07.03.2025");

        // mini tins: two boosters at 9.99 $
        int tins = 0;
        for (SealedProduct p : CardSets.get(SET).products()) {
            // Tins are recognised only by this id prefix; a tin named otherwise would go
            // uncounted.
            if (p.id().startsWith(SET + "_mini_tin_")) {
                tins++;
                check(p.boosterCount() == 2
                                && p.prices().at(p.from()) == 999,
                        p.id() + ": 2 boosters at 9.99 $");
            }
            // no product comes as a display
            check(p.boxCount() == 0,
                    p.id() + ": no displays (and no case)");
        }
        check(tins == 8, "eight Mini Tins: " + tins);

        // what comes out: nine boosters of the set and the promo
        ItemStack stack = SealedProductItem.stack(etb, RandomSource.create(5));
        int packs = 0;
        int promos = 0;
        for (ItemStack s : SealedProductItem.contents(stack,
                RandomSource.create(6))) {
            // setOf gives null for anything that is not a booster.
            if (BoosterPackItem.setOf(s) != null) {
                check(BoosterPackItem.setOf(s).id().equals(SET),
                        "boosters of the set");
                // Stack counts are summed, so one stack of nine counts as nine boosters.
                packs += s.getCount();
            } else if (CardItem.refOf(s) != null) {
                // the promo comes from the svp promo set
                check(CardItem.refOf(s).set().equals("svp")
                                && CardItem.refOf(s).number() == 173,
                        "the ETB promo SVP 173");
                promos += s.getCount();
            }
        }
        check(packs == 9 && promos == 1,
                "ETB opens to 9 boosters and the promo: " + packs
                        + "/" + promos);
        helper.succeed();
    }
}
