/*
 * Checks the customer rules as plain functions with fixed inputs and seeded random sources.
 * Shopper kinds, budgets, shelf plans and wants come first, then the choice of goods from a list
 * of offers. PieceSeller is next, drawing, selling and releasing pieces through a small source
 * that the test registers with SellerAPI and that records every request. Haggle replies, buy-back
 * clamps, the clerk's price and trade prices follow. The booted server is needed only by the piece
 * draw; the source is unregistered in a finally block so that it does not outlive its test.
 */
package com.obnerel.tcgpacks.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.seller.SellerAPI;

import host.Start;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

/** The rules under E9-E16: Shopper's choice, PieceSeller's draw, haggling, buying back and prices. */
class CustomerRulesTest {
    private final Start start = Start.boot();
    /**
     * A fixed day for draw and worth; the test source prices a piece without looking at the day.
     */
    private static final LocalDate DAY = LocalDate.of(2000, 6, 1);

    @Test
    void shopperKindsBudgetsPlansAndWants() {
        // roll walks the shares in order: 0.0 lies in the first share of 0.2, 0.3 in the second
        // (0.2 up to 0.5), 0.55 in the third (up to 0.62), 0.65 in the fourth (up to 0.68), and
        // 0.7 lies past them all.
        assertEquals(Shopper.Kind.SMALL, Shopper.Kind.roll(0.0, 0.2, 0.3, 0.12, 0.06));
        assertEquals(Shopper.Kind.CASUAL, Shopper.Kind.roll(0.3, 0.2, 0.3, 0.12, 0.06));
        assertEquals(Shopper.Kind.WEALTHY, Shopper.Kind.roll(0.55, 0.2, 0.3, 0.12, 0.06));
        assertEquals(Shopper.Kind.RICH, Shopper.Kind.roll(0.65, 0.2, 0.3, 0.12, 0.06));
        assertEquals(Shopper.Kind.NORMAL, Shopper.Kind.roll(0.7, 0.2, 0.3, 0.12, 0.06));
        // An unknown id falls back to NORMAL.
        assertEquals(Shopper.Kind.NORMAL, Shopper.Kind.of("nobody"));
        // At the midpoint the draw gives the geometric mean of 1 and 100, which is 10; budgets are
        // in cents, so that is 1000.
        assertEquals(1000, Shopper.logUniform(1, 100, 0.5));
        // Seeded, so every run draws the same numbers.
        RandomSource random = RandomSource.create(5);
        for (Shopper.Kind kind : Shopper.Kind.values()) {
            for (int i = 0; i < 200; i++) {
                long budget = Shopper.budget(kind, random);
                // Each budget, in cents, stays within the kind's range times 100, with both ends
                // rounded.
                assertTrue(budget >= Math.round(kind.budgetRange()[0] * 100) && budget <= Math.round(kind.budgetRange()[1] * 100));
                // A plan never asks for more shelves than the three on offer.
                assertTrue(Shopper.plan(kind, random, 3) <= 3);
            }
        }
        // A small shopper plans two shelves at most, even with ten on offer.
        assertTrue(Shopper.plan(Shopper.Kind.SMALL, random, 10) <= 2);
        // With far more shelves than the cap, a rich shopper plans exactly the configured maximum.
        assertEquals(Config.RICH_MAX_SHELVES.get(), Shopper.plan(Shopper.Kind.RICH, random, 1000));
        // The big kinds take at most their share of the stock, at least one; the others have no cap.
        assertEquals(2, Shopper.wants(Shopper.Kind.RICH, random, 4));
        // Of a stock of one, a wealthy shopper still wants one.
        assertEquals(1, Shopper.wants(Shopper.Kind.WEALTHY, random, 1));
        // Integer.MAX_VALUE stands for no cap.
        assertEquals(Integer.MAX_VALUE, Shopper.wants(Shopper.Kind.NORMAL, random, 4));
    }

    @Test
    void shopperChoiceKeepsToPurseWantsStockTasteAndPrice() {
        // A new seed, so the outcome of every choice below can be repeated.
        RandomSource random = RandomSource.create(9);
        // Too poor or too dear: nothing, and the reason.
        Shopper.Choice poor = Shopper.choose(Shopper.Kind.NORMAL, List.of(new Shopper.Offer(500, 500, 5, false)), 30, 9,
                random);
        // One offer at 500 against a purse of 30: nothing is affordable, and the price equals its
        // market of 500, so only tooPoor is set.
        assertTrue(poor.items() == 0 && poor.tooPoor() && !poor.tooDear());
        double max = Config.MAX_MARKUP.get();
        // Priced at the highest markup over a market of 100, with a purse of 10 000: she is able
        // to pay, and only tooDear is set.
        Shopper.Choice dear = Shopper.choose(Shopper.Kind.NORMAL,
                List.of(new Shopper.Offer(Math.round(100 * max), 100, 5, false)), 10_000, 9, random);
        assertTrue(dear.items() == 0 && dear.tooDear() && !dear.tooPoor());
        // A rich customer passes cheap things by.
        assertEquals(0, Shopper.choose(Shopper.Kind.RICH, List.of(new Shopper.Offer(5, 5, 50, true)), 100_000, 30,
                random).items());
        // Repeated because each choice draws from the random source; the checks must hold on every
        // draw.
        for (int i = 0; i < 100; i++) {
            List<Shopper.Offer> offers = List.of(new Shopper.Offer(100, 300, 1, true),
                    new Shopper.Offer(150, 300, 9, false));
            // Always going on: stops at her wants, the stock of each offer, or her purse.
            Shopper.Choice two = Shopper.choose(Shopper.Kind.NORMAL, Shopper.Taste.ANY, offers, 10_000, 2, random, 1.0);
            // Two wants with stock to spare: exactly two items.
            assertEquals(2, two.items());
            // The first offer has one in stock, so it is never taken twice.
            assertTrue(two.take()[0] <= 1);
            // Prices of 100 and 150 against a purse of 420: spent is the sum of each take times
            // its price, and never more than 420.
            Shopper.Choice purse = Shopper.choose(Shopper.Kind.NORMAL, Shopper.Taste.ANY, offers, 420, 99, random, 1.0);
            assertTrue(purse.spent() <= 420 && purse.spent() == 100L * purse.take()[0] + 150L * purse.take()[1]);
            // If she buys nothing, she must be marked done.
            assertTrue(purse.done() || purse.items() > 0);
            // Never going on: one item, and she is done.
            Shopper.Choice one = Shopper.choose(Shopper.Kind.NORMAL, Shopper.Taste.SEALED, offers, 10_000, 99, random, 0);
            assertTrue(one.items() == 1 && one.done());
        }
        // Her taste first: a sealed buyer takes sealed goods while they are in reach.
        int cards = 0;
        // Each of 200 choices wants one item; the first offer, the flagged one, is what the
        // message counts as cards.
        for (int i = 0; i < 200; i++) {
            cards += Shopper.choose(Shopper.Kind.NORMAL, Shopper.Taste.SEALED,
                    List.of(new Shopper.Offer(100, 300, 50, true), new Shopper.Offer(100, 300, 50, false)),
                    10_000, 1, random).take()[0];
        }
        // Fewer than 40 of 200 picks from the flagged offer shows the sealed taste steering her
        // away from it.
        assertTrue(cards < 40, "cards taken by sealed buyers: " + cards);
        // A markup of 0.5 gives a sure sale, OK_MARKUP gives the configured base chance, the
        // highest markup gives none, and halfway between the last two gives less than the base
        // chance.
        assertEquals(1.0, Customer.buyChance(0.5));
        assertEquals(Config.BUY_CHANCE.get(), Customer.buyChance(Config.OK_MARKUP.get()));
        assertEquals(0.0, Customer.buyChance(max));
        assertTrue(Customer.buyChance((Config.OK_MARKUP.get() + max) / 2) < Config.BUY_CHANCE.get());
    }

    /** A piece source of one sport: pieces worth 10 000, 20 000, ... cents, cheapest within reach first. */
    static final class Pieces implements SellerAPI.Source {
        /**
         * Used both to register the source and as the prefix of PieceSeller keys, as in
         * "rules_pieces|2".
         */
        final ResourceLocation id = ResourceLocation.fromNamespaceAndPath("tcgpacks", "rules_pieces");
        /**
         * Pieces offered and held until they are sold or released.
         */
        final Set<String> kept = new HashSet<>();
        /**
         * Pieces already sold; these are never offered again.
         */
        final Set<String> owned = new HashSet<>();
        /**
         * Every request in order, so the test can read the level and maxValue that were passed on.
         */
        final List<SellerAPI.Request> asked = new ArrayList<>();

        /**
         * A nether star tagged with the piece number; key reads the number back from the custom
         * data.
         */
        ItemStack stack(int n) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("rules_piece", n);
            ItemStack stack = new ItemStack(Items.NETHER_STAR);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return stack;
        }

        @Override
        public SellerAPI.Offer offer(SellerAPI.Request r) {
            asked.add(r);
            // Level times 4, rounded up, and at least 1: level 0.01 gives 1, 0.25 gives 1, 1.0
            // gives 4; the 1e-9 keeps a product a hair above a whole number from counting as the
            // next one.
            int reach = Math.max(1, (int) Math.ceil(r.level() * 4 - 1e-9));
            // Counting down, so the dearest free piece within reach comes first.
            for (int n = reach; n >= 1; n--) {
                // Skips held pieces, sold pieces and any the request lists as taken.
                if (!kept.contains("" + n) && !owned.contains("" + n) && !r.taken().contains("" + n)) {
                    // Held at once, so the next request gets another piece until this one is
                    // released or sold.
                    kept.add("" + n);
                    return new SellerAPI.Offer(stack(n), n * 10_000L);
                }
            }
            // Every piece within reach is held, sold or taken.
            return null;
        }

        @Override
        public String key(ItemStack stack) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            // Gives null for any stack without the rules_piece tag.
            return data == null || !data.contains("rules_piece") ? null : "" + data.copyTag().getInt("rules_piece");
        }

        @Override
        public long value(LocalDate day, ItemStack stack) {
            // Piece n is worth n times 10 000 cents; the stack must carry the tag, or parsing
            // fails.
            return Long.parseLong(key(stack)) * 10_000L;
        }

        @Override
        public ItemStack sold(MinecraftServer server, UUID seller, ItemStack item, ServerPlayer player) {
            // Succeeds only for a held piece not yet owned: it moves from kept to owned and a copy
            // goes out; otherwise the result is empty.
            return kept.remove(key(item)) && owned.add(key(item)) ? item.copy() : ItemStack.EMPTY;
        }

        @Override
        public void released(MinecraftServer server, UUID seller, ItemStack item) {
            // Frees the piece for later offers.
            kept.remove(key(item));
        }
    }

    @Test
    void pieceSellerDrawsWithinGoodsAndBudgetAndHandsPiecesBack() {
        // Goods over a full amount: 0 of 400 is 0, 100 of 400 is 0.25, and 900 of 400 is capped at
        // 1.
        assertEquals(0.0, PieceSeller.level(0, 400));
        assertEquals(0.25, PieceSeller.level(100, 400));
        assertEquals(1.0, PieceSeller.level(900, 400));
        // A single product counts as one unit and a display as its box's pack count; base1 counts
        // zero.
        assertEquals(1, PieceSeller.units(new Product("bb2000bc", Variant.UNLIMITED)));
        assertEquals(CardSets.get("bb2000bc").box().packs(), PieceSeller.units(Product.display("bb2000bc", Variant.UNLIMITED)));
        assertEquals(0, PieceSeller.units(new Product("base1", Variant.UNLIMITED)));
        MinecraftServer server = start.server;
        RandomSource random = RandomSource.create(3);
        // With the test source not yet registered, draw finds no piece here.
        assertNull(PieceSeller.draw(server, DAY, random, Map.of("baseball", 400), 400, 1_000_000));
        Pieces pieces = new Pieces();
        // Registered only for this test and removed again in the finally block.
        SellerAPI.register(pieces.id, pieces);
        try {
            // Few goods: only the cheapest; full goods: the dearest; never past the budget, never a held piece.
            PieceSeller.Drawn low = PieceSeller.draw(server, DAY, random, Map.of("baseball", 4), 400, 1_000_000);
            assertEquals(10_000, low.value());
            assertEquals(0.01, pieces.asked.get(0).level());
            // Release hands piece 1 back, leaving nothing held.
            PieceSeller.release(start.server.overworld(), low.source(), low.token(), List.of(low.item()));
            assertTrue(pieces.kept.isEmpty());
            // Full goods give reach 4, so piece 4 at 40 000; it stays held for the steps below.
            assertEquals(40_000, PieceSeller.draw(server, DAY, random, Map.of("baseball", 400), 400, 1_000_000).value());
            // An offer past the budget is handed back, and no piece comes.
            assertNull(PieceSeller.draw(server, DAY, random, Map.of("baseball", 400), 400, 25_000));
            assertEquals(25_000, pieces.asked.get(pieces.asked.size() - 1).maxValue());
            // Only the piece from the earlier draw is still held, so the refused offer was
            // released.
            assertEquals(Set.of("4"), pieces.kept);
            // Baseball has no goods and football has 9, so the draw goes to football.
            PieceSeller.Drawn other = PieceSeller.draw(server, DAY, random, Map.of("baseball", 0, "football", 9), 400,
                    1_000_000);
            assertEquals("football", other.sport());
            PieceSeller.release(start.server.overworld(), other.source(), other.token(), List.of(other.item()));
            // Piece 4 is still held, so this draw gets piece 3 at 30 000.
            PieceSeller.Drawn held = PieceSeller.draw(server, DAY, random, Map.of("baseball", 400), 400, 1_000_000,
                    Set.of());
            assertEquals(30_000, held.value());
            // Sold: the source hands it out and owns it; held at the auction meanwhile: no sale, released.
            assertNotNull(PieceSeller.sold(start.server.overworld(), held.source(), held.token(), List.of(held.item()), null,
                    Set.of()));
            assertTrue(pieces.owned.contains("3"));
            // 4 is held and 3 is owned, so piece 2 comes.
            PieceSeller.Drawn late = PieceSeller.draw(server, DAY, random, Map.of("baseball", 400), 400, 1_000_000);
            String key = PieceSeller.key(late.item());
            assertEquals(pieces.id + "|2", key);
            // The piece's own key is in the auction set, so the sale is refused and the piece is
            // released.
            assertNull(PieceSeller.sold(start.server.overworld(), late.source(), late.token(), List.of(late.item()), null,
                    Set.of(key)));
            assertFalse(pieces.kept.contains("2"));
            assertTrue(PieceSeller.isPiece(late.item()) && !PieceSeller.isPiece(new ItemStack(Items.DIRT)));
            // worth asks the source for the value: piece 2 is 20 000.
            assertEquals(20_000, PieceSeller.worth(DAY, late.item()));
        } finally {
            SellerAPI.unregister(pieces.id);
        }
    }

    @Test
    void haggleOffersAndBids() {
        // A casual buyer asked 10 000, with a limit of 8 000 and three rounds.
        Haggle.Terms terms = new Haggle.Terms(Haggle.Kind.CASUAL, 10_000, 8_000, 3);
        // Offering above the ask settles at the ask; 8 500 is above the limit and settles as
        // offered; 7 999 is under the limit and she walks.
        assertEquals(new Haggle.Reply(Haggle.Outcome.DEAL, 10_000, 0), Haggle.offer(terms, 10_000, 12_000));
        assertEquals(new Haggle.Reply(Haggle.Outcome.DEAL, 8_500, 0), Haggle.offer(terms, 10_000, 8_500));
        assertEquals(Haggle.Outcome.WALKS, Haggle.offer(terms, 10_000, 7_999).outcome());
        // Bids with three rounds left: 3 000 insults, 8 500 draws a counter of 9 250, 6 000 annoys
        // with a counter of 9 200, and 9 600 is a deal.
        assertEquals(Haggle.Outcome.INSULTED, Haggle.bid(terms, 10_000, 3, 3_000, 0.4).outcome());
        assertEquals(new Haggle.Reply(Haggle.Outcome.COUNTER, 9_250, 2), Haggle.bid(terms, 10_000, 3, 8_500, 0.4));
        assertEquals(new Haggle.Reply(Haggle.Outcome.ANNOYED, 9_200, 2), Haggle.bid(terms, 10_000, 3, 6_000, 0.4));
        assertEquals(new Haggle.Reply(Haggle.Outcome.DEAL, 9_600, 3), Haggle.bid(terms, 10_000, 3, 9_600, 0.4));
        // With one round left, 8 100 still closes and 7 000 makes her walk.
        assertEquals(new Haggle.Reply(Haggle.Outcome.DEAL, 8_100, 1), Haggle.bid(terms, 10_000, 1, 8_100, 0.4));
        assertEquals(Haggle.Outcome.WALKS, Haggle.bid(terms, 10_000, 1, 7_000, 0.4).outcome());
        RandomSource random = RandomSource.create(1);
        for (Haggle.Kind kind : Haggle.Kind.values()) {
            // The last argument shifts the allowed rounds up by two; every kind must ask above its
            // limit.
            Haggle.Terms t = Haggle.terms(10_000, kind, random, 1.0, 2);
            assertTrue(t.ask() > t.limit() && t.rounds() >= Haggle.minRounds() + 2 && t.rounds() <= Haggle.maxRounds() + 2);
        }
        // An unknown id falls back to CASUAL.
        assertEquals(Haggle.Kind.CASUAL, Haggle.Kind.byId("?"));
    }

    @Test
    void buyingBackAndPricesFollowTheirLimits() {
        // Percentages are kept in 0 to 100, and 83 comes out as 80, not as given.
        assertEquals(80, CashierBuying.clampPercent(83));
        assertEquals(0, CashierBuying.clampPercent(-5));
        assertEquals(100, CashierBuying.clampPercent(150));
        // 5 percent of 1 cent rounds to nothing, yet the offer is still 1; 80 percent of 10 000 is
        // 8 000.
        assertEquals(1, CashierBuying.offer(1, 5));
        assertEquals(8_000, CashierBuying.offer(10_000, 80));
        // Any amount is capped at MAX_MONEY.
        assertEquals(CashierBuying.MAX_MONEY, CashierBuying.clampMoney(Long.MAX_VALUE));
        assertTrue(CashierBuying.antique(SellerOffer.Type.COLLECTIBLE) && !CashierBuying.antique(SellerOffer.Type.SMALL));
        // A drop of two from 10 counts as rewound, a drop of one does not, and -1 against 0 does
        // not.
        assertTrue(Cashier.rewound(10, 8) && !Cashier.rewound(10, 9) && !Cashier.rewound(-1, 0));
        // The clerk's price: market plus markup, a coin at least; unpriced goods are left alone.
        assertEquals(1_100, PriceClerk.target(1_000, 10));
        // 1 less 90 percent is 0.1, raised to 1; a market of 0 gives -1.
        assertEquals(1, PriceClerk.target(1, -90));
        assertEquals(-1, PriceClerk.target(0, 10));
        // A trader's want counts at least at market, and not past the highest markup.
        assertEquals(1_000, Trader.tradePrice(1_000, 500));
        assertEquals(1_200, Trader.tradePrice(1_000, 1_200));
        // One cent past market times the highest markup, or a market of 0, gives -1.
        assertEquals(-1, Trader.tradePrice(1_000, Math.round(1_000 * Config.MAX_MARKUP.get()) + 1));
        assertEquals(-1, Trader.tradePrice(0, 100));
    }
}
