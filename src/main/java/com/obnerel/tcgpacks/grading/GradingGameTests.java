package com.obnerel.tcgpacks.grading;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;
import com.obnerel.tcgpacks.store.StorePrices;

import java.time.LocalDate;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The grading: what lies in a condition beyond its storage format. The distribution, the seed,
 * and the fact that a scan fixes the condition for good.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class GradingGameTests {
    private static final String TEMPLATE = "gametest_platform";
    private static final BlockPos ANALYZER = new BlockPos(6, 2, 6);
    private static final BlockPos STATION = new BlockPos(8, 2, 6);

    private GradingGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    private static CardSet base() {
        var set = CardSets.get("base1");
        check(set != null, "First Tide is loaded");
        return set;
    }

    private static CardData charizard() {
        // Number 4 of base1 is the card used throughout. The hand-built tags below refer to it by
        // the same number.
        return base().card(4);
    }

    private static CardData common() {
        // This takes the first common in set order, so the same card is chosen on every run.
        for (var c : base().cards())
            if (c.rarity() == Rarity.COMMON) return c;
        throw new GameTestAssertException("no common in First Tide");
    }

    private static ServerPlayer player(GameTestHelper helper, long dollars) {
        // A fresh random UUID gives each call its own fake player, so balances are not shared.
        var player = FakePlayerFactory.get(helper.getLevel(),
            new GameProfile(UUID.randomUUID(), "grading_test"));
        // A balance of zero is left unpaid. That player then has no money, which the station tests
        // use for the refusal.
        if (dollars > 0) MoneyAPI.pay(player, MoneyAPI.dollars(dollars));
        return player;
    }

    // === The distribution against the targeted table ========================================

    @GameTest(template = TEMPLATE)
    public static void gradesFollowTheTargetTables(GameTestHelper helper) {
        // 20000 rolls per input mix, from fixed seeds — same seeds, same result.
        int n = 20000;
        for (boolean fresh : new boolean[] {true, false})
        for (boolean holo : new boolean[] {true, false}) {
            int[] classes = new int[11];
            int black = 0;
            // Each input mix has its own fixed seed (fresh holo 11, fresh plain 12, bought holo
            // 13, bought plain 14), so a failing mix fails the same way on every run.
            var seeds = RandomSource.create(fresh ? (holo ? 11 : 12) : (holo ? 13 : 14));
            for (int i = 0; i < n; i++) {
                // The argument order is holo before fresh, the reverse of the loop order.
                var c = ConditionRoll.roll(seeds.nextLong(), holo, fresh);
                for (int s : c.subs())
                    check(s >= 2 && s <= 20, "sub-grade out of range: " + s);
                int grade = c.grade();
                // Grades run in half steps from 2 to 20, so dividing by two gives the whole class
                // from 1 to 10. A 9.5 (19) counts as class 9, a 10 (20) as class 10, and index 0
                // stays empty.
                classes[grade / 2]++;
                if (c.black()) {
                    black++;
                    check(grade == 20, "a Black Label is a 10");
                }
                // The scan's range is not exact, but the truth always lies in it.
                for (int k = 0; k < 4; k++)
                    check(c.low(k) <= c.subs()[k] && c.subs()[k] <= c.high(k), "the scan range holds the truth");
                check(c.estimateLow() <= grade && grade <= c.estimateHigh(), "the estimate holds the grade");
            }
            for (int cls = 1; cls <= 10; cls++) {
                double got = classes[cls] / (double) n;
                double want = ConditionRoll.target(holo, fresh, cls);
                // The tolerance is absolute. With 20000 rolls the spread of a share near 0.5 is
                // about sqrt(0.25 / 20000) = 0.0035, so 0.015 leaves roughly four times that.
                check(Math.abs(got - want) < 0.015,
                    String.format("%s %s grade %d: %.3f instead of %.3f",
                        fresh ? "fresh" : "bought", holo ? "holo" : "plain", cls, got, want));
            }
            // Black Labels are rare — at most 15 percent of the 10s, plus some slack.
            check(black <= classes[10] * 0.15 + 10, "Black Labels are rare: " + black + " of " + classes[10]);
        }
        helper.succeed();
    }

    // === The overall grade is a rule ========================================================

    @GameTest(template = TEMPLATE)
    public static void overallGradeFollowsBeckett(GameTestHelper helper) {
        // Sub-grades are given in half steps.
        check(Grades.overall(new int[] {19, 19, 18, 16}) == 17, "9.5/9.5/9/8 = 8.5");
        // The mean of 19, 19, 17 and 18 is 18.25, and the overall here is 18.
        check(Grades.overall(new int[] {19, 19, 17, 18}) == 18, "9.5/9.5/8.5/9 = 9");
        // The mean of 20, 12, 20 and 20 is 18, yet the overall is 14, so one low sub-grade pulls
        // the grade far below the average.
        check(Grades.overall(new int[] {20, 12, 20, 20}) == 14, "10/6/10/10 = 7");

        // 9.5 and 10 need high sub-grades all round.
        check(Grades.overall(new int[] {19, 19, 19, 18}) == 19, "three 9.5 and a 9 = 9.5");
        check(Grades.overall(new int[] {20, 20, 20, 17}) == 18,
            "no 9.5 with a sub-grade under 9");
        check(Grades.overall(new int[] {20, 20, 20, 19}) == 20, "three 10 and a 9.5 = 10");
        check(Grades.overall(new int[] {20, 20, 19, 19}) == 19, "two 10 are not enough for 10");
        check(Grades.overall(new int[] {20, 20, 20, 20}) == 20 && Grades.black(new int[] {20, 20, 20, 20}),
            "all four 10 = 10 Black Label");
        check(!Grades.black(new int[] {20, 20, 20, 19}), "no Black Label with a 9.5");
        // 2 is the floor of the scale, the same lower bound the roll keeps for sub-grades.
        check(Grades.overall(new int[] {2, 2, 2, 2}) == 2, "the lowest grade is 1");

        // Formatting.
        check("9.5".equals(Grades.format(19)) && "10".equals(Grades.format(20)), "formatting");
        helper.succeed();
    }

    // === The scan: one at a time, fee, final =================================================

    @GameTest(template = TEMPLATE)
    public static void scanFixesTheConditionForGood(GameTestHelper helper) {
        var level = helper.getLevel();
        helper.setBlock(ANALYZER, ModBlocks.CARD_ANALYZER.get());
        var pos = helper.absolutePos(ANALYZER);
        var player = player(helper, 100);
        var stack = CardItem.stack(charizard());
        stack.setCount(3);
        long before = MoneyAPI.balance(player);

        // Insert: one card, the fee is due beforehand, the slot is taken.
        check(AnalyzerBlock.start(level, pos, player, stack) == AnalyzerBlock.Result.STARTED, "scan started");
        // The fee leaves the account when the scan starts, before any result exists.
        check(MoneyAPI.balance(player) == before - AnalyzerBlock.fee(), "exactly the scan fee");
        // Only one card leaves a stack of three. The rest stay with the player.
        check(stack.getCount() == 2, "one card went in");
        var analyzer = (AnalyzerBlockEntity) helper.getBlockEntity(ANALYZER);
        check(analyzer.busy() && !analyzer.done(), "scanning");
        check(AnalyzerBlock.start(level, pos, player, stack) == AnalyzerBlock.Result.BUSY, "one card at a time");

        // It runs for its time — not done before.
        check(!analyzer.finishIfDue(analyzer.until() - 1), "not before its time");
        check(analyzer.finishIfDue(analyzer.until()), "done after it");
        var scanned = analyzer.take();
        var c = CardValue.condition(scanned);
        check(c != null && scanned.getCount() == 1, "one scanned card back");
        check("fresh".equals(c.origin()), "a card from the pile counts as fresh");

        // A scanned card does not go into the scanner again, and a scan is final:
        // a second one has no effect.
        check(AnalyzerBlock.start(level, pos, player, scanned) == AnalyzerBlock.Result.SCANNED_ALREADY,
            "a scanned card is not scanned again");
        // The identity check means a second scan returns the condition already on the card and
        // does not build a new one, whatever seed it is given.
        check(AnalyzerBlockEntity.scan(scanned, 12345) == c && c.equals(CardValue.condition(scanned)),
            "a scan is final");

        // The seed: world — place — salt — count — card. Random, but for these inputs always
        // the same; the card is part of the seed.
        long salt = analyzer.salt();
        // A salt of 0 marks a block that has not scanned yet. A block placed anew shows 0 until
        // its first scan.
        check(salt != 0, "the block drew its salt at the first scan");
        var ref = CardItem.refOf(scanned);
        long seed = AnalyzerBlockEntity.seed(level, pos, salt, 0, ref);
        check(AnalyzerBlockEntity.seed(level, pos, salt, 0, ref) == seed
            && AnalyzerBlockEntity.seed(level, pos, salt, 1, ref) != seed, "seed from world, place, salt and count");
        check(AnalyzerBlockEntity.seed(level, pos, salt + 1, 0, ref) != seed, "another salt, another seed");
        check(AnalyzerBlockEntity.seed(level, pos, salt, 0, CardRef.of(common())) != seed,
            "another card, another seed");
        check(c.seed() == seed, "the first scan used count 0");

        // Same card, same inputs, same condition — and it is ConditionRoll on those inputs.
        var again = CardItem.stack(charizard());
        check(c.equals(AnalyzerBlockEntity.scan(again, seed)), "same seed, same card, same condition");
        // The scan must have rolled this card as holo and fresh, or the pure roll with both flags
        // true would differ.
        check(ConditionRoll.roll(seed, true, true).equals(c), "ConditionRoll is pure");
        helper.succeed();
    }

    // === Backward compatibility: an unscanned card behaves as before =========================

    @GameTest(template = TEMPLATE)
    public static void unscannedCardsStackAsBefore(GameTestHelper helper) {
        var card = common();
        var a = CardItem.stack(card);
        var b = CardItem.stack(card);
        check(ItemStack.isSameItemSameComponents(a, b), "two unscanned cards stack");
        check(Binder.plainCard(a) != null && CardBoxBlockEntity.plainCard(a) != null,
            "binder and card box take them");
        check(CardValue.unscanned(a) && "".equals(CardValue.kind(a)), "unscanned");
        var saved = (CompoundTag) a.save(helper.getLevel().registryAccess());
        // The condition must be absent, not stored empty, or old and new unscanned cards would
        // save differently.
        check(!saved.toString().contains("condition"), "an unscanned card is saved as before: " + saved);

        // Two scanned cards are never each other's equal; and a scanned card is never equal to
        // an unscanned one.
        var s1 = CardItem.stack(card);
        var s2 = CardItem.stack(card);
        // Different seeds give the two cards different conditions.
        AnalyzerBlockEntity.scan(s1, 1);
        AnalyzerBlockEntity.scan(s2, 2);
        check(!ItemStack.isSameItemSameComponents(s1, a)
            && !ItemStack.isSameItemSameComponents(s1, s2), "scanned cards stack neither with plain ones nor with each other");
        check(Binder.plainCard(s1) == null && CardBoxBlockEntity.plainCard(s1) == null,
            "binder and card box take no scanned card");

        // In the store, a scanned card is a kind by its condition class, a slab by its grade.
        var plain = Product.ofCard(a);
        var scanned = Product.ofCard(s1);
        // A plain card stack maps to the unlimited variant.
        check(plain != null && plain.equals(Product.card(card, Variant.UNLIMITED)) && !plain.isGraded(),
            "an unscanned card is the same kind as before");
        check(scanned != null && scanned.isGraded() && !scanned.isSlab()
            && scanned.grade().equals(CardValue.condition(s1).tier().id()), "a scanned card is a kind by its class");
        var slab = Grader.grade(CardRef.of(card), CardValue.condition(s1), LocalDate.of(2005, 1, 1));
        var slabStack = GradedCardItem.stack(slab);
        var graded = Product.ofCard(slabStack);
        check(graded != null && graded.isSlab() && graded.grade().equals(slab.kind()),
            "a slab is a kind by its grade");

        // The slab does not stack; the showcase takes it like a card.
        check(slabStack.getMaxStackSize() == 1, "one slab per stack");
        check(ShowcaseBlockEntity.isCard(s1) && ShowcaseBlockEntity.isCard(slabStack), "the showcase takes both");
        helper.succeed();
    }

    // === The grading service: fee, waiting time, getting back exactly one slab ===============

    @GameTest(template = TEMPLATE)
    public static void gradingTakesItsDaysAndGivesOneSlab(GameTestHelper helper) {
        helper.setBlock(STATION, ModBlocks.GRADING_STATION.get());
        var station = (GradingStationBlockEntity) helper.getBlockEntity(STATION);
        var player = player(helper, 1000);
        var other = player(helper, 0);
        var day = LocalDate.of(2001, 6, 1);

        // Value grading in 2001 costs 8 dollars and takes 45 business days, Saturdays and Sundays
        // not counting.
        var offer = Grader.offer(day, Grader.Tier.ECONOMY);
        // Fees and balances are in cents, so 800 is 8 dollars. Waiting time is in calendar days:
        // 45 business days are 9 weeks of five, and 9 x 7 = 63.
        check(offer != null && offer.fee() == 800 && offer.days() == 63, "2001: Economy 8 $, 45 business days = 63");

        // Sending in: the fee leaves the account, one fresh card left the stack.
        var stack = CardItem.stack(charizard());
        stack.setCount(2);
        long before = MoneyAPI.balance(player);
        var sent = station.submit(player, stack, day);
        check(sent.result() == GradingStationBlockEntity.Result.SENT, "sent in: " + sent.result());
        check(MoneyAPI.balance(player) == before - offer.fee(), "exactly the fee");
        check(stack.getCount() == 1, "one card went in");
        var c = CardValue.condition(sent.order().card());
        check(c != null, "the card got its condition on the way");

        // No money, nothing goes in.
        var broke = station.submit(other, CardItem.stack(common()), day);
        // A refused submission adds no order, so only the first one remains.
        check(broke.result() == GradingStationBlockEntity.Result.NO_MONEY && station.orders().size() == 1,
            "without money nothing is sent");

        // One day too early — nothing; on the day: the slab; and only once.
        check(station.collect(player, day.plusDays(offer.days() - 1)).isEmpty(), "not back a day early");
        check(station.collect(other, day.plusDays(offer.days())).isEmpty(), "nobody else gets it");
        var back = station.collect(player, day.plusDays(offer.days()));
        check(back.size() == 1, "exactly one slab back");
        var slab = CardValue.slab(back.get(0));
        check(slab != null && slab.card().equals(CardRef.of(charizard())), "the slab of that card");
        // Grading is deterministic: the same card, condition and day give the same slab again.
        check(slab.equals(Grader.grade(CardRef.of(charizard()), c, day, null)),
            "the grader's verdict, reproducible");
        check(slab.grade() == Grades.overall(slab.subs()) && slab.black() == Grades.black(slab.subs()),
            "the slab's grade follows its sub-grades");
        // The grader may be off, but by no more than four half steps.
        check(Math.abs(slab.grade() - c.grade()) <= 4, "the grader is off by a step or two at most");
        // After collecting, the order is gone, so even a much later collect returns nothing.
        check(station.collect(player, day.plusDays(999)).isEmpty() && station.orders().isEmpty(),
            "and only once");
        helper.succeed();
    }

    // === The service's history: fee and waiting time depend on the day ======================

    @GameTest(template = TEMPLATE)
    public static void feesFollowTheYear(GameTestHelper helper) {
        // Before 2001 the 2001 fees stand.
        check(Grader.offer(LocalDate.of(1999, 3, 1), Grader.Tier.ECONOMY).fee() == 800, "before 2001: the 2001 fees");
        // In 2019 Value grading takes 85 business days.
        check(Grader.offer(LocalDate.of(2019, 12, 1), Grader.Tier.ECONOMY).days() == 119, "2019: 85 business days");
        // In 2021 there is no Value; the cheapest open level is Regular.
        var stop = LocalDate.of(2021, 6, 1);
        // A closed level has no offer at all (null) rather than a fee.
        check(Grader.offer(stop, Grader.Tier.ECONOMY) == null, "2021: no Value orders");
        check(Grader.cheapest(stop).tier() == Grader.Tier.REGULAR, "2021: the cheapest open level");
        // A closed level is skipped when switching too.
        check(Grader.next(stop, Grader.Tier.EXPRESS) == Grader.Tier.REGULAR, "switching skips the closed level");
        // The current service: 59.99 dollars, 95 business days.
        var now = Grader.offer(LocalDate.of(2026, 9, 26), Grader.Tier.ECONOMY);
        // 5999 cents is 59.99 dollars. 95 business days are 19 weeks of five, and 19 x 7 = 133
        // calendar days.
        check(now.fee() == 5999 && now.days() == 133, "2026: 59.99 $, 95 business days");
        var fast = Grader.offer(LocalDate.of(2026, 9, 26), Grader.Tier.EXPRESS);
        check(fast.fee() > now.fee() && fast.days() < now.days(), "Express costs more and is faster");
        helper.succeed();
    }

    // === The prices form a ladder, reproducibly =============================================

    @GameTest(template = TEMPLATE)
    public static void pricesPerGradeAreInOrder(GameTestHelper helper) {
        var day = LocalDate.of(2024, 6, 1);
        int cards = 0;
        for (var set : CardSets.all())
        for (var card : set.cards())
        for (var v : card.variants()) {
            long raw = Market.cardPrice(day, card, v);
            // A card with no market price on this day is skipped, not counted.
            if (raw <= 0) continue;
            cards++;
            long last = 0;
            // Prices may stay flat from one half step to the next but must never drop. last starts
            // at 0 so grade 1 only has to be non-negative.
            for (int g = 2; g <= 20; g++) {
                long p = GradePrices.slab(day, card, v, g, false);
                check(p >= last, set.id() + " " + card.number() + " " + v.id() + ": grade "
                    + Grades.format(g) + " worth less than the one below");
                last = p;
            }
            check(GradePrices.slab(day, card, v, 20, true) > last,
                card.name() + ": Black Label above the 10");
            check(last > raw, card.name() + ": a 10 above raw");
            check(CardValue.price(day, card, v, "") == raw, "unscanned = market price");

            // The scanned classes fall in order; NM is at least the plain price.
            long prev = Long.MAX_VALUE;
            // Tiers are compared in declaration order, each priced no higher than the one before.
            // The first one is unconstrained because prev starts at Long.MAX_VALUE.
            for (var t : Grades.Tier.values()) {
                long p = GradePrices.scanned(day, card, v, t);
                check(p <= prev, card.name() + ": raw classes in order");
                prev = p;
            }
            check(GradePrices.scanned(day, card, v, Grades.Tier.NM) >= raw, "NM at least the plain price");
        }
        // Over 1000 priced cards guards against the loops passing while checking almost nothing.
        check(cards > 1000, "prices checked for " + cards + " cards");

        // Charzodon has its own grade factors, and its slab price uses them.
        var row = base().gradeRow(4, Variant.UNLIMITED);
        check(row != null && row.length == 5, "Charzodon has its own grade factors");
        long raw = Market.cardPrice(day, charizard(), Variant.UNLIMITED);
        check(GradePrices.slab(day, charizard(), Variant.UNLIMITED, 20, false)
            == Math.round(raw * GradePrices.factors(row)[20]), "PSA 10 = raw x the card's own factor");
        helper.succeed();
    }

    // === Old worlds: cards without a condition behave as before; old price lines break nothing

    @GameTest(template = TEMPLATE)
    public static void oldWorldsReadAsBefore(GameTestHelper helper) {
        var card = charizard();

        // An old card price line is dropped on load and not saved again.
        var parent = new CompoundTag();
        var list = new ListTag();
        var old = new CompoundTag();
        old.putString("Set", "base1");
        old.putString("Variant", "unlimited");
        old.putLong("Price", 5000);
        // This is an old-format price line keyed by card number. It must be dropped on load.
        old.putInt("Card", 4);
        list.add(old);
        parent.put("Prices", list);
        var prices = new StorePrices();
        prices.load(parent);
        check(prices.all().isEmpty() && !prices.has(Product.card(card, Variant.UNLIMITED)),
            "an old card line is dropped");
        check(prices.save().isEmpty(), "and not saved again");
        var slabKind = Product.card(card, Variant.UNLIMITED, "9.5");
        // A price set on a graded card kind is not stored.
        prices.set(slabKind, 90000);
        check(prices.all().isEmpty(), "a slab price is ignored");

        // An old slab price line with a "Grade" field loads without a crash and is dropped too.
        var graded = old.copy();
        graded.putString("Grade", "9.5");
        var gradedList = new ListTag();
        gradedList.add(graded);
        var back = new CompoundTag();
        back.put("Prices", gradedList);
        var loaded = new StorePrices();
        loaded.load(back);
        check(loaded.all().isEmpty(), "an old slab line loads without a crash and is dropped: " + loaded.all());

        // A saved card without a condition reads back unscanned and stacks with new ones.
        var item = new CompoundTag();
        item.putString("id", "tcgpacks:card");
        item.putInt("count", 3);
        var components = new CompoundTag();
        var ref = new CompoundTag();
        ref.putString("set", "base1");
        ref.putInt("number", 4);
        components.put("tcgpacks:card", ref);
        item.put("components", components);
        // parseOptional yields an empty stack if the tag cannot be read, so the count of 3 also
        // shows the old tag parsed.
        var stack = ItemStack.parseOptional(helper.getLevel().registryAccess(), item);
        check(stack.getCount() == 3 && CardValue.unscanned(stack)
            && stack.get(ModComponents.CONDITION.get()) == null, "an old card is unscanned");
        check(ItemStack.isSameItemSameComponents(stack, CardItem.stack(card)), "and stacks with new ones");
        helper.succeed();
    }

    // === The card can not be predicted from the equipment ====================================

    @GameTest(template = TEMPLATE)
    public static void conditionIsNotPredictable(GameTestHelper helper) {
        var level = helper.getLevel();
        helper.setBlock(ANALYZER, ModBlocks.CARD_ANALYZER.get());
        var pos = helper.absolutePos(ANALYZER);

        // First scan of a block: it draws its own salt.
        var first = (AnalyzerBlockEntity) helper.getBlockEntity(ANALYZER);
        // There is no player and no fee here. finishNow skips the waiting time so the salt is
        // drawn at once.
        first.start(CardItem.stack(charizard()), null, 0);
        first.finishNow(level);
        long saltA = first.salt();
        long seedA = CardValue.condition(first.take()).seed();

        // A block set anew at the same place starts without counter and salt and draws a new salt.
        helper.setBlock(ANALYZER, Blocks.AIR);
        helper.setBlock(ANALYZER, ModBlocks.CARD_ANALYZER.get());
        var second = (AnalyzerBlockEntity) helper.getBlockEntity(ANALYZER);
        check(second.scans() == 0 && second.salt() == 0, "a block set anew starts without counter and salt");
        second.start(CardItem.stack(charizard()), null, 0);
        second.finishNow(level);
        check(second.salt() != 0 && second.salt() != saltA, "it draws a new salt");
        // Count and place are the same as the first block's scan. Only the new salt can make the
        // seed differ.
        check(CardValue.condition(second.take()).seed() != seedA, "the same count at the same place is another roll");

        // The card itself is part of the seed — the same inputs with the other card.
        check(AnalyzerBlockEntity.seed(level, pos, saltA, 0, CardItem.refOf(CardItem.stack(charizard())))
            != AnalyzerBlockEntity.seed(level, pos, saltA, 0, CardItem.refOf(CardItem.stack(common()))),
            "the card is part of the seed");

        // The grading service, equally: a station set anew draws its own salt.
        helper.setBlock(STATION, ModBlocks.GRADING_STATION.get());
        var station = (GradingStationBlockEntity) helper.getBlockEntity(STATION);
        var player = player(helper, 1000);
        var day = LocalDate.of(2001, 6, 1);
        var a = station.submit(player, CardItem.stack(charizard()), day);
        check(a.result() == GradingStationBlockEntity.Result.SENT && station.salt() != 0, "station draws a salt");
        long stationSalt = station.salt();
        long stationSeed = CardValue.condition(a.order().card()).seed();
        helper.setBlock(STATION, Blocks.AIR);
        helper.setBlock(STATION, ModBlocks.GRADING_STATION.get());
        var again = (GradingStationBlockEntity) helper.getBlockEntity(STATION);
        var b = again.submit(player, CardItem.stack(charizard()), day);
        check(b.result() == GradingStationBlockEntity.Result.SENT && again.salt() != stationSalt
            && CardValue.condition(b.order().card()).seed() != stationSeed, "a station set anew rolls anew");

        // The salt is saved with the block.
        var tag = second.saveWithoutMetadata(level.registryAccess());
        // The salt is saved under "Salt" so a reloaded block keeps rolling from the same salt.
        check(tag.getLong("Salt") == second.salt(), "salt saved");
        helper.succeed();
    }

}
