/*
 * Exercises the door seller at three levels: the haggling arithmetic of Haggle.terms and
 * Haggle.bid, the rolling of offers and lots by SellerOffer against set release dates and a budget
 * cap, and live deals in a built test store through Seller.open and Seller.act. Live tests go
 * through seller(), which builds and opens the store, spawns a customer and turns her into a
 * seller with Seller.setup. They then go through whenWaiting(), which polls each tick until she is
 * in the wait_owner state, runs the actions once and re-checks the results until they hold.
 * Saved-data tests write a citizen into a CompoundTag, discard her, load a fresh entity from the
 * tag and compare terms, numbers and goods. The helpers contents() and pieces() unpack bulk boxes,
 * card boxes, binders and storage cabinets, so lots can be compared card for card. Amounts are
 * whole cents throughout, as the cap's comment shows with 500000 for 5000 $.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlock;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxContents;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the seller at the door: haggling, her offer, the deal and her saved data.
 *
 * <p>{@link #check}, not Assertions.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SellerGameTests {

    private static final String TEMPLATE = "gametest_platform";

    /** Bids below this share of her limit insult her, and she goes. */
    private static final double INSULT = 0.4;

    /** 5000 $ — a ceiling every test store can pay, so the budget cap does nothing here. */
    private static final long CAP = 500_000L;

    /**
     * Holds only static tests and helpers; nothing creates an instance.
     */
    private SellerGameTests() {}

    /**
     * Delegates to StoreGameTests.check, so failures here go through the same helper as the store
     * tests.
     */
    private static void check(boolean condition, String message) {
        StoreGameTests.check(condition, message);
    }

    // -- haggling: the pure maths --------------------------------------------------------------

    @GameTest(template = TEMPLATE)
    public static void sellerKindsSpreadAsTheyShould(GameTestHelper helper) {
        // A market price of 10000 cents; every bound in the loop scales from it.
        long market = 10_000L;
        // A fixed seed makes the thousand draws the same on every run, so a failing bound can be
        // reproduced.
        var random = net.minecraft.util.RandomSource.create(5L);
        boolean cheap = false;
        boolean dear = false;
        for (int i = 0; i < 1000; i++) {
            Haggle.Terms expert = Haggle.terms(market, Haggle.Kind.EXPERT, random);
            // For market 10000 the accepted ask runs from about 9974 to 12076, that is 0.95 × 1.05
            // × 10000 minus one cent up to 1.05 × 1.15 × 10000 plus one cent; the cent on either
            // side leaves room for rounding to whole cents.
            check(expert.ask() >= market * 0.95 * 1.05 - 1 && expert.ask() <= market * 1.05 * 1.15 + 1,
                    "an expert asks near the market: " + expert);
            // An expert's limit must not fall under about 7599 here, that is 0.95 × 0.8 of the
            // market less one cent.
            check(expert.limit() >= market * 0.95 * 0.8 - 1, "an expert does not sell cheap: " + expert);
            Haggle.Terms clueless = Haggle.terms(market, Haggle.Kind.CLUELESS, random);
            // Each flag only has to turn true once in the thousand draws: a clueless limit under
            // 3000 and a clueless ask over 18000 must each occur at least once, so these check the
            // spread, not every draw.
            cheap |= clueless.limit() < market * 0.30;
            dear |= clueless.ask() > market * 1.80;
            // Every kind must keep the same shape: the ask strictly above the limit, a limit of at
            // least one cent, and a round count inside Haggle's own minRounds to maxRounds range.
            for (Haggle.Terms t : List.of(expert, clueless, Haggle.terms(market, Haggle.Kind.CASUAL, random))) {
                check(t.ask() > t.limit() && t.limit() >= 1, "ask above limit: " + t);
                check(t.rounds() >= Haggle.minRounds() && t.rounds() <= Haggle.maxRounds(), "2-4 rounds: " + t);
            }
        }
        check(cheap, "some clueless sellers would let it go far below the market");
        check(dear, "some clueless sellers ask far too much");
        // Two generators with the same seed must give equal Terms, so the terms depend only on the
        // market, the kind and the random stream.
        check(Haggle.terms(market, Haggle.Kind.CASUAL, net.minecraft.util.RandomSource.create(9L))
                .equals(Haggle.terms(market, Haggle.Kind.CASUAL, net.minecraft.util.RandomSource.create(9L))),
                "same seed, same terms");
        // With shares 0.35 and 0.30, the rolls 0.10, 0.50 and 0.90 must land on expert, clueless
        // and casual in that order.
        check(Haggle.Kind.of(0.10, 0.35, 0.30) == Haggle.Kind.EXPERT
                && Haggle.Kind.of(0.50, 0.35, 0.30) == Haggle.Kind.CLUELESS
                && Haggle.Kind.of(0.90, 0.35, 0.30) == Haggle.Kind.CASUAL, "kinds by share");
        // Reuses the loop's stream; whatever it draws, a market of zero must still give a limit of
        // at least one cent.
        check(Haggle.terms(0L, Haggle.Kind.EXPERT, random).limit() >= 1, "worthless goods still cost a cent");
        helper.succeed();
    }

    /**
     * Drives Haggle.bid by hand. Each call takes the terms, her current asking price, her
     * remaining patience, the bid and the insult share, and it returns the outcome with her new
     * price and patience. The caller carries price and patience into the next call, as the
     * randomised loop at the end does.
     */
    @GameTest(template = TEMPLATE)
    public static void haggleRoundsEndInADealOrAWalk(GameTestHelper helper) {
        // A casual seller: asks 1000, will take 700, three rounds.
        Haggle.Terms t = new Haggle.Terms(Haggle.Kind.CASUAL, 1000L, 700L, 3);

        // Her price in the first round: deal.
        Haggle.Reply r = Haggle.bid(t, 1000L, 3, 1000L, INSULT);
        // A bid equal to her asking price of 1000 in the first round closes at once.
        check(r.outcome() == Haggle.Outcome.DEAL && r.price() == 1000L, "her price is a deal at her price");
        // More than she asks: still her price, nothing more.
        r = Haggle.bid(t, 1000L, 3, 5000L, INSULT);
        // A bid of 5000 is capped: the deal price is her asking price, never the bid.
        check(r.outcome() == Haggle.Outcome.DEAL && r.price() == 1000L, "more than she asks: still her price");
        // A stunt: gone.
        r = Haggle.bid(t, 1000L, 3, 279L, INSULT);
        // The insult line is 0.4 × 700 = 280 cents, so 279 is one cent under it and ends the talk.
        check(r.outcome() == Haggle.Outcome.INSULTED, "below 40 % of her limit: insulted");
        // Below her limit but not a stunt: annoyed, one round less, and she comes down only a fifth of the way.
        r = Haggle.bid(t, 1000L, 3, 600L, INSULT);
        // 600 is under the limit of 700 but above 280, so she moves only a fifth of the gap: 1000
        // − (1000 − 600) / 5 = 920. Her patience drops from 3 to 2.
        check(r.outcome() == Haggle.Outcome.ANNOYED && r.price() == 920L && r.patience() == 2,
                "below her limit: annoyed, a fifth of the way, one round less: " + r);
        // A fair bid: half-way.
        r = Haggle.bid(t, 920L, 2, 800L, INSULT);
        // From 920, a bid of 800 at or above the limit meets her half-way: 920 − (920 − 800) / 2 =
        // 860, with patience 1 left.
        check(r.outcome() == Haggle.Outcome.COUNTER && r.price() == 860L && r.patience() == 1,
                "a fair bid: half-way: " + r);
        // Last round, fair bid: she takes it.
        r = Haggle.bid(t, 860L, 1, 800L, INSULT);
        // With one round left, a bid of 800 that reaches the limit is taken as bid instead of
        // being countered.
        check(r.outcome() == Haggle.Outcome.DEAL && r.price() == 800L, "last round, fair bid: she takes it");
        // Last round, below her limit: goodbye.
        r = Haggle.bid(t, 860L, 1, 650L, INSULT);
        // With one round left, 650 is under the limit but over the insult line, so instead of a
        // concession she walks.
        check(r.outcome() == Haggle.Outcome.WALKS, "last round, below her limit: she walks");
        // Within 5 %: she takes it.
        r = Haggle.bid(t, 1000L, 3, 960L, INSULT);
        // 960 is within 5 % of 1000 (0.95 × 1000 = 950), so the bid itself becomes the price, even
        // in the first round.
        check(r.outcome() == Haggle.Outcome.DEAL && r.price() == 960L, "within 5 %: she takes the bid");
        // The counter-offer never goes below her limit nor above her ask.
        Haggle.Terms tight = new Haggle.Terms(Haggle.Kind.EXPERT, 710L, 700L, 4);
        // Ask 710 and limit 700 leave only ten cents of room; the bid of 690 is under the limit,
        // so the reply has to fit into 700 to 710 and still sit above the bid.
        r = Haggle.bid(tight, 710L, 4, 690L, INSULT);
        check(r.price() >= 700L && r.price() <= 710L && r.price() > 690L, "counter between limit and ask: " + r);
        // Randomised: every bid above the insult line is answered with something between limit and ask,
        // and the dialogue is over after at most as many bids as her rounds.
        var random = net.minecraft.util.RandomSource.create(11L);
        // 2000 random dialogues with markets from 100 to 100099 cents and a random kind, all drawn
        // from one seeded stream.
        for (int i = 0; i < 2000; i++) {
            Haggle.Terms terms = Haggle.terms(100 + random.nextInt(100_000),
                    Haggle.Kind.values()[random.nextInt(3)], random);
            long asking = terms.ask();
            int patience = terms.rounds();
            int bids = 0;
            while (true) {
                // Bids spread from 1 cent to about 1.1 × her current price, so some exceed her
                // ask, some fall under the insult line and the rest land in between.
                long bid = 1 + (long) (random.nextDouble() * asking * 1.1);
                r = Haggle.bid(terms, asking, patience, bid, INSULT);
                bids++;
                // A deal must fall between her limit and her price at that moment, whatever the
                // bid was.
                if (r.outcome() == Haggle.Outcome.DEAL) {
                    check(r.price() >= terms.limit() && r.price() <= asking, "deal within limit and ask: " + r);
                    break;
                }
                // Walking and insult end the dialogue with no price to check.
                if (r.outcome() == Haggle.Outcome.WALKS || r.outcome() == Haggle.Outcome.INSULTED) break;
                // Anything else is a counter or an annoyed concession; both must stay in the band
                // between limit and current price and cost exactly one round.
                check(r.price() >= terms.limit() && r.price() <= asking, "counter within limit and ask");
                check(r.patience() == patience - 1, "every counter costs a round");
                // Her reply becomes the next asking price and her patience the next patience, so
                // the loop plays a whole dialogue.
                asking = r.price();
                patience = r.patience();
            }
            // The count includes the final bid, so a dialogue that uses every round takes exactly
            // as many bids as her rounds, and never more.
            check(bids <= terms.rounds(), "over after at most " + terms.rounds() + " bids, took " + bids);
        }
        helper.succeed();
    }

    // -- the offer: nothing from the future ----------------------------------------------------

    @GameTest(template = TEMPLATE)
    public static void offerOnlyFromReleasedSets(GameTestHelper helper) {
        // Rolling on a day before any set is released must give an empty list rather than some
        // ware.
        check(SellerOffer.roll(LocalDate.of(1993, 8, 1), net.minecraft.util.RandomSource.create(1L), 0.5).isEmpty(),
                "before the first set (arcane, 05.08.1993) there is nothing to sell");
        // Three days across the range; each seeds its own stream from its epoch day, so a day's
        // 400 rolls repeat exactly.
        for (LocalDate day : List.of(LocalDate.of(1999, 3, 1), LocalDate.of(2000, 3, 1), LocalDate.of(2024, 6, 1))) {
            var random = net.minecraft.util.RandomSource.create(day.toEpochDay());
            int sealed = 0;
            int cards = 0;
            int holos = 0;
            for (int i = 0; i < 400; i++) {
                List<SellerOffer.Ware> wares = SellerOffer.roll(day, random, 0.30);
                // Each roll must bring at least one ware and at most 64.
                check(!wares.isEmpty() && wares.size() <= 64, "she brings something, at most 16");
                for (SellerOffer.Ware w : wares) {
                    check(w.value() > 0L, "every ware has a price that day");
                    // setOf covers cards, booster packs and displays; any other kind of ware gives
                    // null and fails here.
                    CardSet set = setOf(w.stack());
                    check(set != null, "a card, booster or display: " + w.stack());
                    // Release on or before the day is required; a set released that very day
                    // counts as out.
                    check(!day.isBefore(set.release()), set.id() + " is not out on " + day);
                    CardData card = CardItem.cardOf(w.stack());
                    if (card != null) {
                        cards++;
                        holos += card.holo() ? 1 : 0;
                        // A card's value must equal its price series for the stack's variant on
                        // that day exactly, with nothing added or taken off.
                        check(card.prices(CardItem.variantOf(w.stack())).at(day) == w.value(), "value = market price");
                    } else {
                        sealed++;
                        check(w.stack().has(ModComponents.BOOSTER_SEED.get()), "sealed goods carry their seed");
                    }
                }
            }
            // Counted over all 400 rolls of a day: at least one sealed ware, and more cards than
            // sealed wares.
            check(sealed > 0 && cards > sealed, "mostly cards, sometimes sealed on " + day + ": "
                    + cards + "/" + sealed);
            // Holos must appear but stay under a fifth of the cards: with 1000 cards, anywhere
            // from 1 to 199.
            check(holos > 0 && holos * 5 < cards, "holos are rare on " + day + ": " + holos + " of " + cards);
        }
        // 2000-03-01: First Tide 2 is out, Team Comet not yet.
        List<CardSet> early = SellerOffer.released(LocalDate.of(2000, 3, 1));
        // released(day) must include base4 and leave out base5 on this date, which tests the
        // release boundary between two neighbouring sets.
        check(early.stream().anyMatch(s -> s.id().equals("base4"))
                && early.stream().noneMatch(s -> s.id().equals("base5")), "on 2000-03-01 First Tide 2 is out, Team Comet not yet");
        helper.succeed();
    }

    /** The set a piece of stock is for — for cards, booster packs and displays alike. */
    private static CardSet setOf(net.minecraft.world.item.ItemStack stack) {
        // Tries the stack as a card first, then as a booster pack, then as a display; the result
        // is null if it is none of these.
        CardData card = CardItem.cardOf(stack);
        if (card != null) return card.set();
        CardSet pack = BoosterPackItem.setOf(stack);
        return pack != null ? pack : BoosterBoxItem.setOf(stack);
    }

    // -- the deal: money and goods, exactly ----------------------------------------------------

    private static List<net.minecraft.world.item.ItemStack> goods() {
        // Builds fresh stacks on every call: unlimited base1 cards 4 and 60 and a base1 booster
        // with seed 1234. The expected goods can thus be rebuilt and compared after the real ones
        // have changed hands.
        CardSet set = CardSets.get("base1");
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        out.add(CardItem.stack(set.card(4), Variant.UNLIMITED));
        out.add(CardItem.stack(set.card(60), Variant.UNLIMITED));
        out.add(BoosterPackItem.stack(set, Variant.UNLIMITED, 1234L));
        return out;
    }

    private static ServerPlayer owner(GameTestHelper helper, String name) {
        // A fresh random UUID gives a separate fake player for each call, so the owner and the
        // stranger in the buying test are different players.
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(java.util.UUID.randomUUID(), name));
    }

    /** A store, and a seller inside with fixed terms. */
    private static CitizenEntity seller(GameTestHelper helper, ServerPlayer owner, Haggle.Terms terms) {
        // Reuses the store layout from StoreGameTests, so the sign, shelf, register and outside
        // positions are the ones defined there.
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        shelf.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 9L));     // no empty store
        // Toggling once the owner is set and the shelf stocked opens the store; if it does not
        // trade, the check prints the scan status.
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        // Spawned as an ordinary customer outside, heading for the sign. Seller.setup then gives
        // her the three goods, a worth of 1000 cents and the fixed terms, and she must not count
        // as a collector.
        CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(c != null, "customer role missing");
        Seller.setup(level, c, goods(), 1_000L, terms);
        check(Seller.is(c) && !Customer.isCollector(c), "she is a seller, no collector");
        return c;
    }

    private static void near(ServerPlayer player, net.minecraft.world.entity.Entity c) {
        // One block along X puts the player right beside her when open or act is called.
        player.moveTo(c.getX() + 1, c.getY(), c.getZ());
    }

    /**
     * Sums the counts of main-inventory stacks that match in item and components; the counts
     * themselves are not compared, so a stack of 2 and a stack of 1 add up to 3.
     */
    private static int count(ServerPlayer player, net.minecraft.world.item.ItemStack like) {
        int n = 0;
        for (var s : player.getInventory().items) {
            if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(s, like)) n += s.getCount();
        }
        return n;
    }

    /** Runs {@code then} once the seller waits beside the register, then {@code after} until it passes. */
    private static void whenWaiting(GameTestHelper helper, CitizenEntity c, Runnable then, Runnable after) {
        // The flag sits in an array because the lambda cannot reassign a local; it keeps then from
        // running more than once.
        boolean[] done = {false};
        // succeedWhen runs the lambda each tick until it returns without throwing; a thrown
        // GameTestAssertException means try again next tick, up to the test's timeout.
        helper.succeedWhen(() -> {
            if (!done[0]) {
                // Until she reaches wait_owner, each tick stops here and then is not run.
                if (!"wait_owner".equals(Customer.state(c))) {
                    throw new net.minecraft.gametest.framework.GameTestAssertException(
                            "waiting for the seller to stand beside the register, state " + Customer.state(c));
                }
                then.run();
                done[0] = true;
            }
            // after runs on the same tick as then and again on each later tick until it passes, so
            // a result that takes a few ticks, such as her walking out, is still seen. The discard
            // below is reached only once after has passed.
            after.run();
            c.discard();                                 // leave the platform clear for the next test
        });
    }

    /**
     * A timeout of 2400 ticks, two minutes of game time, gives her room to walk in from outside to
     * the register.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void buyingPaysExactlyAndGivesExactlyTheGoods(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_owner");
        ServerLevel level = helper.getLevel();
        // Casual terms: she asks 1500, will go down to 900, and has three rounds.
        CitizenEntity c = seller(helper, owner, new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 900L, 3));
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // The shelf count before the deal, to show that her sale never touches the store's own
        // stock.
        int shelfBefore = ((ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF)).count();
        // 10000 cents is well above her ask of 1500, so money never blocks this deal.
        MoneyAPI.deposit(level.getServer(), sign.account(), 10_000L);
        // An array, so that then can store the balance and after can read it on later ticks.
        long[] before = new long[1];
        whenWaiting(helper, c, () -> {
            // The haggling leaves the shelves and the register alone: her goods are her own.
            check(Customer.cart(level, c).isEmpty(), "she took nothing off the shelves");
            near(owner, c);
            // Only the owner trades.
            ServerPlayer stranger = owner(helper, "seller_test_stranger");
            near(stranger, c);
            // The stranger stands just as close, so INVALID comes from who he is, not from where
            // he stands.
            check(Seller.act(level, stranger, c, Seller.Action.ACCEPT, 0L) == Seller.Result.INVALID, "only the owner buys");
            // Haggle: she starts at 1500, the limit is 900, three rounds.
            before[0] = MoneyAPI.balance(level.getServer(), sign.account());
            check(Seller.open(level, owner, c) == Seller.Result.OPENED, "the screen opens for the owner");
            // Bid 1200 against her 1500: the half-way counter is 1500 − (1500 − 1200) / 2 = 1350,
            // which leaves patience 2.
            Seller.Result r = Seller.act(level, owner, c, Seller.Action.BID, 1200L);
            check(r == Seller.Result.COUNTER && Seller.asking(c) == 1350L && Seller.patience(c) == 2,
                    "a fair bid: she counters half-way, " + r + " " + Seller.asking(c));
            // Nothing has changed hands yet.
            check(MoneyAPI.balance(level.getServer(), sign.account()) == before[0], "no money moves while haggling");
            // Accepting her counter closes the deal.
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.DEAL,
                    "accepting her price is a deal");
            // The deal runs once.
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.INVALID, "and only once");
        }, () -> {
            // The account lost exactly the accepted counter of 1350, neither her first ask of 1500
            // nor the bid of 1200.
            check(MoneyAPI.balance(level.getServer(), sign.account()) == before[0] - 1350L,
                    "exactly her price left the account: "
                            + (before[0] - MoneyAPI.balance(level.getServer(), sign.account())));
            // goods() rebuilds the same three stacks, so each must be found exactly once by item
            // and components.
            for (var g : goods()) {
                check(count(owner, g) == 1, "exactly one of " + g + " in the owner's inventory, " + count(owner, g));
            }
            // The fake owner started with an empty inventory, so three items in all means nothing
            // extra was handed over.
            int total = 0;
            for (var s : owner.getInventory().items) total += s.getCount();
            check(total == 3, "nothing else: " + total);
            check(Seller.offer(level, c).isEmpty(), "she has nothing left");
            check("leave".equals(Customer.state(c)), "she leaves");
            // 1.0 is the reputation the patience test expects when nothing has changed it, so a
            // value above it shows the deal counted.
            check(sign.reputation().value() > 1.0, "a deal raises the reputation");
            check(((ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF)).count() == shelfBefore,
                    "the shelf is untouched");
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void noMoneyNoDeal(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_poor");
        ServerLevel level = helper.getLevel();
        // Expert terms asking 1500 with two rounds; only ACCEPT is tried, at her full price.
        CitizenEntity c = seller(helper, owner, new Haggle.Terms(Haggle.Kind.EXPERT, 1500L, 1200L, 2));
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        whenWaiting(helper, c, () -> {
            near(owner, c);
            long balance = MoneyAPI.balance(level.getServer(), sign.account());
            // Empties the account whatever it held, so that after the deposit it holds exactly
            // 1000.
            if (balance > 0) MoneyAPI.withdraw(level.getServer(), sign.account(), balance);
            MoneyAPI.deposit(level.getServer(), sign.account(), 1_000L);            // less than her ask
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.NO_MONEY,
                    "1000 cents do not pay 1500");
        }, () -> {
            // NO_MONEY must leave everything as it was: the 1000 cents, her three goods, the empty
            // inventory, her waiting state and her price.
            check(MoneyAPI.balance(level.getServer(), sign.account()) == 1_000L, "the account is untouched");
            check(Seller.offer(level, c).size() == 3, "she keeps all her goods");
            check(owner.getInventory().isEmpty(), "the owner got nothing");
            check("wait_owner".equals(Customer.state(c)) && Seller.asking(c) == 1500L, "she still waits, same price");
        });
    }

    // -- impatience: she gives up, and the store hears about it --------------------------------

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void insultingBidDrivesHerOff(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_cheeky");
        ServerLevel level = helper.getLevel();
        // A limit of 1000 puts the insult line at 0.4 × 1000 = 400 cents; the four rounds show
        // that remaining patience does not keep her from leaving after an insult.
        CitizenEntity c = seller(helper, owner, new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 1000L, 4));
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        MoneyAPI.deposit(level.getServer(), sign.account(), 10_000L);
        long[] before = new long[1];
        whenWaiting(helper, c, () -> {
            near(owner, c);
            before[0] = MoneyAPI.balance(level.getServer(), sign.account());
            // Below 40 % of her limit: gone, patience and all.
            check(Seller.act(level, owner, c, Seller.Action.BID, 100L) == Seller.Result.GONE, "10 % of her limit: gone");
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.INVALID, "no deal after that");
        }, () -> {
            check("leave".equals(Customer.state(c)), "she leaves");
            // An insult lowers the reputation, unlike leaving from lost patience, which leaves it
            // at 1.0.
            check(sign.reputation().value() < 1.0, "the store's reputation suffers");
            check(MoneyAPI.balance(level.getServer(), sign.account()) == before[0], "no money moved");
            check(owner.getInventory().isEmpty(), "the owner got nothing");
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void closedStoreSendsHerHome(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_close");
        ServerLevel level = helper.getLevel();
        CitizenEntity c = seller(helper, owner, new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 1000L, 3));
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // This second toggle closes what seller() opened; her leaving is checked on later ticks,
        // once she has reacted to the closed store.
        whenWaiting(helper, c, () -> { sign.toggle(owner); check(!sign.isOpen(), "closed"); }, () -> {
            check("leave".equals(Customer.state(c)), "she goes home, state " + Customer.state(c));
            near(owner, c);
            // On her way out no one can haggle with her, even the owner standing beside her.
            check(Seller.open(level, owner, c) == Seller.Result.INVALID, "no haggle on the way out");
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void sheStandsBesideAndDoesNotBlockACustomer(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_beside");
        ServerLevel level = helper.getLevel();
        CitizenEntity seller = seller(helper, owner, new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 900L, 3));
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // A cheap booster, so the customer buys it.
        long market = Market.boosterPrice(level, CardSets.get("base1"));
        // A quarter of the booster's market price, and at least one cent, makes the shelf pack a
        // bargain: a market of 400 gives 100.
        sign.setPrice(new Product("base1", Variant.UNLIMITED), Math.max(1L, market / 4L));
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        // The server's shared fake player serves the register.
        ServerPlayer cashier = FakePlayerFactory.getMinecraft(level);
        // The balance before the customer's purchase, compared only once she has paid and left.
        long before = MoneyAPI.balance(level.getServer(), sign.account());
        // Arrays let the polling lambda keep its progress across ticks: which customer came, and
        // which stages are done.
        CitizenEntity[] customer = new CitizenEntity[1];
        boolean[] checkedBeside = {false};
        boolean[] served = {false};

        // Three stages in one poll: wait for the seller beside the register, then for the new
        // customer to be ready to pay, then for her to leave. Each stage throws to wait and sets
        // its flag when done, so a finished stage is not repeated.
        helper.succeedWhen(() -> {
            if (!checkedBeside[0]) {
                if (!"wait_owner".equals(Customer.state(seller))) {
                    throw new net.minecraft.gametest.framework.GameTestAssertException(
                            "waiting for the seller to stand beside the register, state " + Customer.state(seller));
                }
                // She has not queued: the register is empty and she waits close by.
                check(register.size() == 0, "she never joins the queue, has " + register.size() + " in it");
                // The straight-line distance from her to the centre of the register block, taken
                // as the square root of distanceToSqr.
                double toRegister = Math.sqrt(seller.distanceToSqr(helper.absolutePos(StoreGameTests.REGISTER).getCenter()));
                check(toRegister <= 8.0, "she waits near the register, not off somewhere: " + toRegister + " blocks away");
                // Now a customer comes in to buy.
                customer[0] = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                        helper.absolutePos(StoreGameTests.SIGN));
                check(customer[0] != null, "customer role missing");
                checkedBeside[0] = true;
            }
            if (!served[0]) {
                // readyToPay decides when the customer is at the register; until then each tick
                // stops here.
                if (!Customer.readyToPay(level, customer[0], register)) {
                    throw new net.minecraft.gametest.framework.GameTestAssertException(
                            "waiting for the customer at the register, state " + Customer.state(customer[0]));
                }
                // The seller is still not in the queue: the register's front is the customer.
                CitizenEntity front = register.front(level);
                // The customer must be at the front of the queue, compared by UUID, with the
                // seller nowhere in front of her.
                check(front != null && front.getUUID().equals(customer[0].getUUID()),
                        "the seller does not sit in front of her: the customer is at the front, front is " + front);
                // Serving as cashier runs the sale, and the store's account is expected to rise by
                // the booster's price.
                register.serve(cashier);
                served[0] = true;
            }
            // Either condition counts: the customer may be leaving or already removed from the
            // world.
            if (!"leave".equals(Customer.state(customer[0])) && !customer[0].isRemoved()) {
                throw new net.minecraft.gametest.framework.GameTestAssertException("waiting for the customer to leave after paying");
            }
            check(MoneyAPI.balance(level.getServer(), sign.account()) > before,
                    "her purchase is paid");
            // The seller is still waiting after the sale, so serving the queue neither served nor
            // dismissed her.
            check("wait_owner".equals(Customer.state(seller)), "the seller still just waits, untouched");
            seller.discard();
            customer[0].discard();
        });
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void patienceRunsOutWithoutTalkingToHer(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_patience");
        ServerLevel level = helper.getLevel();
        CitizenEntity c = seller(helper, owner, new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 900L, 3));
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // Sets QueueSince back by the configured patience times 20 ticks per second, plus one
        // tick, so her patience has run out without anyone talking to her.
        whenWaiting(helper, c, () -> Customer.data(c).putLong("QueueSince",
                level.getGameTime() - ((Integer) Config.PATIENCE.get()).intValue() * 20L - 1L),
            () -> {
                check("leave".equals(Customer.state(c)), "she gives up and leaves, state " + Customer.state(c));
                // The reputation stays exactly 1.0: a seller who gives up on her own costs the
                // store nothing, unlike an insult.
                check(sign.reputation().value() == 1.0, "leaving unattended costs the store nothing");
            });
    }

    /**
     * A short timeout of 300 ticks, since the test only waits for her state to change away from
     * queue.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 300)
    public static void oldQueuedSellerMovesBesideTheRegister(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_migrate");
        ServerLevel level = helper.getLevel();
        CitizenEntity c = seller(helper, owner, new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 900L, 3));
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        // An old save: she is standing in the queue.
        Customer.data(c).putString("State", "queue");
        // The register position is stored as a packed long from BlockPos.asLong.
        Customer.data(c).putLong("Register", helper.absolutePos(StoreGameTests.REGISTER).asLong());
        // Joining the register by UUID puts her in its queue, so the size checks can show she is
        // taken out again.
        register.join(level, c.getUUID());
        check(register.size() == 1, "set up as if from an old save: she is in the queue");
        helper.succeedWhen(() -> {
            // Polls until her state is no longer queue; only then are her new state and the
            // emptied queue checked.
            if ("queue".equals(Customer.state(c))) {
                throw new net.minecraft.gametest.framework.GameTestAssertException("waiting for her to be moved out of the queue");
            }
            check("wait_owner".equals(Customer.state(c)), "she moved beside the register, state " + Customer.state(c));
            check(register.size() == 0, "and off the register's queue, has " + register.size());
            c.discard();
        });
    }

    // -- her goods on disk ---------------------------------------------------------------------

    @GameTest(template = TEMPLATE)
    public static void offerIsSavedWithHer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A bare customer with no store around her: the test is only about her data, so nothing
        // has to be open.
        CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(c != null, "customer role missing");
        Haggle.Terms terms = new Haggle.Terms(Haggle.Kind.CLUELESS, 777L, 333L, 4);
        List<net.minecraft.world.item.ItemStack> goods = goods();
        // A base1 display with seed 55 joins the three usual goods, so a card, a booster and a
        // display can each be valued below.
        goods.add(BoosterBoxItem.stack("base1", Variant.UNLIMITED, 55L, null));
        Seller.setup(level, c, goods, 4242L, terms);

        // saveWithoutId writes her data into the tag; after the discard, a new entity of the same
        // type loads it, so everything checked next comes from the tag alone.
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        c.saveWithoutId(saved);
        c.discard();
        net.minecraft.world.entity.Entity loaded = c.getType().create(level);
        check(loaded instanceof CitizenEntity, "a citizen again");
        CitizenEntity copy = (CitizenEntity) loaded;
        copy.load(saved);

        check(Seller.is(copy), "still a seller");
        // The terms must compare equal, and the asking price and patience must come back as the
        // ask of 777 and the 4 rounds that setup started her with.
        check(Seller.terms(copy).equals(terms), "same terms: " + Seller.terms(copy));
        check(Seller.worth(copy) == 4242L && Seller.asking(copy) == 777L && Seller.patience(copy) == 4,
                "same numbers");
        List<net.minecraft.world.item.ItemStack> back = Seller.offer(level, copy);
        check(back.size() == goods.size(), "same number of goods");
        // Compared index by index, so the order of her goods has to survive the round trip too.
        for (int i = 0; i < goods.size(); i++) {
            check(net.minecraft.world.item.ItemStack.isSameItemSameComponents(back.get(i), goods.get(i)),
                    "same ware " + i + ": " + back.get(i));
        }
        // The test day has prices, and the seller's wares are worth their market value then.
        check(Market.cardPrice(level, CardSets.get("base1").card(4)) > 0L, "a price on the test day");
        // Index 0 is card 4, index 2 the booster and index 3 the display; each must be valued at
        // its plain market price on the level's day.
        check(Seller.value(level, goods.get(0)) == Market.cardPrice(level, CardSets.get("base1").card(4)),
                "value of a card");
        check(Seller.value(level, goods.get(2)) == Market.boosterPrice(level, CardSets.get("base1")),
                "value of a booster");
        check(Seller.value(level, goods.get(3)) == Market.boxPrice(level, CardSets.get("base1")),
                "value of a display");
        helper.succeed();
    }

    /** A drawn seller brings goods priced on today's market, and fresh terms. */
    @GameTest(template = TEMPLATE)
    public static void drawnSellerBringsTodaysGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // Ten sellers drawn by Seller.spawn; each is checked and then discarded.
        for (int i = 0; i < 10; i++) {
            CitizenEntity c = Seller.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                    helper.absolutePos(StoreGameTests.SIGN));
            check(c != null, "a seller came");
            List<net.minecraft.world.item.ItemStack> goods = Seller.offer(level, c);
            check(!goods.isEmpty(), "with goods");
            long worth = 0L;
            for (net.minecraft.world.item.ItemStack g : goods) {
                long v = Seller.value(level, g);
                check(v > 0L, "each has a price today: " + g);
                // Value times stack count, so a stack of three cards at 200 cents adds 600.
                worth += v * g.getCount();
            }
            check(worth == Seller.worth(c), "worth = market value of her goods today");
            Haggle.Terms t = Seller.terms(c);
            // A freshly drawn seller must have her asking price equal to her ask and her patience
            // equal to her rounds, and at least minRounds.
            check(t.ask() > t.limit() && Seller.asking(c) == t.ask()
                    && Seller.patience(c) >= Haggle.minRounds() && Seller.patience(c) == t.rounds(), "fresh terms");
            check(Seller.offer(level, c).size() <= 64, "at most 64 stacks");
            c.discard();
        }
        helper.succeed();
    }

    // -- what is in the hand: stack for stack, exactly -------------------------------------------

    /** Restrict the mix to one lot type — 1.0 for it, 0.0 for every other. */
    private static SellerOffer.Settings only(SellerOffer.Type type) {
        // Every weight is 0 or 1, so every lot is drawn from the one type with weight. The range
        // and share settings come from DEFAULT unchanged, and the last argument is set to 0.
        SellerOffer.Settings d = SellerOffer.Settings.DEFAULT;
        return new SellerOffer.Settings(
                type == SellerOffer.Type.SMALL ? 1 : 0, type == SellerOffer.Type.BULK ? 1 : 0,
                type == SellerOffer.Type.COLLECTION ? 1 : 0, type == SellerOffer.Type.ATTIC ? 1 : 0,
                type == SellerOffer.Type.SEALED ? 1 : 0, type == SellerOffer.Type.GRADED ? 1 : 0,
                d.bulkMin(), d.bulkMax(), d.collectionMin(), d.collectionMax(), d.sealedShare(),
                d.scanned(), 0);
    }

    /** One stock piece as a key that also includes its components. */
    private static String key(net.minecraft.world.item.ItemStack s) {
        // Component entries become key=value strings.
        List<String> parts = new ArrayList<>();
        s.getComponentsPatch().entrySet().forEach(e -> parts.add(e.getKey() + "=" + e.getValue()));
        // Sorting makes the key independent of the order in which the patch lists its entries.
        parts.sort(null);
        // The count is not part of the key, so stacks with the same item and components share one
        // key and the caller sums their counts.
        return "item:" + s.getItem() + parts;
    }

    /** What a pile of stock holds, card for card and piece for piece — for comparing piles. */
    private static Map<String, Long> contents(List<net.minecraft.world.item.ItemStack> goods) {
        // A TreeMap keeps keys sorted, so two piles compare with equals and print in the same
        // order.
        Map<String, Long> out = new java.util.TreeMap<>();
        for (net.minecraft.world.item.ItemStack g : goods) {
            var box = g.get(ModComponents.CARD_BOX.get());
            var binder = Binder.data(g);
            var cabinet = g.get(ModComponents.STORAGE_CABINET.get());
            List<net.minecraft.world.item.ItemStack> bulk = BulkBoxBlock.contents(g);
            // Bulk boxes are tried first and opened recursively; a stack of two boxes adds its
            // contents twice.
            if (bulk != null) {
                // merged returns a copy that already holds the old totals, so putAll replaces each
                // key with the combined sum rather than adding the box twice.
                out.putAll(merged(out, contents(bulk), g.getCount()));
            } else if (box != null) {
                // Card box entries count their copies times the number of boxes in the stack,
                // keyed by the card.
                box.entries().forEach(e -> out.merge("card:" + e.card(), (long) e.count() * g.getCount(), Long::sum));
            } else if (binder != null) {
                // Each binder entry holds one card, so each entry adds one per binder in the
                // stack.
                binder.cards().forEach(e -> out.merge("card:" + e.card(), (long) g.getCount(), Long::sum));
            } else if (cabinet != null) {
                // Cabinet items are keyed by item and components and are not opened further.
                cabinet.items().forEach(s -> out.merge(key(s), (long) s.getCount() * g.getCount(), Long::sum));
            } else if (Binder.plainCard(g) != null) {
                // A plain card gets the same card key that card boxes and binders use, so a loose
                // card and a boxed one count together.
                out.merge("card:" + Binder.plainCard(g), (long) g.getCount(), Long::sum);
            } else {
                // Anything else, such as sealed goods or slabs, falls back to the full item key.
                out.merge(key(g), (long) g.getCount(), Long::sum);
            }
        }
        return out;
    }

    /** A copy with another pile added {@code times} times over. */
    private static Map<String, Long> merged(Map<String, Long> into, Map<String, Long> add, int times) {
        // Example: adding {card:x = 2} three times to a map that holds card:x = 1 gives card:x =
        // 7; the input maps stay unchanged.
        Map<String, Long> out = new java.util.TreeMap<>(into);
        add.forEach((k, v) -> out.merge(k, v * times, Long::sum));
        return out;
    }

    /**
     * Builds a failure message: the first wanted key whose count differs, along with the first key
     * present that was not wanted.
     */
    private static String diff(Map<String, Long> got, Map<String, Long> want) {
        for (var e : want.entrySet()) {
            if (!e.getValue().equals(got.get(e.getKey()))) {
                return "want " + e.getKey() + " x" + e.getValue() + ", got x" + got.get(e.getKey())
                        + "; got keys not wanted: " + got.keySet().stream().filter(k -> !want.containsKey(k)).findFirst().orElse("-");
            }
        }
        // Reached when every wanted count matches, so any difference must be an extra key; if
        // there is none, it ends in "extra -".
        return "extra " + got.keySet().stream().filter(k -> !want.containsKey(k)).findFirst().orElse("-");
    }

    /** The pieces as a player would see them in the hand, boxes taken apart. */
    private static List<net.minecraft.world.item.ItemStack> pieces(List<net.minecraft.world.item.ItemStack> goods) {
        // Opens each container one level: card box entries become card stacks with their counts,
        // and each binder entry becomes one card. Unlike contents, a container's own stack count
        // is not multiplied in, and nested containers are not opened further.
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        for (net.minecraft.world.item.ItemStack g : goods) {
            var box = g.get(ModComponents.CARD_BOX.get());
            var binder = Binder.data(g);
            var cabinet = g.get(ModComponents.STORAGE_CABINET.get());
            List<net.minecraft.world.item.ItemStack> bulk = BulkBoxBlock.contents(g);
            if (bulk != null) {
                out.addAll(bulk);
            } else if (box != null) {
                box.entries().forEach(e -> out.add(Binder.cardStack(e.card()).copyWithCount(e.count())));
            } else if (binder != null) {
                binder.cards().forEach(e -> out.add(Binder.cardStack(e.card())));
            } else if (cabinet != null) {
                out.addAll(cabinet.items());
            } else {
                out.add(g);
            }
        }
        return out;
    }

    // -- lot types and lot values ---------------------------------------------------------------

    /**
     * The mix: every type shows up, values spread over every order of magnitude, everything in the hand is
     * released and priced, and every lot fits the store's budget.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void lotTypesAndValuesSpread(GameTestHelper helper) {
        // The collector has her own test: here, the house mix.
        SellerOffer.Settings settings = SellerOffer.Settings.DEFAULT.withCollectorShare(0.0);
        // The empty-before-release rule must hold for lot() just as for roll().
        check(SellerOffer.lot(LocalDate.of(1993, 8, 1), net.minecraft.util.RandomSource.create(1L),
                settings, CAP).isEmpty(), "before the first set (arcane, 05.08.1993) there is nothing to sell");
        // The sum of all weights turns each weight into an expected share of lots.
        double sum = 0;
        for (SellerOffer.Type t : SellerOffer.Type.values()) sum += settings.weight(t);

        for (LocalDate day : List.of(LocalDate.of(1999, 6, 1), LocalDate.of(2002, 6, 1), LocalDate.of(2024, 6, 1))) {
            // Seeded from the epoch day times 31, so each day has its own repeatable stream.
            var random = net.minecraft.util.RandomSource.create(day.toEpochDay() * 31);
            EnumMap<SellerOffer.Type, List<Long>> values = new EnumMap<>(SellerOffer.Type.class);
            // 600 lots per day, which is also the divisor for the shares and percentages below.
            int n = 600;
            for (int i = 0; i < n; i++) {
                SellerOffer.Lot lot = SellerOffer.lot(day, random, settings, CAP);
                check(!lot.isEmpty() && lot.wares().size() <= 64, "a lot, at most 64 stacks");
                // Lot totals are grouped by type for the report and the share checks.
                values.computeIfAbsent(lot.type(), k -> new ArrayList<>()).add(lot.total());
                List<net.minecraft.world.item.ItemStack> goods = new ArrayList<>();
                for (SellerOffer.Ware w : lot.wares()) {
                    check(w.value() > 0L, "every ware has a price that day: " + w.stack());
                    // Each ware's value must equal SellerOffer.worth on that day, the same
                    // function later applied to the unpacked pieces.
                    check(w.value() == SellerOffer.worth(day, w.stack()), "ware value = its worth that day");
                    goods.add(w.stack());
                }
                // Everything in the hand is released, and every piece has a price.
                for (net.minecraft.world.item.ItemStack p : pieces(goods)) {
                    CardSet set = setOfAny(p);
                    check(set != null, "a card, booster, display, product or slab: " + p);
                    check(!day.isBefore(set.release()), set.id() + " is not out on " + day);
                    check(SellerOffer.worth(day, p) > 0L, "every piece has a price that day: " + p);
                }
                // A lot over the cap passes only if it is a single piece.
                check(lot.total() <= CAP || pieces(goods).size() == 1, "within the cap: " + lot.total());
                // Each type delivers what it promises.
                SellerSummary s = SellerSummary.of(lot.type(), goods, day);
                check(s.value() == lot.total(), "summary value = lot value");
                if (lot.type() == SellerOffer.Type.BULK) {
                    check(s.cards() >= 100 && s.cards() <= 1000, "a bulk box holds 100-1000 cards: " + s.cards());
                    // top holds the summary's best lines; none of them may have a foil rarity.
                    check(s.top().stream().noneMatch(l -> CardItem.cardOf(l.stack()).rarity().foil()),
                            "no holos in bulk");
                }
                if (lot.type() == SellerOffer.Type.COLLECTION) {
                    check(s.cards() >= 1 && s.cards() <= 700, "a collection: " + s.cards());
                    // Maps every piece to its set id; exactly one distinct id means the whole
                    // collection comes from one set.
                    check(pieces(goods).stream().map(pc -> CardItem.cardOf(pc).set().id()).distinct().count() == 1,
                            "a collection is one set");
                }
                if (lot.type() == SellerOffer.Type.ATTIC) {
                    // Attic pieces must come from sets that are not modern and were released no
                    // later than atticUntilYear, with at least one holo among them.
                    check(pieces(goods).stream().allMatch(pc -> !CardItem.cardOf(pc).set().modern()
                            && CardItem.cardOf(pc).set().release().getYear() <= SellerOffer.atticUntilYear()),
                            "attic = old WotC");
                    check(pieces(goods).stream().anyMatch(pc -> CardItem.cardOf(pc).holo()), "an attic find has holos");
                }
                if (lot.type() == SellerOffer.Type.SEALED) {
                    check(s.cards() == 0 && s.sealed() >= 1 && s.sealed() <= SellerOffer.sealedMax(), "sealed only: " + s.sealed());
                }
                if (lot.type() == SellerOffer.Type.GRADED) {
                    // Graded: every piece in hand is something you could grade — a slab, or a scanned card.
                    check(goods.stream().allMatch(g -> CardValue.ref(g) != null && !CardValue.unscanned(g)),
                            "graded: only slabs and scanned cards");
                }
            }
            // The report.
            StringBuilder log = new StringBuilder("Seller lots on " + day + ":");
            List<Long> all = new ArrayList<>();
            for (var e : values.entrySet()) {
                List<Long> v = new ArrayList<>(e.getValue());
                v.sort(null);
                all.addAll(v);
                // Per type: its share of the 600 lots as a whole percent (integer division, so 149
                // lots give 24 %), and median and 90th-percentile totals in dollars from cents.
                log.append(String.format(Locale.ROOT, " %s %d%% median %.0f$ p90 %.0f$;", e.getKey().id(),
                        100 * v.size() / n, v.get(v.size() / 2) / 100.0, v.get(v.size() * 9 / 10) / 100.0));
            }
            all.sort(null);
            // The indices size / 2, size / 10 and size × 9 / 10 into the sorted list give the
            // median, p10 and p90 without interpolation.
            TCGPacks.LOGGER.info("{} all: median {} $, p10 {} $, p90 {} $", log,
                    all.get(all.size() / 2) / 100.0, all.get(all.size() / 10) / 100.0, all.get(all.size() * 9 / 10) / 100.0);

            // The mix: every type shows up, roughly in proportion to its weight.
            for (SellerOffer.Type t : SellerOffer.Type.values()) {
                // The expected share is the weight over the sum; the observed share is the type's
                // lots over 600.
                double want = settings.weight(t) / sum;
                double got = (double) values.getOrDefault(t, List.of()).size() / n;
                // Only the 1999 day is before 2001, and on that day no attic lot may appear at
                // all.
                if (t == SellerOffer.Type.ATTIC && day.getYear() < 2001) {
                    check(got == 0.0, "no attic find in " + day.getYear());
                } else if (t == SellerOffer.Type.SMALL) {
                    // the rest is filled up with it
                } else if (t == SellerOffer.Type.ANTIQUE || t == SellerOffer.Type.CIGAR_BOX || t == SellerOffer.Type.COLLECTIBLE) {
                    // These come only from the antique seller at the bus stop; see AntiqueSellerGameTests.
                    check(got == 0.0, t.id() + " only from the bus stop's own draw (AntiqueSellerGameTests)");
                } else {
                    // Shares must land between half and 1.8 times the expected share: an expected
                    // 0.20 accepts anything above 0.10 and below 0.36.
                    check(got > want * 0.5 && got < want * 1.8, t.id() + " share " + got + " near " + want + " on " + day);
                }
            }

            // The typical lot value.
            long median = all.get(all.size() / 2);
            // The median lot must lie between 5000 and 300000 cents, that is 50 $ to 3000 $.
            check(median >= 5_000L && median <= 300_000L, "typical lot 50-3000 $ on " + day + ": " + median);
        }

        // The budget cap: a dry store gets small lots — but always something.
        check(SellerOffer.cap(-1, 0.8, 3_000L, 1_000_000L) == 1_000_000L, "no sign: the ceiling");
        check(SellerOffer.cap(0L, 0.8, 3_000L, 1_000_000L) == 3_000L, "empty account: the floor");
        check(SellerOffer.cap(100_000L, 0.8, 3_000L, 1_000_000L) == 80_000L, "1000 $: 800 $");
        check(SellerOffer.cap(10_000_000L, 0.8, 3_000L, 1_000_000L) == 1_000_000L, "rich store: the ceiling");
        // A poor store's lots stay within its cap; only a lot of a single piece may exceed it.
        var random = net.minecraft.util.RandomSource.create(77L);
        // 200 lots on a 3000-cent cap, the floor an empty account gets.
        for (int i = 0; i < 200; i++) {
            SellerOffer.Lot lot = SellerOffer.lot(LocalDate.of(2024, 6, 1), random, settings, 3_000L);
            List<net.minecraft.world.item.ItemStack> goods = lot.wares().stream().map(SellerOffer.Ware::stack).toList();
            check(lot.total() <= 3_000L || pieces(goods).size() == 1,
                    "a poor store gets lots it can pay: " + lot.total());
        }
        helper.succeed();
    }

    /** A piece of stock's own set — slabs and sealed products included. */
    private static CardSet setOfAny(net.minecraft.world.item.ItemStack stack) {
        // Card references come first, so slabs and scanned cards are covered; a reference that
        // does not resolve gives null. Sealed products come next, then the cards, packs and
        // displays that setOf handles.
        CardRef ref = CardValue.ref(stack);
        if (ref != null) {
            CardData card = ref.resolve();
            return card == null ? null : card.set();
        }
        SealedProduct product = SealedProductItem.productOf(stack);
        if (product != null) return product.set();
        return setOf(stack);
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void bigLotsComePacked(GameTestHelper helper) {
        LocalDate day = LocalDate.of(2024, 6, 1);
        var random = net.minecraft.util.RandomSource.create(3L);

        // Bulk: boxes only — cards poured in, boxes as needed, capped by how many fit.
        for (int i = 0; i < 40; i++) {
            // only(BULK) gives every other type weight 0, so the type check confirms the weights
            // are obeyed.
            SellerOffer.Lot bulk = SellerOffer.lot(day, random, only(SellerOffer.Type.BULK), CAP);
            check(bulk.type() == SellerOffer.Type.BULK, "bulk");
            int cards = 0;
            for (SellerOffer.Ware w : bulk.wares()) {
                List<net.minecraft.world.item.ItemStack> in = BulkBoxBlock.contents(w.stack());
                check(in != null, "bulk comes in bulk boxes only, not loose: " + w.stack());
                // A box may hold at most 216 entries, and every one of them must be a card.
                check(in.size() <= 216 && in.stream().allMatch(BulkBoxBlockEntity::isCard),
                        "a box holds only cards, as many as fit");
                // BulkBoxBlock.cards gives the number of cards in one box; the loop sums them over
                // the lot's boxes.
                cards += BulkBoxBlock.cards(w.stack());
            }
            check(bulk.wares().size() <= 4, "bulk is a few boxes, not hundreds of stacks: " + bulk.wares().size());
            check(cards > 0, "the cards are in the boxes");
        }

        // Collection: a binder for nearly complete sets — or a few loose stacks for a partial.
        boolean binder = false;
        // 60 collection lots; a binder only has to turn up in one of them.
        for (int i = 0; i < 60; i++) {
            SellerOffer.Lot coll = SellerOffer.lot(day, random, only(SellerOffer.Type.COLLECTION), CAP);
            List<net.minecraft.world.item.ItemStack> goods = coll.wares().stream().map(SellerOffer.Ware::stack).toList();
            for (net.minecraft.world.item.ItemStack g : goods) {
                BinderData data = Binder.data(g);
                if (data != null) {
                    binder = true;
                    check(data.modeEnum() == BinderMode.MASTER, "a Master binder");
                    // A binder is used only when its cards reach binderShare of the set's total:
                    // were the share 0.9 and the set 100 cards, at least 90 would be needed.
                    check(data.cards().size() >= SellerOffer.binderShare() * Binder.total(data),
                            "only a nearly complete set comes in a binder");
                    for (var e : data.cards()) {
                        // Binder.accepts checks each card against the slot it sits in, so no card
                        // is in another card's place.
                        check(Binder.accepts(data, e.slot(), e.card()), "every card in its own sleeve");
                    }
                }
            }
            // At most two containers plus looseMax loose stacks per collection.
            check(goods.size() <= 2 + SellerOffer.looseMax(), "binder, box or a few loose stacks: " + goods.size());
        }
        check(binder, "some collections come in a binder");

        // Sealed: a few loose pieces, more go into a storage cabinet.
        boolean cabinet = false;
        for (int i = 0; i < 60; i++) {
            SellerOffer.Lot sealed = SellerOffer.lot(day, random, only(SellerOffer.Type.SEALED), CAP);
            List<net.minecraft.world.item.ItemStack> goods = sealed.wares().stream().map(SellerOffer.Ware::stack).toList();
            int loose = 0;
            for (net.minecraft.world.item.ItemStack g : goods) {
                if (g.has(ModComponents.STORAGE_CABINET.get())) {
                    cabinet = true;
                    // A cabinet is used only when there are more sealed pieces than looseMax, and
                    // it may hold only what StorageCabinetContents accepts.
                    check(g.get(ModComponents.STORAGE_CABINET.get()).items().size() > SellerOffer.looseMax(),
                            "a cabinet only for more than " + SellerOffer.looseMax());
                    check(g.get(ModComponents.STORAGE_CABINET.get()).items().stream()
                            .allMatch(StorageCabinetContents::accepts), "only what a cabinet takes");
                } else {
                    loose++;
                }
            }
            // Stacks outside cabinets count as loose and are capped at looseMax.
            check(loose <= SellerOffer.looseMax(), "at most " + SellerOffer.looseMax() + " loose sealed pieces");
        }
        check(cabinet, "a big sealed stock comes in a storage cabinet");

        // Graded: slabs and scanned cards — never poured into a box.
        for (int i = 0; i < 30; i++) {
            SellerOffer.Lot graded = SellerOffer.lot(day, random, only(SellerOffer.Type.GRADED), CAP);
            for (SellerOffer.Ware w : graded.wares()) {
                // No graded ware may be a card box or a bulk box.
                check(!w.stack().has(ModComponents.CARD_BOX.get()) && BulkBoxBlock.contents(w.stack()) == null,
                        "scanned cards and slabs never go into a box");
            }
        }
        helper.succeed();
    }

    /** A lot with one of every large kind: bulk boxes, a storage cabinet, a graded hand. */
    private static SellerOffer.Lot bigLot() {
        // Rolls a bulk lot with seed 21, a sealed lot with seed 22 and a graded lot with seed 23,
        // all on one day, so the result repeats across runs.
        LocalDate day = LocalDate.of(2024, 6, 1);
        List<SellerOffer.Ware> wares = new ArrayList<>();
        wares.addAll(SellerOffer.lot(day, net.minecraft.util.RandomSource.create(21L),
                only(SellerOffer.Type.BULK), CAP).wares());
        // The sealed lot is rolled until it delivers an actual cabinet.
        var random = net.minecraft.util.RandomSource.create(22L);
        // Up to 50 sealed rolls; the first one with a cabinet is kept, and if none has a cabinet,
        // no sealed wares are added at all.
        for (int i = 0; i < 50; i++) {
            SellerOffer.Lot sealed = SellerOffer.lot(day, random, only(SellerOffer.Type.SEALED), CAP);
            if (sealed.wares().stream().anyMatch(w -> w.stack().has(ModComponents.STORAGE_CABINET.get()))) {
                wares.addAll(sealed.wares());
                break;
            }
        }
        wares.addAll(SellerOffer.lot(day, net.minecraft.util.RandomSource.create(23L),
                only(SellerOffer.Type.GRADED), CAP).wares());
        // The combined wares are labelled BULK, and the tests that use them set the seller up with
        // that type too.
        return new SellerOffer.Lot(SellerOffer.Type.BULK, wares);
    }

    /** Hand over a box, a cabinet and a graded hand into a full inventory: exactly, stack for stack. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void bigLotHandedOverExactlyEvenWithAFullInventory(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "seller_test_full");
        ServerLevel level = helper.getLevel();
        CitizenEntity c = seller(helper, owner, new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 900L, 3));
        SellerOffer.Lot lot = bigLot();
        // Copies, so the stacks handed to the seller are not the ones the lot itself holds.
        List<net.minecraft.world.item.ItemStack> goods =
                lot.wares().stream().map(w -> w.stack().copy()).toList();
        check(goods.size() >= 3 && goods.size() <= 64, "a big lot in a few stacks: " + goods.size());
        // The expected contents are taken before the deal, from the same stacks she is given.
        Map<String, Long> want = contents(goods);

        // The six-argument setup also stores the lot type; her worth is the lot's total, while the
        // price she asks stays at the terms' 1500.
        Seller.setup(level, c, goods, lot.total(), new Haggle.Terms(Haggle.Kind.CASUAL, 1500L, 900L, 3), SellerOffer.Type.BULK);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // 10000 cents covers her ask of 1500.
        MoneyAPI.deposit(level.getServer(), sign.account(), 10_000L);

        whenWaiting(helper, c, () -> {
            near(owner, c);
            // The pockets are full, so every stack has to come home: dropped at the owner.
            for (int i = 0; i < owner.getInventory().items.size(); i++) {
                // Every main-inventory slot gets a full stack of 64 dirt, so none of her goods
                // fits and all of them have to end up on the ground near the owner.
                owner.getInventory().items.set(i, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIRT, 64));
            }
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.DEAL, "a deal");
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.INVALID, "only once");
        }, () -> {
            // Everything is home — nothing lost, nothing twice — as far as one can see around the owner.
            List<net.minecraft.world.item.ItemStack> got = new ArrayList<>();
            // Dirt is skipped; anything else in the pockets counts as handed over.
            for (var s : owner.getInventory().items) if (!s.is(net.minecraft.world.item.Items.DIRT)) got.add(s);
            // Dropped items are gathered from a box 6 blocks around the owner.
            for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    owner.getBoundingBox().inflate(6))) got.add(e.getItem());
            // Unpacked contents are compared, not stacks, so it does not matter how the goods were
            // split between pockets and ground.
            check(contents(got).equals(want), "exactly her goods, nothing lost or twice: " + diff(contents(got), want));
            check(Seller.offer(level, c).isEmpty(), "she has nothing left");
            // Tidy up: the goods must not keep lying around for the next test.
            for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, owner.getBoundingBox().inflate(6))) {
                e.discard();
            }
        });
    }

    /** Saving is a few item tags, not a few hundred — and no content is lost on the way out and back. */
    @GameTest(template = TEMPLATE)
    public static void bigLotIsSavedCompactly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(c != null, "customer role missing");
        SellerOffer.Lot lot = bigLot();
        List<net.minecraft.world.item.ItemStack> goods = lot.wares().stream().map(SellerOffer.Ware::stack).toList();
        // The summary's card count shows the lot holds hundreds of cards, which gives the
        // one-tag-per-stack check below its point.
        long cards = SellerSummary.of(lot.type(), goods, LocalDate.of(2024, 6, 1)).cards();
        check(cards >= 100, "hundreds of cards: " + cards);

        // Any terms will do here; they only have to come back unchanged after the round trip.
        Haggle.Terms terms = new Haggle.Terms(Haggle.Kind.EXPERT, 12_345L, 10_000L, 5);
        Seller.setup(level, c, goods, lot.total(), terms, SellerOffer.Type.BULK);

        // Out to disk and back, as a citizen.
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        c.saveWithoutId(saved);
        c.discard();
        CitizenEntity copy = (CitizenEntity) c.getType().create(level);
        copy.load(saved);

        check(Seller.is(copy) && Seller.type(copy) == SellerOffer.Type.BULK, "still a bulk seller: " + Seller.type(copy));
        check(Seller.terms(copy).equals(terms) && Seller.worth(copy) == lot.total(), "same terms and worth");
        // The saved list sits under Seller, then Offer, as compound tags; one tag per outer stack
        // means a bulk box's cards live inside that box's own tag.
        var offerTag = Customer.data(copy).getCompound("Seller").getList("Offer", Tag.TAG_COMPOUND);
        check(offerTag.size() == goods.size(), "saved as " + goods.size() + " item tags, not one per card");
        List<net.minecraft.world.item.ItemStack> back = Seller.offer(level, copy);
        // Contents are compared after unpacking, so every card inside boxes and cabinets must load
        // back.
        check(contents(back).equals(contents(goods)), "every card and piece loads back: "
                + diff(contents(back), contents(goods)));
        helper.succeed();
    }

    /** A save from before lot types has no offer type under the tag: she loads as a small sale. */
    @GameTest(template = TEMPLATE)
    public static void oldSellerWithoutTypeLoads(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(c != null, "customer role missing");
        // An old minimal seller tag — goods as plain stack tags, no offer type.
        net.minecraft.nbt.CompoundTag s = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (net.minecraft.world.item.ItemStack g : goods()) {
            // Each stack is saved with the level's registry access, which ItemStack.save needs to
            // write its components.
            list.add(g.save(level.registryAccess()));
        }
        s.put("Offer", list);
        s.putLong("Worth", 1_000L);
        s.putString("Kind", "casual");
        s.putLong("Ask", 1_500L);
        s.putLong("Limit", 900L);
        s.putLong("Asking", 1_500L);
        s.putInt("Patience", 3);
        s.putInt("Rounds", 3);
        s.putLong("LastBid", 0L);
        // Stored in the customer's data under Seller, the same place bigLotIsSavedCompactly reads
        // the Offer list from.
        Customer.data(c).put("Seller", s);

        // Save and reload.
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        c.saveWithoutId(saved);
        c.discard();
        CitizenEntity copy = (CitizenEntity) c.getType().create(level);
        copy.load(saved);

        // Without a Type key she must load as SMALL.
        check(Seller.is(copy) && Seller.type(copy) == SellerOffer.Type.SMALL, "an old seller is a small sale");
        List<net.minecraft.world.item.ItemStack> back = Seller.offer(level, copy);
        check(back.size() == 3, "her three goods");
        // And she plays exactly like before: the plain hand, no summary.
        SellerSummary sum = SellerSummary.of(Seller.type(copy), back, Market.today(level));
        // A small sale's summary counts the two cards and the booster and lists no packages.
        check(sum.cards() == 2 && sum.sealed() == 1 && sum.packages().isEmpty(), "two cards, one booster: " + sum);
        // summarised must be false here, so the screen lists each ware; the 24 is passed as it
        // stands.
        check(!SellerSummary.summarised(back, 24), "a small sale shows each ware");
        // And a small sale writes no Type.
        Seller.setup(level, copy, back, 1_000L, Seller.terms(copy));
        check(!Customer.data(copy).getCompound("Seller").contains("Type"), "no Type for a small sale");
        copy.discard();
        helper.succeed();
    }

    /** The screen summary: sorts, packages and the best five hidden in a lot — one count per card. */
    @GameTest(template = TEMPLATE)
    public static void screenSummaryOfABigLot(GameTestHelper helper) {
        LocalDate day = LocalDate.of(2024, 6, 1);
        // Card numbers 1 to 40 of sv3pt5 are probed for prices on the day.
        CardSet set = CardSets.get("sv3pt5");
        // A card box: three of each priced card among the first 40.
        Map<CardRef, Integer> counts = new LinkedHashMap<>();
        long cardValue = 0L;
        long cards = 0L;
        List<Long> prices = new ArrayList<>();
        for (int n = 1; n <= 40; n++) {
            CardData card = set.card(n);
            // A missing card gets -1, which fails the price test just like an unpriced card, so
            // only priced cards go into the box.
            long p = card == null ? -1L : Market.cardPrice(day, card, Variant.UNLIMITED);
            if (p > 0L) {
                // Three copies each: with 30 priced cards that would be 90 cards and 30 distinct.
                counts.put(CardRef.of(card), 3);
                cardValue += 3L * p;
                cards += 3;
                prices.add(p);
            }
        }
        net.minecraft.world.item.ItemStack box = new net.minecraft.world.item.ItemStack(ModBlocks.CARD_BOX_ITEM.get());
        // CardBoxContents.of turns the map into the box's component.
        box.set(ModComponents.CARD_BOX.get(), CardBoxContents.of(counts));
        // Plus a cabinet of boosters and a loose display.
        List<net.minecraft.world.item.ItemStack> sealed = new ArrayList<>();
        // Twelve boosters with seeds 100 to 111: distinct stacks of one product.
        for (int i = 0; i < 12; i++) sealed.add(BoosterPackItem.stack(set, Variant.UNLIMITED, 100L + i));
        net.minecraft.world.item.ItemStack cabinet = new net.minecraft.world.item.ItemStack(
                ModBlocks.STORAGE_CABINET_ITEM.get());
        // The boosters go into a cabinet, which makes it a second package.
        cabinet.set(ModComponents.STORAGE_CABINET.get(), new StorageCabinetContents(sealed));
        // A display left loose, outside any package.
        net.minecraft.world.item.ItemStack loose = BoosterBoxItem.stack("sv3pt5", Variant.UNLIMITED, 7L, null);

        List<net.minecraft.world.item.ItemStack> goods = List.of(box, cabinet, loose);
        SellerSummary s = SellerSummary.of(SellerOffer.Type.COLLECTION, goods, day);
        check(s.type() == SellerOffer.Type.COLLECTION, "type");
        check(s.cards() == cards && s.distinct() == counts.size(), "cards " + s.cards() + "/" + cards
                + ", distinct " + s.distinct());
        // The cabinet's 12 boosters count as sealed, and so does the loose display: 13 in all.
        check(s.sealed() == 13, "12 boosters and a display: " + s.sealed());
        // Sealed goods are listed once per sort, dearest first.
        check(s.sorts().size() == 2 && s.sorts().get(0).each() >= s.sorts().get(1).each()
                && s.sorts().stream().mapToLong(SellerSummary.Line::count).sorted().boxed().toList()
                        .equals(List.of(1L, 12L)),
                "two sorts (12 boosters, a display), dearest first: " + s.sorts());
        // Only the card box and the cabinet count as packages; the loose display does not.
        check(s.packages().size() == 2, "a card box and a cabinet");
        check(s.top().size() == 5, "the best five");
        // Prices sorted high to low; the summary's top five must match the five highest, each with
        // a count of 3.
        prices.sort(java.util.Comparator.reverseOrder());
        for (int i = 0; i < 5; i++) {
            check(s.top().get(i).each() == prices.get(i) && s.top().get(i).count() == 3, "top " + i + " by value");
        }
        // The value as market value: everything, piece for piece.
        long want = cardValue + 12L * Math.max(0L, Market.boosterPrice(day, set, Variant.UNLIMITED))
                + Math.max(0L, Market.boxPrice(day, set, Variant.UNLIMITED));
        // A negative booster or display price counts as zero through Math.max, so an unpriced
        // product adds nothing to the expected value.
        check(s.value() == want, "market value of everything: " + s.value() + " vs " + want);
        // A lot with packages is shown as a summary.
        check(SellerSummary.summarised(goods, 24), "a lot with packages is summed up");
        // The card box alone is worth the sum of its cards' prices.
        check(SellerOffer.worth(day, box) == cardValue, "the card box is worth its cards");
        helper.succeed();
    }

    /** Her terms follow the lot type: the market price is unchanged, only the maths around it. */
    @GameTest(template = TEMPLATE)
    public static void lotTermsFollowTheType(GameTestHelper helper) {
        // A market of 100000 cents; 200 seeds check the same rules on many draws.
        long market = 100_000L;
        // A bulk seller asks well below the market and haggles one round more.
        for (long seed = 0; seed < 200; seed++) {
            // Factor 1 and no extra rounds give exactly the plain terms.
            check(Haggle.terms(market, Haggle.Kind.CASUAL, net.minecraft.util.RandomSource.create(seed))
                    .equals(Haggle.terms(market, Haggle.Kind.CASUAL, net.minecraft.util.RandomSource.create(seed), 1.0, 0)),
                    "factor 1 = as before");
            // Bulk terms pass BULK.believed() as the factor and 1 as the number of extra rounds.
            Haggle.Terms bulk = Haggle.terms(market, Haggle.Kind.EXPERT, net.minecraft.util.RandomSource.create(seed),
                    SellerOffer.Type.BULK.believed(), 1);
            // The ask bound is the expert bound from the first test with the market scaled by
            // believed(): market × believed × 1.05 × 1.15, plus one cent.
            check(bulk.ask() <= market * SellerOffer.Type.BULK.believed() * 1.05 * 1.15 + 1,
                    "bulk asks well below the market: " + bulk);
            // The extra round shifts the allowed range up by one at both ends.
            check(bulk.rounds() >= Haggle.minRounds() + 1 && bulk.rounds() <= Haggle.maxRounds() + 1,
                    "one more round: " + bulk);
        }
        helper.succeed();
    }

}
