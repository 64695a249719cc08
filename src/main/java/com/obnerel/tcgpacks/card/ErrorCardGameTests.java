/*
 * Checks that error prints (card variants appended to the Variant enum) come only out of booster
 * packs of their base print, at each card's listed share, and never appear in shop stock or binder
 * sleeves. It also checks misprint conditions on scanned singles and slabs: their codec round
 * trips, their pricing by factor, and that they never change a grade. Most tests walk the list
 * built by errors(), which pairs each card's misprint variant with its set and PackError info. The
 * statistical tests compare a counted number of error or misprint copies against a binomial
 * expectation, allowing four standard deviations plus one. check throws on the first failed
 * condition, so helper.succeed() is reached only when all checks in a test pass.
 */
package com.obnerel.tcgpacks.card;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.GradePrices;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.grading.Grades;
import com.obnerel.tcgpacks.grading.Misprint;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.SellerOffer;
import com.obnerel.tcgpacks.village.VillageStock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Pack Errors entstehen nur beim Pack-Öffnen, Shop-Karten bleiben Prints.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ErrorCardGameTests {

    /**
     * Structure name shared by all tests; with template prefixing turned off for the class, it is
     * looked up without the class-name prefix.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Fixed reference day passed to the market, the grader, village stock and CardValue, so prices
     * and stock in these tests do not depend on the real clock.
     */
    private static final java.time.LocalDate TODAY = java.time.LocalDate.of(2026, 9, 1);

    /**
     * Holds only static tests, so it is never instantiated.
     */
    private ErrorCardGameTests() {
    }

    /**
     * Fails the running game test with the detail text; callers build that text eagerly, even when
     * the condition holds.
     */
    private static void check(boolean ok, String detail) {
        if (!ok) {
            throw new GameTestAssertException(detail);
        }
    }

    /**
     * One error print of one card, together with its set and the share info that card.packError
     * returns for it.
     */
    private record Err(CardSet set, CardData card, Variant error, CardSet.PackError info) {
    }

    /**
     * Walks sets, then cards, then each card's misprint variants, so entries follow the iteration
     * order of CardSets.all() and set.cards(); if no card lists a misprint the list is empty, and
     * only errorPrintsAreAppended would notice.
     */
    private static List<Err> errors() {
        List<Err> out = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            for (CardData card : set.cards()) {
                for (Variant e : card.misprints()) {
                    out.add(new Err(set, card, e, card.packError(e)));
                }
            }
        }
        return out;
    }

    /** Die drei Error-Prints sind hinten angehängt und gehören nicht zu den Prints
     *  der Karte oder des Sets. */
    @GameTest(template = TEMPLATE)
    public static void errorPrintsAreAppended(GameTestHelper helper) {
        // Ordinals are pinned because, as the message says, they act as model indices; inserting a
        // constant before these would shift the models of later variants.
        check(Variant.FIRST_EDITION_ERROR.ordinal() == 8
                        && Variant.SHADOWLESS_ERROR.ordinal() == 9
                        && Variant.UNLIMITED_ERROR.ordinal() == 10,
                "error prints appended at 8-10 (model index)");
        check(Variant.NO_RARITY.ordinal() == 7, "No Rarity keeps index 7");
        for (Variant v : List.of(Variant.FIRST_EDITION_ERROR, Variant.SHADOWLESS_ERROR,
                Variant.UNLIMITED_ERROR)) {
            // For each of the three, errorBase and errorOf must be inverse: the error's base print
            // maps back to exactly this error variant.
            check(v.error() && v.cardOnly() && !v.overlay()
                            && Variant.errorOf(v.errorBase()) == v,
                    v.id());
        }
        // Both lookups must resolve the error ids to the error variants themselves.
        check(Variant.byId("1st_error") == Variant.FIRST_EDITION_ERROR
                        && Variant.orUnlimited("unlimited_error") == Variant.UNLIMITED_ERROR,
                "ids");

        List<Err> all = errors();
        check(!all.isEmpty(), "some card has a pack error");
        for (Err e : all) {
            String what = e.set().id() + " #" + e.card().number() + " " + e.error().id();
            // The share must lie strictly between 0 and 1; the && short-circuits, so a null info
            // fails here instead of throwing.
            check(e.info() != null && e.info().share() > 0 && e.info().share() < 1,
                    what + ": share " + e.info());
            // The error must be rooted in a print that both the card and its set actually have, or
            // no pack could ever carry it.
            check(e.card().has(e.error().errorBase()),
                    what + ": the card has the print the error ran in");
            check(e.set().has(e.error().errorBase()), what + ": the set has that print");
            // Error-Prints stehen weder unter den Prints der Karte noch des Sets
            // (Binder, Shop-Listen).
            check(!e.card().variants().contains(e.error()),
                    what + ": not among the card's prints (binders, shop lists)");
            // Binder layouts and shop lists are built from these variant lists, so an error print
            // listed here would gain a sleeve or a shop entry.
            check(!e.set().cardVariants().contains(e.error()),
                    what + ": not among the set's card prints");
        }
        helper.succeed();
    }

    /** Mit Pack-Fehlern bleibt jedes Pack wie es war: gleiche Karten in gleicher
     *  Reihenfolge, nur ein Print kann zu seinem Error-Print werden. */
    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void packsKeepTheirCards(GameTestHelper helper) {
        // Sets without pack errors are skipped; every print of the rest is compared over seeds 0
        // to 499.
        for (CardSet set : CardSets.all()) {
            if (!set.hasPackErrors()) continue;
            for (Variant print : set.variants()) {
                for (long seed = 0; seed < 500; seed++) {
                    // The print-less openPack with a RandomSource must draw exactly the cards that
                    // openPack(seed, print) draws, so rolling for errors must not alter which
                    // cards are drawn or their order.
                    List<CardSet.Pull> old = set.openPack(net.minecraft.util.RandomSource.create(seed));
                    List<CardSet.Pull> now = set.openPack(seed, print);
                    check(old.size() == now.size(), set.id() + " seed " + seed + ": same number of cards");
                    for (int i = 0; i < old.size(); i++) {
                        check(old.get(i).card() == now.get(i).card(),
                                set.id() + " seed " + seed + ": same card " + i);
                        // variantIn(print) resolves each pull's variant within this print; the
                        // only change allowed is to the error whose base is the old variant, e.g.
                        // UNLIMITED may become UNLIMITED_ERROR but never FIRST_EDITION_ERROR.
                        Variant was = old.get(i).variantIn(print);
                        Variant is = now.get(i).variantIn(print);
                        check(is == was || (is.error() && is.errorBase() == was),
                                set.id() + " seed " + seed + ": " + was.id() + " became " + is.id());
                    }
                }
                // Ein versiegelter Booster öffnet mit seinem eigenen Seed und Print.
                ItemStack pack = BoosterPackItem.stack(set, print, 4711);
                // The stack stores set, print and seed; its pulls must equal openPack(4711, print)
                // even though a different RandomSource is passed, so the stored seed and print
                // decide the contents.
                check(BoosterPackItem.pulls(pack, net.minecraft.util.RandomSource.create(1))
                                .equals(set.openPack(4711, print)),
                        "a sealed booster opens with its print's errors");
            }
        }
        helper.succeed();
    }

    /**
     * Jede Fehler-Karte kommt mit ihrem gelisteten Anteil (innerhalb von 4 σ) aus Packs
     * ihres Prints und nie aus Boostern eines anderen Prints.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 6000)
    public static void packErrorsComeWithTheirShare(GameTestHelper helper) {
        // Collects observed and listed shares per error for one info line at the end.
        StringBuilder log = new StringBuilder();
        for (Err e : errors()) {
            Variant print = e.error().errorBase();
            // Seeds ab einem Startwert je Karte, bis genug Kopien gezählt sind.
            int copies = 0;
            int errs = 0;
            // Start seed mixes card number and set id hash so each card scans its own seed range;
            // the product is computed in long, and a negative hashCode just moves the start.
            long seed = e.card().number() * 7919L + e.set().id().hashCode();
            // Stops once 1500 copies of the card are counted or after 400000 packs; copies counts
            // each pull of this card, errs only the pulls that resolved to the error in its base
            // print.
            for (int packs = 0; copies < 1500 && packs < 400000; packs++, seed++) {
                for (CardSet.Pull p : e.set().openPack(seed, print)) {
                    if (p.card() == e.card()) {
                        copies += 1;
                        if (p.variantIn(print) == e.error()) errs += 1;
                    }
                }
            }
            // Below 400 copies the share check would say little, so too rare a card fails here.
            check(copies >= 400, e.set().id() + " #" + e.card().number()
                    + ": the card comes out of packs (" + copies + ")");
            double q = e.info().share();
            // Binomial standard deviation; e.g. copies 1500 and q 0.1 give an expected 150 errors
            // and sigma √135 ≈ 11.6, so a tolerance of about 47.5 accepts 103 to 197 errors.
            double sigma = Math.sqrt(copies * q * (1 - q));
            check(Math.abs(errs - copies * q) <= 4 * sigma + 1,
                    e.set().id() + " #" + e.card().number() + " " + e.error().id() + ": "
                            + errs + " of " + copies + ", want share " + q);
            log.append(String.format(java.util.Locale.ROOT, "%s #%d %s: %d/%d = %.3f (Soll %.3f); ",
                    e.set().id(), e.card().number(), e.error().id(), errs, copies,
                    (double) errs / copies, q));

            // Booster anderer Prints bringen den Fehler nie.
            for (Variant other : e.set().variants()) {
                // Each other print of the same set is opened with seeds 0 to 2999, and none of its
                // pulls may resolve to this error.
                if (other == print) continue;
                for (long s = 0; s < 3000; s++) {
                    for (CardSet.Pull p : e.set().openPack(s, other)) {
                        check(p.variantIn(other) != e.error(),
                                e.error().id() + " out of a " + other.id() + " booster");
                    }
                }
            }
        }
        // Logged once after all errors pass, as a record of the observed shares.
        com.obnerel.tcgpacks.TCGPacks.LOGGER.info("Error cards, share in packs: {}", log);
        helper.succeed();
    }

    /**
     * Fehler-Karten haben ab dem ersten Preis ihres Prints einen Preis, heute mindestens
     * den ihres Prints, und ihr Warenpreis ist der Marktpreis.
     */
    @GameTest(template = TEMPLATE)
    public static void packErrorsHavePrices(GameTestHelper helper) {
        for (Err e : errors()) {
            Variant print = e.error().errorBase();
            String what = e.set().id() + " #" + e.card().number() + " " + e.error().id();
            // The search for the print's first price starts at whichever is earlier, the print's
            // start date or the set's release.
            java.time.LocalDate from = e.set().print(print).from();
            java.time.LocalDate first = from.isBefore(e.set().release()) ? from : e.set().release();
            // Moves forward a day at a time until the base print has a positive market price,
            // giving up one year after the print's start; the error must already be priced on that
            // day.
            while (Market.cardPrice(first, e.card(), print) <= 0 && first.isBefore(from.plusYears(1))) {
                first = first.plusDays(1);
            }
            check(Market.cardPrice(first, e.card(), e.error()) > 0,
                    what + ": price from its print's first price " + first);
            // Today the error's price must be positive and at least its base print's.
            long err = Market.cardPrice(TODAY, e.card(), e.error());
            long base = Market.cardPrice(TODAY, e.card(), print);
            // Fehler-Drucke sind gleich viel wert oder mehr, nie weniger.
            check(err >= base && base > 0, what + ": today " + err + " vs its print " + base);
            // Warenpreis ohne Zustand = Marktpreis.
            check(CardValue.price(TODAY, e.card(), e.error(), "")
                    == err, what + ": goods price = market price");
        }
        helper.succeed();
    }

    /** Grandmaster-Binder haben keine Hülle für Fehler-Karten; Master nimmt sie in der
     *  Hülle ihrer Karte. */
    @GameTest(template = TEMPLATE)
    public static void bindersStayAsTheyWere(GameTestHelper helper) {
        // Grandmaster size for base1 is 306 set sleeves plus one sleeve per variant of each promo;
        // error prints add none because they are not among card variants.
        check(BinderLayout.size(BinderMode.GRANDMASTER, "base1")
                        == 306 + CardSets.promosOf("base1").stream()
                        .mapToInt(c -> c.variants().size()).sum(),
                "base1 Grandmaster: 306 + promo sleeves, no error sleeve");
        // The set-only sleeve count must stay at 128.
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, "base2") == 128, "Jungle Grandmaster set sleeves: 128");
        for (Err e : errors()) {
            // No Grandmaster place may carry the error variant itself.
            for (BinderLayout.Place p : BinderLayout.of(BinderMode.GRANDMASTER, e.set().id())) {
                check(p.variant() != e.error(), "no Grandmaster sleeve for " + e.error().id());
            }
            // A reference to the error copy; a negative slotOf means the layout has no place for
            // it.
            CardRef ref = CardRef.of(e.card(), e.error());
            check(BinderLayout.slotOf(BinderLayout.of(BinderMode.GRANDMASTER, e.set().id()), ref) < 0,
                    "Grandmaster refuses the error copy " + e.set().id() + " #" + e.card().number());
            // In Master mode the same reference must find a slot, and that slot must belong to the
            // same card rather than to some other card.
            List<BinderLayout.Place> master = BinderLayout.of(BinderMode.MASTER, e.set().id());
            int slot = BinderLayout.slotOf(master, ref);
            check(slot >= 0 && master.get(slot).card() == e.card(),
                    "Master takes the error copy in its card's sleeve");
        }
        helper.succeed();
    }

    /** Dorfläden verkaufen keine Fehlerdrucke. */
    @GameTest(template = TEMPLATE)
    public static void villageShopsSellNoErrors(GameTestHelper helper) {
        // Every single in village stock for the fixed day is checked; none may be an error print.
        for (VillageStock.Single s : VillageStock.singles(TODAY, false)) {
            check(!s.variant().error(), "village single " + s.card().set().id()
                    + " #" + s.card().number() + " " + s.variant().id());
        }
        helper.succeed();
    }

    /** Ein Zustand ohne Fehler schreibt kein `misprint`-Feld; einer mit schreibt den
     *  Fehlerschlüssel; ein unbekannter Schlüssel liest als kein Fehler. */
    @GameTest(template = TEMPLATE)
    public static void savedFormsStayAsTheyWere(GameTestHelper helper) {
        // A condition built without a misprint; the encoded JSON must not contain the key at all.
        Condition plain = new Condition(18, 17, 16, 15, 42L, "bought", 5);
        var j = Condition.CODEC.encodeStart(JsonOps.INSTANCE, plain).getOrThrow();
        check(!j.getAsJsonObject().has("misprint"), "a condition without misprint writes no field: " + j);
        // Ältere Speicherstände haben das Feld nicht: sie lesen als kein Fehler.
        j.getAsJsonObject().remove("misprint");
        Condition back = Condition.CODEC.parse(JsonOps.INSTANCE, j).getOrThrow();
        // Parsing must give an equal condition whose misprintKind is null.
        check(back.equals(plain) && back.misprintKind() == null, "old condition reads back without misprint");

        // withMisprint adds the kind; the codec stores it under misprint as its id string.
        Condition m = plain.withMisprint(Misprint.MISCUT);
        var jm = Condition.CODEC.encodeStart(JsonOps.INSTANCE, m).getOrThrow();
        check("miscut".equals(jm.getAsJsonObject().get("misprint").getAsString()), "misprint saved: " + jm);
        check(Condition.CODEC.parse(JsonOps.INSTANCE, jm).getOrThrow().misprintKind() == Misprint.MISCUT,
                "misprint read back");

        // Die Slab-Seite trägt denselben Schlüssel; der Grader übernimmt ihn.
        CardData card = CardSets.card("base1", 4);
        // Grading the plain condition must also omit the key, while grading the misprinted one
        // keeps the same kind on the slab.
        Slab slab = Grader.grade(CardRef.of(card), plain, TODAY);
        var js = Slab.CODEC.encodeStart(JsonOps.INSTANCE, slab).getOrThrow();
        check(!js.getAsJsonObject().has("misprint"), "a slab without misprint writes no field: " + js);
        Slab ms = Grader.grade(CardRef.of(card), m, TODAY);
        check(ms.misprintKind() == Misprint.MISCUT, "grading keeps the misprint");
        // Encoding and then parsing the misprinted slab must give an equal slab.
        check(Slab.CODEC.parse(JsonOps.INSTANCE, Slab.CODEC.encodeStart(JsonOps.INSTANCE, ms).getOrThrow()).getOrThrow().equals(ms),
                "slab with misprint round trip");
        // Der Fehler verändert die Note nicht.
        check(ms.grade() == slab.grade() && ms.cert() == slab.cert(), "the misprint does not change the grade");

        // An id not among the misprints reads as null, i.e. no misprint.
        check(Misprint.byId("paper_jam") == null, "unknown misprint id reads as none");
        helper.succeed();
    }

    /** Der Fehlerfaktor gilt für gescannte Karten, Slabs und die Preisliste. */
    @GameTest(template = TEMPLATE)
    public static void misprintsArePricedByTheirFactor(GameTestHelper helper) {
        // Scanned single: an UNLIMITED card whose condition carries MISCUT.
        CardData card = CardSets.card("base1", 4);
        ItemStack stack = CardItem.stack(card, Variant.UNLIMITED);
        Condition c = new Condition(18, 18, 18, 18, 7L, "bought", 0).withMisprint(Misprint.MISCUT);
        stack.set(ModComponents.CONDITION.get(), c);

        // The goods kind is the condition tier id followed by +miscut.
        String kind = CardValue.kind(stack);
        check(kind.equals(c.tier().id() + "+miscut"), "goods kind " + kind);
        // The misprint price is the scanned price of that tier times the factor, rounded, and must
        // exceed it; e.g. a plain 1000 with factor 1.5 gives 1500.
        long plain = GradePrices.scanned(TODAY, card, Variant.UNLIMITED, c.tier());
        long mis = CardValue.of(TODAY, stack);
        check(mis == Math.round(plain * Misprint.MISCUT.factor(card)) && mis > plain,
                "miscut " + mis + " vs " + plain);
        // Pricing by the kind string must give the same value as pricing the stack.
        check(CardValue.price(TODAY, card, Variant.UNLIMITED, kind) == mis, "kind price = stack price");
        // Das Produkt der Preisliste trägt die Fehlerart mit.
        Product p = Product.ofCard(stack);
        check(p != null && p.grade().equals(kind), "product kind " + (p == null ? null : p.grade()));
        check(Product.load(p.save()).equals(p), "price list line keeps the misprint");
        check(!p.isSlab(), "a scanned misprint is no slab");

        // Slabs: Preis der Note mal Fehlerfaktor.
        Slab slab = Grader.grade(CardRef.of(card), c, TODAY);
        // A slab made from the misprinted condition gets a kind ending in +miscut, from which
        // parseGrade still reads the slab's grade.
        ItemStack graded = GradedCardItem.stack(slab);
        String gk = CardValue.kind(graded);
        check(gk.endsWith("+miscut") && CardValue.parseGrade(gk) == slab.grade(), "slab kind " + gk);
        // The slab price for grade and black flag is multiplied by the same factor and rounded.
        check(CardValue.of(TODAY, graded) == Math.round(
                        GradePrices.slab(TODAY, card, Variant.UNLIMITED, slab.grade(), slab.black())
                                * Misprint.MISCUT.factor(card)),
                "slab with misprint priced by the factor");
        // The misprint does not stop the product from counting as a slab.
        check(Product.ofCard(graded).isSlab(), "a slab with misprint is a slab");

        // Fehlender Stempel nur auf 1st Edition, kein Holo-Bluten auf Commons.
        check(!Misprint.MISSING_STAMP.fits(card, Variant.UNLIMITED)
                && Misprint.MISSING_STAMP.fits(card, Variant.FIRST_EDITION),
                "missing stamp only on 1st Edition");
        // Per the message, base1 #58 serves as the common on which holo bleed must not fit.
        check(!Misprint.HOLO_BLEED.fits(CardSets.card("base1", 58), Variant.UNLIMITED),
                "no holo bleed on a common");
        helper.succeed();
    }

    /**
     * Karten aus Boostern sind ungescannt; Fehler bei Einzelkarten kommen nur von
     * Verkäufern, mit deren gelistetem Anteil.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void singleMisprintsOnlyFromSellers(GameTestHelper helper) {
        // Karten aus Boostern haben keinen Zustand.
        for (CardSet set : CardSets.all()) {
            // Only sets with boosters, each opened in its first print over 50 seeds.
            if (!set.hasBoosters()) continue;
            for (long seed = 0; seed < 50; seed++) {
                ItemStack pack = BoosterPackItem.stack(set, set.variants().get(0), seed);
                // Each pull becomes a card stack that must carry no condition, i.e. booster cards
                // are unscanned.
                for (CardSet.Pull p : BoosterPackItem.pulls(pack, net.minecraft.util.RandomSource.create(seed))) {
                    ItemStack card = CardItem.stack(p.card(), p.variantIn(set.variants().get(0)));
                    check(CardValue.condition(card) == null, "a card out of a booster is unscanned");
                }
            }
        }

        // Angebote rollen, bis genug gescannte Einzelkarten gezählt sind.
        java.time.LocalDate day = java.time.LocalDate.of(2001, 6, 1);
        // Fixed seed so the offer rolls repeat; offers keep rolling until 20000 scanned singles
        // are counted.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(99);
        int scanned = 0;
        int misprints = 0;
        while (scanned < 20_000) {
            List<SellerOffer.Ware> wares = SellerOffer.withCondition(day,
                    SellerOffer.roll(day, random, 0.0), random);
            for (SellerOffer.Ware w : wares) {
                Condition c = CardValue.condition(w.stack());
                // Wares without a condition are unscanned and do not count toward the share.
                if (c == null) continue;
                scanned++;
                Misprint m = c.misprintKind();
                if (m != null) {
                    misprints++;
                    // A misprint must fit the card and print it sits on, and the ware's value must
                    // equal CardValue.of, which includes the factor.
                    check(m.fits(CardItem.cardOf(w.stack()), CardItem.variantOf(w.stack())),
                            m.id() + " fits " + w.stack());
                    // Der Warenwert enthält den Fehlerfaktor.
                    check(w.value() == CardValue.of(day, w.stack()), "ware value includes the misprint");
                }
            }
        }
        // Same four-sigma test as for pack errors, against the sellers' misprint share.
        double q = SellerOffer.misprintShare();
        double sigma = Math.sqrt(scanned * q * (1 - q));
        check(Math.abs(misprints - scanned * q) <= 4 * sigma + 1,
                "seller misprints " + misprints + " of " + scanned + ", want " + q);
        com.obnerel.tcgpacks.TCGPacks.LOGGER
                .info("Seller misprints: {} of {} scanned singles (share {})", misprints, scanned, q);
        helper.succeed();
    }

    /** Ein Fehler ändert weder Note noch Stufe des Zustands. */
    @GameTest(template = TEMPLATE)
    public static void misprintKeepsTheCondition(GameTestHelper helper) {
        // One condition tested against each Misprint value.
        Condition c = new Condition(19, 17, 18, 16, 3L, "bought", 0);
        for (Misprint m : Misprint.values()) {
            Condition x = c.withMisprint(m);
            // Grade, tier and the overall of the subgrades must be unchanged by adding any
            // misprint.
            check(x.grade() == c.grade() && x.tier() == c.tier()
                            && Grades.overall(x.subs()) == Grades.overall(c.subs()),
                    m.id() + " keeps the grade");
        }
        helper.succeed();
    }
}
