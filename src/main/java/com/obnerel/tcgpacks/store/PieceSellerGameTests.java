/*
 * Game tests for the collectible-seller logic: how many sports goods a store shelves, how that
 * count becomes a level, how a piece is drawn from registered sources within that level and the
 * store's budget, and how a spawned seller's sale, decline or death is passed back to the source.
 * A private fake source registers itself when built and records every request it answers. It also
 * tracks which piece keys are reserved by which seller and which are sold, so each test can assert
 * exact reservation state. Every test that builds a source must close it before finishing, because
 * the test run with no source online checks that the registry is empty. Draws inside loops are
 * released each pass, so reservations do not pile up between iterations.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.auction.AuctionAPI;
import com.obnerel.tcgpacks.auction.AuctionHouse;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.seller.SellerAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The collectible sellers ({@link PieceSeller}).
 *
 * <p>Every piece setup puts a fake {@link SellerAPI} source online: a few pieces of a fake sport with
 * known prices and a cheapest-first reach, so "what this seller can reach" and "who gets handed out"
 * are exact assertions.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class PieceSellerGameTests {

    /**
     * Structure every test in this class is placed in.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * A fixed day handed to direct draws and to the auction house in place of the level's market
     * day.
     */
    private static final LocalDate DAY = LocalDate.of(2009, 6, 1);
    /**
     * Custom-data key under which a fake piece item stores its piece key; items without it are no
     * piece of any fake source.
     */
    private static final String MARK = "tcgpacks_test_piece";

    private PieceSellerGameTests() {}

    /**
     * Delegates to the store tests' assertion helper, so failures here are reported the same way.
     */
    private static void check(boolean condition, String message) {
        StoreGameTests.check(condition, message);
    }

    // ===================================================== A fake piece source =====================================

    /** N pieces of one fake sport, prices 10 000 .. N x 10 000, on a cheapest-first reach. */
    private static final class Pieces implements SellerAPI.Source {

        /**
         * Registry id under the tcgpacks namespace; register and unregister both use it.
         */
        final ResourceLocation id;
        /**
         * Only requests for exactly this sport get an answer.
         */
        final String sport;
        /**
         * Keys in creation order, name_1 up to name_N.
         */
        final List<String> all = new ArrayList<>();
        /**
         * Price of each key: key i is worth i × 10 000, so ten pieces span 10 000 to 100 000.
         */
        final Map<String, Long> values = new HashMap<>();
        /**
         * Reservations, from piece key to the seller UUID holding it; a reserved key is not
         * offered again until it is sold or released.
         */
        final Map<String, UUID> kept = new HashMap<>();
        /**
         * Keys sold through sold(); they never return to any pool.
         */
        final Set<String> owned = new HashSet<>();
        /**
         * Every request that matched the sport, in order; tests read the last one to see which
         * level and budget reached the source.
         */
        final List<SellerAPI.Request> asked = new ArrayList<>();
        /**
         * Count of reservations given back through released(); a repeat release of the same piece
         * finds no reservation and is not counted.
         */
        int released;
        /**
         * When set, sold() hands out nothing, as if the piece had gone elsewhere meanwhile.
         */
        boolean refuse;

        Pieces(final String name, final String sport, final int count) {
            this.id = ResourceLocation.fromNamespaceAndPath("tcgpacks", "test_pieces_" + name);
            this.sport = sport;
            // Builds keys and prices; name "draw" with count 3 gives draw_1 at 10 000, draw_2 at
            // 20 000 and draw_3 at 30 000.
            for (int i = 1; i <= count; i++) {
                final String key = name + "_" + i;
                this.all.add(key);
                this.values.put(key, i * 10000L);
            }
            // Registering here puts the source online at once, so whoever builds one must call
            // close(), normally in a finally block.
            SellerAPI.register(this.id, this);
        }

        /**
         * Must run before the test ends; the test expecting no sources relies on it.
         */
        void close() {
            SellerAPI.unregister(this.id);
        }

        /**
         * A nether star tagged with the key; this is both the item offered and what key() reads
         * back.
         */
        ItemStack stack(final String key) {
            final ItemStack stack = new ItemStack(Items.NETHER_STAR);
            final CompoundTag tag = new CompoundTag();
            tag.putString(MARK, key);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return stack;
        }

        @Override
        public String key(final ItemStack stack) {
            final var data = stack.get(DataComponents.CUSTOM_DATA);
            // Items without custom data or without the mark are no piece.
            if (data == null || !data.contains(MARK)) return null;
            final String key = data.copyTag().getString(MARK);
            // A marked key this instance never made, such as one from another fake source, is
            // refused too, so two fake sources never claim each other's pieces.
            return this.values.containsKey(key) ? key : null;
        }

        @Override
        public long value(final LocalDate day, final ItemStack stack) {
            final String key = key(stack);
            // -1 marks an item that is not a piece; a piece's worth ignores the day.
            return key == null ? -1L : this.values.get(key);
        }

        @Override
        public SellerAPI.Offer offer(final SellerAPI.Request request) {
            // Requests for another sport return null without being recorded, which lets tests
            // prove a source was never asked.
            if (!this.sport.equals(request.sport())) return null;
            this.asked.add(request);

            // Sorts a copy so the creation order in all stays intact.
            final List<String> sorted = new ArrayList<>(this.all);
            sorted.sort(Comparator.comparingLong(this.values::get));
            // Reach is the cheapest share of pieces the level allows, at least one: level 0.01 of
            // 10 pieces gives ceil(0.1) = 1, level 0.5 gives 5, level 1 gives 10. The tiny
            // subtraction keeps a product that should be exactly 5 but lands a hair above it from
            // rounding up to 6.
            final int reach = Math.max(1, (int) Math.ceil(request.level() * sorted.size() - 1e-9));
            final List<String> pool = new ArrayList<>();
            // Within reach, skips pieces already sold, reserved by any seller, listed as taken
            // elsewhere, or dearer than the budget; a budget of 35 000 leaves only the 10 000, 20
            // 000 and 30 000 pieces.
            for (final String key : sorted.subList(0, Math.min(reach, sorted.size()))) {
                if (!this.owned.contains(key) && !this.kept.containsKey(key)
                        && !request.taken().contains(key)
                        && this.values.get(key) <= request.maxValue())
                    pool.add(key);
            }
            // An empty pool means no offer at all.
            if (pool.isEmpty()) return null;
            // Picks uniformly with the caller's random source, then reserves the piece for the
            // requesting seller before returning it.
            final String key = pool.get(request.random().nextInt(pool.size()));
            this.kept.put(key, request.seller());
            return new SellerAPI.Offer(stack(key), this.values.get(key));
        }

        @Override
        public ItemStack sold(final MinecraftServer server, final UUID seller,
                              final ItemStack item, final ServerPlayer buyer) {
            final String key = key(item);
            // The sale fails with an empty stack when the source refuses, the item is not its
            // piece, the piece is already sold, or the reservation belongs to another seller or to
            // nobody.
            if (this.refuse || key == null || this.owned.contains(key)
                    || !seller.equals(this.kept.get(key)))
                return ItemStack.EMPTY;
            // Moving the key from kept to owned ends the reservation and keeps the piece out of
            // every later pool.
            this.kept.remove(key);
            this.owned.add(key);
            final ItemStack out = item.copy();
            // The returned copy carries a custom name, so tests can tell the source's stack from
            // the one the seller held.
            out.set(DataComponents.CUSTOM_NAME, Component.literal("sold " + key));
            return out;
        }

        @Override
        public void released(final MinecraftServer server, final UUID seller,
                             final ItemStack item) {
            final String key = key(item);
            // Only the seller holding the reservation can release it; a repeat call finds the key
            // gone and changes nothing, which the release-once checks count on.
            if (key != null && seller.equals(this.kept.get(key))) {
                this.kept.remove(key);
                this.released++;
            }
        }
    }

    // ===================================================== Helpers =================================================

    private static ItemStack baseballPack(final long seed) {
        // A sealed booster of the bb2000bc set, a sports set, so each one counts towards baseball
        // goods.
        return BoosterPackItem.stack(CardSets.get("bb2000bc"), Variant.UNLIMITED, seed);
    }

    /**
     * Fake player with a fresh random UUID, so every test's owner is a separate profile.
     */
    private static ServerPlayer owner(final GameTestHelper helper, final String name) {
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    /** Open the usual test store, optionally with {@code packs} baseball packs on the shelf. */
    private static ShopSignBlockEntity store(final GameTestHelper helper, final ServerPlayer owner,
                                             final int packs) {
        // Builds the shared store layout that every store test uses, then hands the owner the
        // sign.
        StoreGameTests.buildStore(helper);
        final ShopSignBlockEntity sign =
                (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);

        final ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        if (packs <= 0) // a non-sports pack, so the shelf is not empty
            shelf.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 9L));
        // Each insert must report one item placed, otherwise the counts later in a test would be
        // off.
        for (int i = 0; i < packs; i++)
            check(shelf.insert(baseballPack(100L + i)) == 1, "a baseball pack goes on the shelf");

        // Toggling opens the store; if it stays closed the check fails with the scan status.
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());
        return sign;
    }

    // ===================================================== The goods the level comes from ==========================

    @GameTest(template = TEMPLATE)
    public static void sportsGoodsOnTheShelvesAreCounted(final GameTestHelper helper) {
        final ServerPlayer owner = owner(helper, "piece_count");
        final var level = helper.getLevel();
        // The shelf holds only the non-sports base1 pack, so nothing may count.
        final ShopSignBlockEntity plain = store(helper, owner, 0);

        check(PieceSeller.stock(level, plain).isEmpty(),
                "no sports goods: nothing counted " + PieceSeller.stock(level, plain));

        final ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        // Seven baseball packs join it; the base1 pack stays uncounted, so the map holds the
        // single entry baseball to 7.
        for (int i = 0; i < 7; i++) shelf.insert(baseballPack(500L + i));
        final Map<String, Integer> stock = PieceSeller.stock(level, plain);
        check(stock.size() == 1 && stock.getOrDefault("baseball", 0) == 7,
                "seven baseball packs: " + stock);

        // A booster is one, a display its packs, critters cards are no sport.
        final CardSet baseball = CardSets.get("bb2000bc");
        // A single booster counts as one unit.
        check(PieceSeller.units(new Product("bb2000bc", Variant.UNLIMITED)) == 1,
                "a booster is one");
        // A display counts as many units as its box has packs.
        check(PieceSeller.units(Product.display("bb2000bc", Variant.UNLIMITED))
                == baseball.box().packs(), "a display counts its packs");
        check(PieceSeller.units(new Product("base1", Variant.UNLIMITED)) == 0,
                "critter cards are no sport");

        // Sports and non-sports, every single catalog set.
        for (final CardSet set : CardSets.all())
            check(PieceSeller.units(new Product(set.id(), Variant.UNLIMITED)) > 0 == set.sport(),
                    set.id() + ": counted exactly when it is a sports set");

        // The level: 0 with nothing, up to the cap with a full shelf, and it never falls while goods pile up.
        check(PieceSeller.level(0, 400) == 0.0, "no goods, no level");
        // The level is goods over the full amount, capped at 1: 100 of 400 gives 0.25, and 9000 of
        // 400 stays 1.0.
        check(PieceSeller.level(1, 400) > 0.0
                        && PieceSeller.level(100, 400) == 0.25
                        && PieceSeller.level(400, 400) == 1.0
                        && PieceSeller.level(9000, 400) == 1.0,
                "level = goods / full, up to 1");
        double before = 0.0;
        // Strictly rising over every count from 1 to 400, so no rounding step flattens the curve.
        for (int units = 1; units <= 400; units++) {
            final double l = PieceSeller.level(units, 400);
            check(l > before, "the level rises with every piece of goods");
            before = l;
        }
        helper.succeed();
    }

    // ===================================================== The draw logic on its own ===============================

    @GameTest(template = TEMPLATE)
    public static void noGoodsNoPieceMoreGoodsDearerPieces(final GameTestHelper helper) {
        final MinecraftServer server = helper.getLevel().getServer();
        // Ten pieces worth 10 000 to 100 000 under a sport no catalog set uses.
        final Pieces pieces = new Pieces("draw", "sport_draw", 10);
        try {
            final RandomSource random = RandomSource.create(3L);
            final Set<String> none = Set.of();
            // A budget far above the dearest piece, so only the level limits the reach.
            final long rich = 10_000_000L;

            // Nothing to sell goods for: no piece, the source is not even asked.
            check(PieceSeller.draw(server, DAY, random, Map.of(), 400, rich, none) == null,
                    "an empty store: nothing");
            // Goods of a sport with no source behave like no goods.
            check(PieceSeller.draw(server, DAY, random,
                            Map.of("sport_other", 500), 400, rich, none) == null,
                    "goods of another sport: nothing");
            check(PieceSeller.draw(server, DAY, random,
                            Map.of("sport_draw", 0), 400, rich, none) == null,
                    "zero goods: nothing");
            // All three empty cases return before any source is asked.
            check(pieces.asked.isEmpty(), "the source was never asked");

            // Nearly nothing: only the very cheapest reaches her, every single time.
            for (int i = 0; i < 200; i++) {
                // 4 of 400 gives level 0.01, and 0.01 × 10 = 0.1 rounds up to a reach of one
                // piece, the 10 000 one.
                final var d = PieceSeller.draw(server, DAY, random,
                        Map.of("sport_draw", 4), 400, rich, none);
                check(d != null && d.value() == 10_000L,
                        "4 of 400: only the cheapest, got " + d);
                check(d.level() == 0.01 && pieces.asked.get(pieces.asked.size() - 1).level() == 0.01,
                        "level 4/400");
                // Releasing gives the reservation back; without it the only reachable piece would
                // stay reserved and the next draw would return null.
                PieceSeller.release(helper.getLevel(), d.source(), d.token(), List.of(d.item()));
            }

            // Half the shelf: the cheaper half, and all five of it at some point.
            long max = 0L;
            final Set<Long> seen = new HashSet<>();
            for (int i = 0; i < 400; i++) {
                // Level 0.5 reaches the five cheapest, 10 000 to 50 000; 400 uniform picks among
                // five make seeing all five near certain, and the fixed seed makes the run
                // repeatable.
                final var d = PieceSeller.draw(server, DAY, random,
                        Map.of("sport_draw", 200), 400, rich, none);
                check(d != null && d.value() <= 50_000L, "200 of 400: the cheaper half, got " + d);
                max = Math.max(max, d.value());
                seen.add(d.value());
                PieceSeller.release(helper.getLevel(), d.source(), d.token(), List.of(d.item()));
            }
            check(max == 50_000L && seen.size() == 5, "all five of the cheaper half come: " + seen);

            // Everything in stock: the top piece comes too.
            max = 0L;
            for (int i = 0; i < 400; i++) {
                // Level 1 reaches all ten pieces, so the 100 000 one must appear.
                final var d = PieceSeller.draw(server, DAY, random,
                        Map.of("sport_draw", 400), 400, rich, none);
                check(d != null, "a full stock always finds a piece");
                max = Math.max(max, d.value());
                PieceSeller.release(helper.getLevel(), d.source(), d.token(), List.of(d.item()));
            }
            check(max == 100_000L, "with the full stock the top piece comes: " + max);

            // The budget reaches the source: within reach AND within her budget.
            for (int i = 0; i < 200; i++) {
                // Full level but a 35 000 budget: only the 10 000, 20 000 and 30 000 pieces
                // qualify.
                final var d = PieceSeller.draw(server, DAY, random,
                        Map.of("sport_draw", 400), 400, 35_000L, none);
                check(d != null && d.value() <= 35_000L, "within the budget: " + d);
                check(pieces.asked.get(pieces.asked.size() - 1).maxValue() == 35_000L,
                        "the budget reaches the source");
                PieceSeller.release(helper.getLevel(), d.source(), d.token(), List.of(d.item()));
            }

            // A budget nothing fits in: no piece at all.
            check(PieceSeller.draw(server, DAY, random,
                            Map.of("sport_draw", 400), 400, 5_000L, none) == null,
                    "nothing the store could pay: no piece");

            // Every reservation made above was given back.
            check(pieces.kept.isEmpty(), "everything drawn was given back: " + pieces.kept);
        } finally {
            // Unregisters even when an assertion fails, so the source cannot stay online for other
            // tests.
            pieces.close();
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void sportByItsShareOfTheGoods(final GameTestHelper helper) {
        final MinecraftServer server = helper.getLevel().getServer();
        // Two sources of six pieces each, under two different sports.
        final Pieces a = new Pieces("share_a", "sport_share_a", 6);
        final Pieces b = new Pieces("share_b", "sport_share_b", 6);
        try {
            final RandomSource random = RandomSource.create(11L);
            final Map<String, Integer> stock =
                    Map.of("sport_share_a", 300, "sport_share_b", 100);
            int first = 0;
            // With a 300 to 100 split the first sport should win about 0.75 of 2000 draws; the
            // check allows 0.04 either way.
            final int n = 2000;
            for (int i = 0; i < n; i++) {
                final var d = PieceSeller.draw(server, DAY, random, stock, 400, 10_000_000L, Set.of());
                check(d != null, "a piece of one of the two sports");
                first += d.sport().equals("sport_share_a") ? 1 : 0;
                PieceSeller.release(helper.getLevel(), d.source(), d.token(), List.of(d.item()));
            }
            // Three quarters of the goods, three quarters of the sellers.
            check(Math.abs(first / (double) n - 0.75) < 0.04,
                    "three quarters of the goods, three quarters of the sellers: " + first);

            // A sport without a source gives no piece: the other sport is drawn.
            for (int i = 0; i < 100; i++) {
                // The sport without a source holds almost all the goods, yet every draw must land
                // on the other sport instead of returning null.
                final var d = PieceSeller.draw(server, DAY, random,
                        Map.of("sport_share_nobody", 5000, "sport_share_b", 1), 400, 10_000_000L,
                        Set.of());
                check(d != null && d.sport().equals("sport_share_b"),
                        "no pieces for the big sport: the other one, " + d);
                PieceSeller.release(helper.getLevel(), d.source(), d.token(), List.of(d.item()));
            }
        } finally {
            a.close();
            b.close();
        }
        helper.succeed();
    }

    // ===================================================== Reserved is reserved ====================================

    /** A piece held by the auction or by another seller is never handed out. */
    @GameTest(template = TEMPLATE)
    public static void neverAPieceThatIsElsewhere(final GameTestHelper helper) {
        final MinecraftServer server = helper.getLevel().getServer();
        final var level = helper.getLevel();
        // Three pieces; at full level all three are in reach.
        final Pieces pieces = new Pieces("unique", "sport_unique", 3);
        // Registry id for a temporary auction lot supplier.
        final var lots = ResourceLocation.fromNamespaceAndPath("tcgpacks", "test_piece_lots");
        try {
            final RandomSource random = RandomSource.create(5L);
            final Map<String, Integer> stock = Map.of("sport_unique", 400);

            // The auction holds piece 2 ...
            AuctionAPI.register(lots, 1_000,
                    (day, s, count) -> List.of(new AuctionAPI.Lot(pieces.stack("unique_2"), 1_000_000L)));
            // A fresh house opened on the fixed day; the supplier above offers one lot, piece 2 at
            // 1 000 000.
            final var house = new AuctionHouse();
            house.open(server, DAY, RandomSource.create(5L), false);
            // Removed right after opening; the opened house still holds its lot, as the next check
            // confirms.
            AuctionAPI.unregister(lots);
            // Each taken entry joins the source id and the piece key with a bar, as the check
            // expects.
            final Set<String> taken = PieceSeller.taken(house.held());
            check(taken.equals(Set.of(pieces.id + "|unique_2")), "the house holds piece 2: " + taken);

            // ... and the sellers never hand it out, whatever the seed.
            check(PieceSeller.key(new ItemStack(Items.NETHER_STAR)) == null
                            && !PieceSeller.isPiece(baseballPack(1L)),
                    "ordinary items are no pieces");
            // With piece 2 excluded, every draw must return piece 1 or piece 3.
            for (int i = 0; i < 200; i++) {
                final var d = PieceSeller.draw(server, DAY, random, stock, 400, 10_000_000L, taken);
                check(d != null && !"unique_2".equals(pieces.key(d.item())),
                        "never the piece at the auction: " + d);
                PieceSeller.release(level, d.source(), d.token(), List.of(d.item()));
            }

            // Two sellers never get the same piece.
            final var one = PieceSeller.draw(server, DAY, random, stock, 400, 10_000_000L, taken);
            // Neither draw is released: the first reserves one free piece, the second the other.
            final var two = PieceSeller.draw(server, DAY, random, stock, 400, 10_000_000L, taken);
            check(one != null && two != null
                            && !pieces.key(one.item()).equals(pieces.key(two.item())),
                    "two sellers, two pieces");
            // Both free pieces are now reserved, so a third draw gets null.
            check(PieceSeller.draw(server, DAY, random, stock, 400, 10_000_000L, taken) == null,
                    "nothing left for a third");

            // What is sold stays sold; what comes back is available again.
            final List<ItemStack> given =
                    PieceSeller.sold(level, one.source(), one.token(), List.of(one.item()), null, taken);
            // Selling with no buyer still moves the piece into the source's owned set.
            check(given != null && given.size() == 1 && pieces.owned.contains(pieces.key(one.item())),
                    "bought = owned");
            // Giving back the second piece leaves it the only one free: piece 1 is sold and piece
            // 2 sits at the auction.
            PieceSeller.release(level, two.source(), two.token(), List.of(two.item()));
            for (int i = 0; i < 100; i++) {
                final var d = PieceSeller.draw(server, DAY, random, stock, 400, 10_000_000L, taken);
                check(d != null && pieces.key(d.item()).equals(pieces.key(two.item())),
                        "only the freed piece is left: " + d);
                PieceSeller.release(level, d.source(), d.token(), List.of(d.item()));
            }

            // And nothing may be SOLD that a fresh answer says is at the auction.
            final var late = PieceSeller.draw(server, DAY, random, stock, 400, 10_000_000L, taken);
            // The late draw reserves the freed piece again; adding its key to a copy of taken
            // simulates the auction claiming it after the draw.
            final var freshTaken = new HashSet<>(taken);
            freshTaken.add(PieceSeller.key(late.item()));
            // A sale checked against the fresh taken set must fail and return null.
            check(PieceSeller.sold(level, late.source(), late.token(), List.of(late.item()), null,
                            freshTaken) == null,
                    "at the auction meanwhile: no sale");
            // The refused sale also drops her reservation without moving the piece into owned.
            check(pieces.kept.isEmpty() && !pieces.owned.contains(pieces.key(late.item())),
                    "and she no longer holds it");
        } finally {
            // Unregistering again covers an assertion failing before the earlier call ran.
            AuctionAPI.unregister(lots);
            pieces.close();
        }
        helper.succeed();
    }

    // ===================================================== The bus stop boards her =================================

    @GameTest(template = TEMPLATE)
    public static void busStopSendsHerOnlyToAStoreWithSportsGoods(final GameTestHelper helper) {
        final ServerPlayer owner = owner(helper, "piece_stop");
        final var level = helper.getLevel();
        // No baseball packs: the shelf only holds the base1 pack.
        final ShopSignBlockEntity sign = store(helper, owner, 0);
        // Money on the account gives the store a non-zero budget.
        MoneyAPI.deposit(level.getServer(), sign.account(), 500_000L);
        // This fake source sells under the baseball sport, matching the bb2000bc packs on the
        // shelf.
        final Pieces pieces = new Pieces("stop", "baseball", 8);
        try {
            final RandomSource random = RandomSource.create(21L);
            // Configured minimum star count for a collectible seller.
            final int stars = Config.PIECE_SELLER_STARS.get();

            // No sports goods on the shelves: never a piece, however lucky the seed.
            for (int i = 0; i < 3000; i++)
                check(PieceSeller.forStore(level, sign.getBlockPos(), random, 5) == null,
                        "no sports goods: never");
            // Without sports goods the store is turned away before any source request.
            check(pieces.asked.isEmpty(), "and the source is not even asked");

            // Below the stars: never.
            final ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
            // Twenty baseball packs put sports goods on the shelf.
            for (int i = 0; i < 20; i++) shelf.insert(baseballPack(700L + i));
            // The stars > 0 guard skips this part when the configured minimum is zero, since no
            // lower star count exists then.
            for (int i = 0; i < 3000 && stars > 0; i++)
                check(PieceSeller.forStore(level, sign.getBlockPos(), random, stars - 1) == null,
                        "below the stars: never");
            check(pieces.asked.isEmpty(), "still not asked");

            // With goods and stars: a piece now and then, at the level of 20 baseball packs.
            int came = 0;
            final int n = 20000;
            // Full-stock amount from the config, used to compute the expected level for 20 packs.
            final int full = Config.PIECE_SELLER_FULL_STOCK.get();
            final long budget = PieceSeller.budget(level, sign);
            // The budget is the account balance times the configured share, rounded.
            check(budget == Math.round(MoneyAPI.balance(level.getServer(), sign.account())
                    * Config.SELLER_BALANCE_SHARE.get()), "the budget is the usual share of the store account: " + budget);
            for (int i = 0; i < n; i++) {
                final var d = PieceSeller.forStore(level, sign.getBlockPos(), random, stars);
                if (d != null) {
                    came++;
                    // The level must be exactly that of 20 packs against the full stock.
                    check(d.sport().equals("baseball")
                                    && d.level() == PieceSeller.level(20, full),
                            "20 baseball packs: " + d);
                    // Mirrors the fake's reach for 8 pieces: at level L the dearest reachable
                    // piece is max(1, ceil(8L)) × 10 000, and the price must also fit the budget.
                    check(d.value() <= budget && d.value() <= Math.max(1,
                                    (int) Math.ceil(d.level() * 8)) * 10_000L,
                            "within level and budget: " + d);
                    PieceSeller.release(level, d.source(), d.token(), List.of(d.item()));
                }
            }
            final double share = Config.PIECE_SELLER_SHARE.get();
            // Over 20 000 calls, the fraction that yields a collectible seller must lie within
            // 0.01 of the configured share.
            check(Math.abs(came / (double) n - share) < 0.01,
                    "about " + share + " of the sellers: " + came + " of " + n);
        } finally {
            pieces.close();
        }
        helper.succeed();
    }

    /** The same shelves with NO source online: nothing behaves differently, not one number is drawn. */
    @GameTest(template = TEMPLATE, batch = "piece_seller_alone")
    public static void withoutASourceNothingChanges(final GameTestHelper helper) {
        // The other tests unregister their sources when they finish.
        final ServerPlayer owner = owner(helper, "piece_none");
        final var level = helper.getLevel();
        // Holds only if every other test closed its fake source; its own batch keeps it from
        // running alongside them.
        check(SellerAPI.isEmpty(), "no source registered (the other tests took theirs away): "
                + SellerAPI.sources());
        // Thirty baseball packs and a funded account: everything a collectible seller needs except
        // a source.
        final ShopSignBlockEntity sign = store(helper, owner, 30);
        MoneyAPI.deposit(level.getServer(), sign.account(), 500_000L);

        // Seeded so its next value can be compared with a fresh generator of the same seed.
        final RandomSource random = RandomSource.create(77L);
        for (int i = 0; i < 500; i++)
            check(PieceSeller.forStore(level, sign.getBlockPos(), random, 5) == null,
                    "no source: never");
        // Not one random number was drawn for it - the following sequence starts where it started.
        check(random.nextLong() == RandomSource.create(77L).nextLong(),
                "and not one random number was drawn");

        // The draw stays silent as well.
        check(PieceSeller.draw(level.getServer(), DAY, random, Map.of("baseball", 400),
                        400, 100_000_000L) == null,
                "no draw either");
        // With no source online, an item that is no known good is worth -1.
        check(SellerOffer.worth(DAY, new ItemStack(Items.NETHER_STAR)) == -1L,
                "unknown goods are worth nothing, as before");
        check(PieceSeller.taken(level.getServer()).isEmpty(), "nothing taken");

        // Ordinary sellers still come, never a collectible.
        final List<CitizenEntity> made = new ArrayList<>();
        // Forty ordinary spawns; each must have a non-collectible type and no source, and all are
        // discarded afterwards.
        for (int i = 0; i < 40; i++) {
            final CitizenEntity c = Seller.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                    sign.getBlockPos(), 5);
            check(c != null && Seller.type(c) != SellerOffer.Type.COLLECTIBLE
                            && Seller.source(c) == null,
                    "an ordinary seller, as before");
            made.add(c);
        }
        made.forEach(Entity::discard);

        // The type itself: appended last, unknown ids stay small, the default weights leave it out.
        check(SellerOffer.Type.values()[SellerOffer.Type.values().length - 1] == SellerOffer.Type.COLLECTIBLE
                        && SellerOffer.Type.byId("collectible") == SellerOffer.Type.COLLECTIBLE
                        && SellerOffer.Type.byId("") == SellerOffer.Type.SMALL,
                "the type is appended, unknown ids stay small");
        // Default weights give the collectible type zero, so the ordinary draw never picks it.
        check(SellerOffer.Settings.DEFAULT.weight(SellerOffer.Type.COLLECTIBLE) == 0.0,
                "never in the ordinary draw");
        check(CashierBuying.antique(SellerOffer.Type.COLLECTIBLE),
                "a hired cashier leaves her to the owner");
        helper.succeed();
    }

    // ===================================================== The sale ================================================

    private static void near(final ServerPlayer player, final CitizenEntity c) {
        // Puts the owner one block along x from the seller before any interaction.
        player.moveTo(c.getX() + 1.0, c.getY(), c.getZ());
    }

    /** Wait for the seller to stand beside the register, then run {@code then}. */
    private static void whenWaiting(final GameTestHelper helper, final CitizenEntity c,
                                    final Pieces pieces, final Runnable then) {
        // One-element array so the lambda can keep the first failure across ticks.
        final RuntimeException[] failed = new RuntimeException[1];
        // succeedWhen reruns the lambda every tick until it passes or the test times out.
        helper.succeedWhen(() -> {
            // A failure from an earlier tick is rethrown as is, so the test reports that error
            // instead of running the checks again on a discarded seller.
            if (failed[0] != null) throw failed[0];
            // Until she reaches wait_owner, each tick fails with her current state.
            if (!"wait_owner".equals(Customer.state(c))) {
                // If she leaves instead, the source goes offline at once rather than staying
                // registered until the timeout.
                if ("leave".equals(Customer.state(c))) pieces.close();
                throw new GameTestAssertException("waiting for the seller to stand beside the register, state "
                        + Customer.state(c));
            }
            try {
                then.run();
            } catch (final RuntimeException e) {
                // Kept so later ticks report this failure.
                failed[0] = e;
                throw e;
            } finally {
                // Runs whether the checks pass or fail: the source goes offline and the seller is
                // removed.
                pieces.close();
                c.discard();
            }
        });
    }

    /** Draw a piece for the test store and spawn her with it. */
    private static CitizenEntity pieceSeller(final GameTestHelper helper, final ShopSignBlockEntity sign,
                                             final Pieces pieces,
                                             final PieceSeller.Drawn[] out) {
        final var level = helper.getLevel();
        // Full stock, a large budget and fixed seeds, so any free piece of the source is within
        // reach.
        final PieceSeller.Drawn d = PieceSeller.draw(level.getServer(), Market.today(level),
                RandomSource.create(9L), Map.of(pieces.sport, 400), 400, 10_000_000L, Set.of());
        check(d != null, "a piece was drawn");
        // Spawns her outside the store carrying the drawn piece.
        final CitizenEntity c = Seller.spawnWith(level,
                helper.absolutePos(StoreGameTests.OUTSIDE), sign.getBlockPos(), d,
                RandomSource.create(4L));
        check(c != null && Seller.is(c) && Seller.type(c) == SellerOffer.Type.COLLECTIBLE,
                "she is a seller with a piece");
        // She records the source id, offers exactly one item, and her worth equals the drawn
        // value.
        check(pieces.id.equals(Seller.source(c)) && Seller.offer(level, c).size() == 1
                        && Seller.worth(c) == d.value(),
                "source and piece are kept at her");
        // She haggles like any seller, and knows the piece's worth.
        final Haggle.Terms terms = Seller.terms(c);
        // Her terms must reflect the piece: ask above her limit, limit at least half the value,
        // ask at most 1.8 times it; a 30 000 piece needs a limit of at least 15 000 and an ask of
        // at most 54 000.
        check(terms.kind() != Haggle.Kind.CLUELESS
                        && terms.ask() > terms.limit()
                        && terms.limit() >= d.value() * 0.5
                        && terms.ask() <= d.value() * 1.8,
                "she haggles like every seller, and knows what she has: " + terms);
        // The draw goes out through the array because the method already returns the entity.
        out[0] = d;
        return c;
    }

    /** The whole sale: her price leaves the account, the piece goes out, the source owns it now. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void buyingAPiecePaysHerPriceAndGoesThroughTheSource(final GameTestHelper helper) {
        final ServerPlayer owner = owner(helper, "piece_buy");
        final var level = helper.getLevel();
        final ShopSignBlockEntity sign = store(helper, owner, 5);
        // A large deposit so her asking price is affordable.
        MoneyAPI.deposit(level.getServer(), sign.account(), 5_000_000L);
        // Four pieces, so the drawn one is worth at most 40 000.
        final Pieces pieces = new Pieces("buy", "sport_buy", 4);
        final PieceSeller.Drawn[] drawn = new PieceSeller.Drawn[1];
        final CitizenEntity c = pieceSeller(helper, sign, pieces, drawn);

        // The checks run only once she waits beside the register.
        whenWaiting(helper, c, pieces, () -> {
            near(owner, c);
            final String key = pieces.key(drawn[0].item());

            // The overview: one piece at its value.
            final SellerSummary summary = SellerSummary.of(Seller.type(c), Seller.offer(level, c),
                    Market.today(level));
            check(summary.pieces() == 1 && summary.cards() == 0 && summary.sealed() == 0
                            && summary.count() == 1 && summary.value() == drawn[0].value(),
                    "the screen counts one piece at its value: " + summary);

            // Accepting pays her asking price, once.
            check(Seller.open(level, owner, c) == Seller.Result.OPENED, "the screen opens for the owner");
            final long before = MoneyAPI.balance(level.getServer(), sign.account());
            // Read before the deal; the account must drop by exactly this amount.
            final long asking = Seller.asking(c);
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.DEAL,
                    "accepting her price is a deal");
            // A second accept after the deal is INVALID, so she cannot be paid twice.
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.INVALID,
                    "and only once");
            check(MoneyAPI.balance(level.getServer(), sign.account()) == before - asking,
                    "exactly her price left the account");

            // The piece in the owner's hand is the item the source handed out - count 1, keeps everything.
            int stacks = 0;
            // Counts every non-empty slot; only one may exist, and it must be the source's stack,
            // known by the custom name the fake adds on sale.
            for (final var s : owner.getInventory().items) {
                if (!s.isEmpty()) {
                    stacks++;
                    check(key.equals(pieces.key(s))
                                    && s.getCount() == 1 && s.has(DataComponents.CUSTOM_NAME),
                            "the stack the source handed out: " + s);
                }
            }
            check(stacks == 1, "exactly the piece, once: " + stacks);
            // Sold through the source: owned, no reservation left, and no release call.
            check(pieces.owned.contains(key)
                            && pieces.kept.isEmpty() && pieces.released == 0,
                    "owned now, never released");

            // And her book is empty; she goes.
            check(Seller.source(c) == null && Seller.offer(level, c).isEmpty()
                            && "leave".equals(Customer.state(c)),
                    "she has nothing left and goes");
        });
    }

    /** Declining a piece frees it at once, and a second seller can bring it again. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void decliningFreesThePiece(final GameTestHelper helper) {
        final ServerPlayer owner = owner(helper, "piece_decline");
        final var level = helper.getLevel();
        final ShopSignBlockEntity sign = store(helper, owner, 5);
        MoneyAPI.deposit(level.getServer(), sign.account(), 5_000_000L);
        // A single piece, so while she holds it no other draw can find one.
        final Pieces pieces = new Pieces("decline", "sport_decline", 1);
        final PieceSeller.Drawn[] drawn = new PieceSeller.Drawn[1];
        final CitizenEntity c = pieceSeller(helper, sign, pieces, drawn);

        // She holds it; a second draw finds nothing to bring.
        check(PieceSeller.draw(level.getServer(), DAY, RandomSource.create(1L),
                        Map.of(pieces.sport, 400), 400, 10_000_000L, Set.of()) == null,
                "while she has it nobody else brings it");

        whenWaiting(helper, c, pieces, () -> {
            near(owner, c);
            final long before = MoneyAPI.balance(level.getServer(), sign.account());

            // Declined: 'no', she leaves, the piece is its own again.
            check(Seller.act(level, owner, c, Seller.Action.DECLINE, 0L) == Seller.Result.GONE,
                    "declined: she goes");
            // Declining calls the source's release once and leaves the piece neither reserved nor
            // sold.
            check(pieces.released == 1 && pieces.kept.isEmpty() && pieces.owned.isEmpty(),
                    "the piece is free again");
            // Her source is cleared, which is what keeps a later leave or death from releasing
            // again.
            check(Seller.source(c) == null, "and the source is not told a second time");
            Customer.leave(level, c, null); // leaving again must not release twice
            // Killing her afterwards must not release a second time either.
            c.kill();
            check(pieces.released == 1, "released exactly once: " + pieces.released);

            // Nothing happened twice: no money moved, and another seller meets the same piece.
            check(MoneyAPI.balance(level.getServer(), sign.account()) == before
                            && owner.getInventory().isEmpty(),
                    "nothing moved");
            // With the reservation gone, the same single piece is drawn again.
            final PieceSeller.Drawn again = PieceSeller.draw(level.getServer(), DAY,
                    RandomSource.create(1L), Map.of(pieces.sport, 400), 400, 10_000_000L, Set.of());
            check(again != null && pieces.key(again.item()).equals(pieces.key(drawn[0].item())),
                    "the same piece comes again");
            // The draw already reserved the piece for the new seller; spawning her must leave
            // exactly that one reservation.
            final CitizenEntity second = Seller.spawnWith(level,
                    helper.absolutePos(StoreGameTests.OUTSIDE), sign.getBlockPos(), again,
                    RandomSource.create(4L));
            check(second != null && pieces.kept.size() == 1, "kept for the second seller");

            // She dies before buying: the piece is free again.
            second.kill();
            // Her death gives the piece back, so the release count reaches two.
            check(pieces.released == 2 && pieces.kept.isEmpty(), "she died: free again, " + pieces.released);
            second.discard();
        });
    }

    /** An empty account or a source that refuses: nobody is charged, nothing is handed out. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void aPieceThatIsGoneCostsNothing(final GameTestHelper helper) {
        final ServerPlayer owner = owner(helper, "piece_gone");
        final var level = helper.getLevel();
        final ShopSignBlockEntity sign = store(helper, owner, 5);
        final Pieces pieces = new Pieces("gone", "sport_gone", 1);
        final PieceSeller.Drawn[] drawn = new PieceSeller.Drawn[1];
        // The draw uses its own fixed budget, so she arrives even though this store's account was
        // never funded.
        final CitizenEntity c = pieceSeller(helper, sign, pieces, drawn);

        whenWaiting(helper, c, pieces, () -> {
            near(owner, c);

            // Broke meanwhile: no sale, she keeps the piece and waits.
            final long balance = MoneyAPI.balance(level.getServer(), sign.account());
            // Empties whatever is on the account.
            if (balance > 0)
                MoneyAPI.withdraw(level.getServer(), sign.account(), balance);
            // Accepting with no money fails before the source is asked to sell.
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.NO_MONEY,
                    "an empty account pays nothing");
            // She keeps the reservation, her source and her place at the register.
            check(pieces.kept.size() == 1 && pieces.released == 0
                            && pieces.id.equals(Seller.source(c))
                            && "wait_owner".equals(Customer.state(c)),
                    "she keeps the piece and waits");
            // Refills the account so the next accept can pay.
            MoneyAPI.deposit(level.getServer(), sign.account(), 5_000_000L);

            // Sold elsewhere meanwhile: the source refuses, the price comes back.
            final long before = MoneyAPI.balance(level.getServer(), sign.account());
            // From here on the source's sold() returns an empty stack.
            pieces.refuse = true;
            // The refused sale ends the deal as GONE.
            check(Seller.act(level, owner, c, Seller.Action.ACCEPT, 0L) == Seller.Result.GONE,
                    "the source refuses: no deal");
            // Balance unchanged: whatever was charged has gone back to the account.
            check(MoneyAPI.balance(level.getServer(), sign.account()) == before,
                    "the price went back to the account");
            check(owner.getInventory().isEmpty() && pieces.owned.isEmpty(),
                    "nothing was handed out");
            // Her offer is empty and she leaves.
            check(Seller.offer(level, c).isEmpty() && "leave".equals(Customer.state(c)),
                    "she goes");
        });
    }
}
