/*
 * Checks the store rating in two ways: against hand-set facts and against a store built block by
 * block. The per-part, star, translation and payload tests fill in an F, turn it into
 * StoreRating.Facts and read points, stars, texts or a decoded payload straight from StoreRating.
 * The calibration, traffic, terminal, save and antique tests build a room or call
 * StoreGameTests.buildStore, then call scanNow on a ShopSignBlockEntity so that it rescans and
 * rates the store as it stands. Every assertion goes through StoreGameTests.check, and each test
 * ends with helper.succeed or thenSucceed. All positions are relative to the test structure and
 * pass through helper.absolutePos wherever a world position is needed.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.deko.DekoBlock;
import com.obnerel.tcgpacks.deko.DekoBlocks;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.grading.SlabStandGameTests;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * Game tests for the store rating: the points per part and category, the star
 * thresholds, the translations, a store built by hand, the customers the stars
 * bring, the terminal, old saves and the terminal's payload.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class StoreRatingGameTests {

    /**
     * Only static tests and helpers live here, so no instance is ever made.
     */
    private StoreRatingGameTests() {}

    // --- the room ------------------------------------------------------

    // walls at x = 1 / 14 and z = 3 / 14, sea lanterns as the ceiling at y = 6
    private static final BlockPos DOOR = new BlockPos(7, 2, 3);
    /**
     * Lies at z = 1, outside the north wall at z = 3, so the customer spawn block placed here
     * stands outside the walled room.
     */
    private static final BlockPos STOP = new BlockPos(4, 2, 1);
    /**
     * The shop sign sits inside the room, next to the north wall and the door.
     */
    private static final BlockPos SIGN = new BlockPos(3, 2, 4);

    /**
     * The register is placed facing east by buildRoom, one of the basics the rating gate checks
     * for.
     */
    private static final BlockPos REGISTER = new BlockPos(4, 2, 6);
    /** Shelves, showcase and sealed shelf along the east wall. */
    private static final BlockPos SHELF_A = new BlockPos(13, 2, 4);
    /**
     * Lies next to SHELF_A, one block further along the east wall; the calibration fills it with
     * the fifth to eighth booster kinds.
     */
    private static final BlockPos SHELF_B = new BlockPos(13, 2, 5);
    /**
     * The showcase holds the ten single cards in the calibration and later a slab; shelf() places
     * it facing west like the shelves.
     */
    private static final BlockPos SHOWCASE = new BlockPos(13, 2, 8);
    /**
     * Holds the sealed goods and the newest set's booster; it is placed through
     * SealedShelfGameTests.place, not through shelf().
     */
    private static final BlockPos SEALED = new BlockPos(13, 2, 10);
    /**
     * Sits at y = 3, a block above floor level, and one block inside the south wall at z = 14, so
     * the terminal has a wall behind it.
     */
    private static final BlockPos TERMINAL = new BlockPos(4, 3, 13);
    /** The floor block the slab stand is set up on. */
    private static final BlockPos STAND_FLOOR = new BlockPos(10, 1, 8);

    // --- facts / rating ------------------------------------------

    /** Facts set by hand; the defaults make a full store. */
    private static final class F {
        /**
         * The fields are package-private so that a test can change any single fact and leave the
         * rest at their full-store defaults.
         */
        boolean open = true; ShopScan.Status status = ShopScan.Status.OK;
        int registers = 2; boolean entrance = true;
        double kinds = 40; int sets = 12; int games = 1; int stock = 300;
        int priceBands = 31; Component newest = Component.literal("Newest");
        boolean newestStocked = true; int oldestYears = 20;
        /**
         * slabValue is in cents, as the slab test's comments show: 1_000_000_00L is one million
         * dollars, so this default of 1_000_000_000L is ten million.
         */
        int singles = 60; long slabValue = 1_000_000_000L; int slabCount = 8; int gems = 6;
        /**
         * dark counts the dark spots out of spots; darkSpot stays null and darkLight stays bright
         * until a test sets up a dark corner.
         */
        int fixtureKinds = 7; int spots = 100; int dark; BlockPos darkSpot; int darkLight = 14;
        double avgLight = 14; int deko = 10; int dekoKinds = 6;
        boolean playTable = true; boolean seats = true;
        int floor = 300; int stockBlocks = 10; int emptyBlocks;
        boolean cashier = true; boolean clerk = true;
        double avgRatio = 1; double dearestRatio = 1;
        int labeled = 20; int soldOut;
        /**
         * At 1.8 the reputation is high enough that satisfaction is full in the full store, which
         * pointsAddUpToAHundred relies on.
         */
        double reputation = 1.8;

        /**
         * The arguments must keep the positional order of the Facts constructor; "First Tide" and
         * "Dear Thing" are fixed texts that no test varies.
         */
        StoreRating.Facts build() {
            return new StoreRating.Facts(open, status, registers, entrance,
                    kinds, sets, games, stock, priceBands, newest, newestStocked, oldestYears,
                    Component.literal("First Tide"), singles, slabValue, slabCount, gems,
                    fixtureKinds, spots, dark, darkSpot, darkLight, avgLight,
                    deko, dekoKinds, playTable, seats, floor, stockBlocks, emptyBlocks,
                    cashier, clerk, avgRatio, Component.literal("Dear Thing"), dearestRatio,
                    labeled, soldOut, reputation);
        }

        /**
         * Builds fresh Facts on every call, so changing a field between two calls is enough to see
         * its effect; StoreRating.points returns an array indexed by part ordinal.
         */
        int points(StoreRating.Part p) { return StoreRating.points(build())[p.ordinal()]; }
        /**
         * Judges with 0 previous stars, so hysteresis never holds a star up and the score alone
         * counts.
         */
        int score() { return StoreRating.judge(build(), 0).score(); }
    }

    /** A small store for the per-part tests. */
    private static F small() {
        // Keeps open, status, entrance, games, spots and the light at the full defaults so the
        // basics pass; only the goods, fixtures, deco, staff and reputation shrink.
        F f = new F();
        // Four kinds with sixteen pieces and one register match the beginner stage of the
        // calibration; priceBands 2 counts as a single price class.
        f.registers = 1; f.kinds = 4; f.sets = 4; f.stock = 16; f.priceBands = 2;
        f.newestStocked = false; f.oldestYears = 0; f.singles = 0;
        f.slabValue = 0L; f.slabCount = 0; f.gems = 0; f.fixtureKinds = 1;
        f.deko = 0; f.dekoKinds = 0; f.playTable = false; f.seats = false;
        f.floor = 120; f.stockBlocks = 1; f.cashier = false; f.clerk = false;
        f.labeled = 4; f.reputation = 1;
        return f;
    }

    // --- the per-part tests ----------------------------------------------

    @GameTest(template = "gametest_platform")
    public static void pointsAddUpToAHundred(GameTestHelper helper) {
        // Reads the configured maxima: 40 points for range and 30 each for ambience and service
        // make up the 100.
        StoreGameTests.check(StoreRating.max(StoreRating.Category.RANGE) == 40
                        && StoreRating.max(StoreRating.Category.AMBIENCE) == 30
                        && StoreRating.max(StoreRating.Category.SERVICE) == 30
                        && StoreRating.maxScore() == 100,
                "defaults 40/30/30: " + StoreRating.max(StoreRating.Category.RANGE)
                        + "/" + StoreRating.max(StoreRating.Category.AMBIENCE)
                        + "/" + StoreRating.max(StoreRating.Category.SERVICE));
        // RATING_POINT_KEYS and RATING_POINTS must both hold one entry per part, because they are
        // read by part ordinal.
        StoreGameTests.check(Config.RATING_POINT_KEYS.size() == StoreRating.PARTS
                        && Config.RATING_POINTS.size() == StoreRating.PARTS,
                "a config key per part");
        // each config key's name belongs to the part at its position
        for (StoreRating.Part p : StoreRating.Part.values()) {
            // Strips the "rating.points." prefix, puts an underscore before each capital and
            // lowercases the result; for example, a name priceRange becomes price_range, which
            // must equal the part's key.
            String camel = Config.RATING_POINT_KEYS.get(p.ordinal())
                    .substring("rating.points.".length());
            StoreGameTests.check(camel.replaceAll("([A-Z])", "_$1")
                            .toLowerCase(Locale.ROOT).equals(p.key()),
                    "config key " + camel + " belongs to part " + p.key());
        }

        // the full shop fills each one of its parts and reaches 100
        F full = new F();
        // The full store has every fact at or past saturation, so every part must reach its own
        // max; the message includes the info text to show which one fell short.
        StoreRating.Result r = StoreRating.judge(full.build(), 0);
        for (StoreRating.Part p : StoreRating.Part.values()) {
            StoreGameTests.check(r.points(p) == p.max(),
                    p + " full in the full store: " + r.points(p) + "/" + p.max()
                            + " - " + r.info().get(p.ordinal()).getString());
        }
        StoreGameTests.check(r.score() == 100 && r.stars() == 5 && r.gateOk(),
                "full store: 100 points, five stars, " + r.score());
        // The sum of the category points must equal the score; if it did not, a part would be
        // counted in no category or in two.
        int sum = 0;
        for (StoreRating.Category c : StoreRating.Category.values()) sum += r.points(c);
        StoreGameTests.check(sum == r.score(), "the categories add up to the score");

        // a store without goods gets almost no range points and no star
        F nothing = small();
        // With kinds and stock at zero, basic 3 (goods) fails, so has(3) is false and no star can
        // come whatever the rest of the score is.
        nothing.kinds = 0; nothing.stock = 0; nothing.sets = 0; nothing.priceBands = 0;
        nothing.stockBlocks = 0; nothing.labeled = 0;
        StoreRating.Result empty = StoreRating.judge(nothing.build(), 0);
        StoreGameTests.check(empty.points(StoreRating.Category.RANGE) <= 2
                        && empty.stars() == 0 && !empty.has(3),
                "no goods: almost no range points and no star ("
                        + empty.points(StoreRating.Category.RANGE) + ")");
        helper.succeed();
    }

    // --- slab value ---

    /** Slabs count by their total market value, on a curve where every tenfold
     *  adds about the same, full at a million dollars. */
    @GameTest(template = "gametest_platform")
    public static void slabValueRaisesTheRangeDiminishing(GameTestHelper helper) {
        // the curve in itself: 0 at nothing, saturated at a million, an exact
        // 10-fold pays equally much again, and a doubling is not worth
        // doubling
        long[] dollars = {0, 10, 100, 1_000, 10_000, 100_000, 1_000_000};
        // Dollars are multiplied by 100 because slabValueShare takes cents; it returns a share
        // between 0 and 1 of the slab points.
        double[] share = new double[dollars.length];
        for (int i = 0; i < dollars.length; i++) {
            share[i] = StoreRating.slabValueShare(dollars[i] * 100L);
        }
        // The ends are compared exactly: nothing gives exactly 0.0 and a million dollars gives
        // exactly 1.0, with no rounding allowed.
        StoreGameTests.check(share[0] == 0.0 && share[6] == 1.0, "nothing = 0, a million = all the value points");
        // Each step must rise strictly unless the share is already saturated at 1.0, so the curve
        // may flatten only at the top.
        for (int i = 1; i < dollars.length; i++) {
            StoreGameTests.check(share[i] > share[i - 1] || share[i] == 1.0,
                    "more value, more points: $" + dollars[i]);
        }
        // Doubling from $1000 to $2000 must raise the share by less than half, which shows the
        // curve grows more slowly than the value.
        StoreGameTests.check(StoreRating.slabValueShare(2_000L * 100) < 1.5 * StoreRating.slabValueShare(1_000L * 100),
                "$2000 is not worth twice $1000 to the rating");
        // each tenfold adds about the same (± rounding)
        double perDecade = share[4] - share[3];
        StoreGameTests.check(Math.abs((share[5] - share[4]) - perDecade) < 0.01
                        && Math.abs((share[3] - share[2]) - perDecade) < 0.03,
                "every tenfold adds about the same");

        F f = small();
        int before = f.points(StoreRating.Part.SLABS);
        int score0 = f.score();
        // Sets 100,000,000 cents, one million dollars, on a single slab, the point where the curve
        // is full.
        f.slabCount = 1; f.slabValue = 1_000_000_00L;// one slab for $ 1 000 000
        int million = f.points(StoreRating.Part.SLABS);
        // Accepts max or max minus one, leaving room for rounding the share into whole points.
        StoreGameTests.check(before == 0 && million <= StoreRating.Part.SLABS.max()
                        && million >= StoreRating.Part.SLABS.max() - 1,
                "one million-dollar slab: " + million + " of " + StoreRating.Part.SLABS.max() + " slab points");
        // The whole score must rise by exactly the slab points, so no other part may depend on
        // slabCount or slabValue.
        StoreGameTests.check(f.score() - score0 == million, "it adds its slab points and nothing else");
        // A score gain of this size may lift the store by at most one star.
        StoreGameTests.check(StoreRating.starsFor(f.score()) <= StoreRating.starsFor(score0) + 1,
                "a single slab does not make the store: " + score0 + " -> " + f.score());

        // 100,000,000,000 cents is a billion dollars; the share is already capped at 1.0 from a
        // million, so the points must stay the same.
        f.slabValue = 1_000_000_000_00L;// a billion dollars
        StoreGameTests.check(f.points(StoreRating.Part.SLABS) == million,
                "a billion counts no more than a million");

        // 5,000 cents, $50 over two slabs; the point count comes from the total value, not from
        // the number of slabs.
        f.slabValue = 50_00L;// two slabs worth $ 50 together
        f.slabCount = 2;
        int two = f.points(StoreRating.Part.SLABS);
        // Must be above zero yet at most half of the million-dollar points, rounded up by the + 1.
        StoreGameTests.check(two > 0 && two < million / 2 + 1, "two $25 slabs bring something, but little: " + two);
        // 1,000,000 cents is $10,000, which must fall strictly between the $50 pair and the
        // million.
        f.slabCount = 1; f.slabValue = 10_000_00L;// $ 10 000
        int ten_k = f.points(StoreRating.Part.SLABS);
        StoreGameTests.check(ten_k > two && ten_k < million, "$10 000 between: " + ten_k);
        helper.succeed();
    }

    // --- store range ---

    /** Breadth, variety, depth, price range, new and old goods, singles and gems each grow with their facts. */
    @GameTest(template = "gametest_platform")
    public static void rangeGrowsWithTheGoods(GameTestHelper helper) {
        F f = small();
        // kinds of goods: the first kinds count most
        int[] kinds = new int[4];
        // kinds is a double in Facts, so the steps are given as doubles; 40 saturates breadth, as
        // the final check requires.
        double[] k = {1, 5, 15, 40};
        for (int i = 0; i < k.length; i++) { f.kinds = k[i]; kinds[i] = f.points(StoreRating.Part.BREADTH); }
        StoreGameTests.check(kinds[0] < kinds[1] && kinds[1] < kinds[2] && kinds[2] < kinds[3] && kinds[3] == StoreRating.Part.BREADTH.max(),
                "breadth grows: " + Arrays.toString(kinds));
        // The gain from 1 to 5 kinds must be at least the gain from 15 to 40, which shows that
        // breadth grows with diminishing returns.
        StoreGameTests.check(kinds[1] - kinds[0] >= kinds[3] - kinds[2],
                "the first kinds count most");
        // games defaults to 1 in F; raising it to 2 must add variety points on its own.
        f = small(); int one_game = f.points(StoreRating.Part.VARIETY);
        f.games = 2;
        StoreGameTests.check(f.points(StoreRating.Part.VARIETY) > one_game, "a second game adds variety");
        f = small(); int few_stock = f.points(StoreRating.Part.DEPTH);
        f.stock = 200;
        StoreGameTests.check(f.points(StoreRating.Part.DEPTH) > few_stock, "more stock, more depth");
        // price range: one price class gives nothing, three of five give half
        f = small();
        StoreGameTests.check(f.points(StoreRating.Part.PRICE_RANGE) == 0, "one price class: nothing");
        // priceBands works as a bit set of price classes: 2 has one bit, 7 has three of the five,
        // and the default 31 has all five.
        f.priceBands = 7;
        StoreGameTests.check(f.points(StoreRating.Part.PRICE_RANGE) == StoreRating.Part.PRICE_RANGE.max() / 2,
                "three of five classes: half");
        // new and old: the newest set gives 2 points, fifteen-year-old goods
        // the rest
        f = small(); int all_fresh = f.points(StoreRating.Part.NEW_OLD);
        f.newestStocked = true;
        int new_only = f.points(StoreRating.Part.NEW_OLD);
        f.oldestYears = 15;
        StoreGameTests.check(all_fresh == 0 && new_only == 2
                        && f.points(StoreRating.Part.NEW_OLD) == StoreRating.Part.NEW_OLD.max(),
                "newest set 2, fifteen-year-old goods the rest: "
                        + all_fresh + "/" + new_only + "/" + f.points(StoreRating.Part.NEW_OLD));
        f = small(); f.singles = 25;
        // With singles at 25, half of the SINGLES max means the part is full at 50 singles.
        StoreGameTests.check(f.points(StoreRating.Part.SINGLES) == StoreRating.Part.SINGLES.max() / 2, "25 of 50 singles: half");
        f.gems = 5;
        StoreGameTests.check(f.points(StoreRating.Part.GEMS) == StoreRating.Part.GEMS.max(), "five rarities: all");
        helper.succeed();
    }

    // --- ambience ---

    /** Light, fixtures, deco, play corner, space and tidiness each grow with their facts. */
    @GameTest(template = "gametest_platform")
    public static void ambienceGrowsWithLightAndFixtures(GameTestHelper helper) {
        // Starts from the full store, whose LIGHT part is at its max with no dark spots and an
        // average of 14.
        F f = new F();
        StoreGameTests.check(f.points(StoreRating.Part.LIGHT) == StoreRating.Part.LIGHT.max(), "all bright");
        // Thirty of the default 100 spots are dark, at light level 3; the spot's position only
        // feeds the lever text.
        f.dark = 30; f.darkSpot = new BlockPos(1, 2, 3); f.darkLight = 3;
        int dark30 = f.points(StoreRating.Part.LIGHT);
        // Setting every spot dark must cost more than the thirty did, so the loss grows with the
        // share of dark spots.
        f.dark = 100;
        int dark_all = f.points(StoreRating.Part.LIGHT);
        StoreGameTests.check(dark30 < StoreRating.Part.LIGHT.max() && dark_all < dark30,
                "dark spots cost light points: " + dark30 + ", all dark " + dark_all);
        // no dark spot, but the average only just bright enough: 5 points
        f = new F(); f.avgLight = StoreRating.minLight();
        StoreGameTests.check(f.points(StoreRating.Part.LIGHT) == 5,
                "no dark spot but only just bright enough: 5 of 7, "
                        + f.points(StoreRating.Part.LIGHT));
        // the lever names the dark spot
        StoreRating.Facts dark_store = dark30();
        Component lever = StoreRating.lever(StoreRating.Part.LIGHT, dark_store);
        // Only the translation key is compared, so the check does not depend on the wording of the
        // lever text.
        StoreGameTests.check(lever.getContents() instanceof TranslatableContents t
                        && t.getKey().equals("tcgpacks.rating.lever.light.dark"),
                "the lever names the dark spot: " + lever.getString());

        // fixtures: every further kind adds points, up to six kinds
        f = small();
        int prev_f = -1;
        // Each further kind of fixture up to six must add points strictly; prev_f starts at -1 so
        // even zero points pass for the first kind.
        for (int kinds = 1; kinds <= 6; kinds++) {
            f.fixtureKinds = kinds;
            int p = f.points(StoreRating.Part.FIXTURES);
            StoreGameTests.check(p > prev_f, kinds + " kinds of fixtures: more points (" + p + ")");
            prev_f = p;
        }
        // Six kinds must already reach the max, so the default of seven in F is past saturation.
        StoreGameTests.check(prev_f == StoreRating.Part.FIXTURES.max(), "six kinds: all fixture points");
        // deco: four different pieces count more than four identical ones
        f = small(); f.deko = 4; f.dekoKinds = 1; int same4 = f.points(StoreRating.Part.DEKO);
        f.dekoKinds = 4;
        StoreGameTests.check(f.points(StoreRating.Part.DEKO) > same4,
                "different deco counts more than the same four times");

        // play: the table counts a point, the seats another
        f = small(); f.playTable = true; int table = f.points(StoreRating.Part.PLAY);
        f.seats = true;
        // The table alone gives 1 point and the seats a second, so PLAY's max here is 2.
        StoreGameTests.check(table == 1 && f.points(StoreRating.Part.PLAY) == 2,
                "play corner: table 1, with seats 2");
        // space: a tiny floor gives nothing, 120 blocks something
        f = small(); int small_floor = f.points(StoreRating.Part.SPACE);
        f.floor = 20;
        StoreGameTests.check(f.points(StoreRating.Part.SPACE) == 0 && small_floor > 0,
                "a hut has no space points, 120 blocks some");
        // tidiness: empty shelf blocks cost points
        f = small(); f.stockBlocks = 4; f.emptyBlocks = 2;
        StoreGameTests.check(f.points(StoreRating.Part.TIDY) < StoreRating.Part.TIDY.max(),
                "empty shelves cost tidiness");
        helper.succeed();
    }

    /** A full store with twelve dark spots, the darkest at light level 2. */
    private static StoreRating.Facts dark30() {
        // Twelve of the 100 spots are dark, the darkest at level 2; the position is odd on
        // purpose, since it only feeds the lever's text.
        F f = new F(); f.dark = 12; f.darkSpot = new BlockPos(10, 64, -3); f.darkLight = 2;
        return f.build();
    }

    // --- service ---

    /** Staff, prices, availability, checkout and satisfaction each grow with their facts. */
    @GameTest(template = "gametest_platform")
    public static void serviceGrowsWithStaffAndPrices(GameTestHelper helper) {
        F f = small();
        // small() has neither cashier nor clerk; a cashier gives 5 points, and adding the clerk
        // fills STAFF.
        StoreGameTests.check(f.points(StoreRating.Part.STAFF) == 0, "nobody hired");
        f.cashier = true;
        StoreGameTests.check(f.points(StoreRating.Part.STAFF) == 5, "a cashier: 5");
        f.clerk = true;
        StoreGameTests.check(f.points(StoreRating.Part.STAFF) == StoreRating.Part.STAFF.max(), "and a clerk: all");

        // prices: full at market prices, fewer from the ok markup up, none at
        // the max markup
        f = small();
        StoreGameTests.check(f.points(StoreRating.Part.PRICES) == StoreRating.Part.PRICES.max(), "market prices: all");
        // Reads the configured markup bounds as price-to-market ratios; at lo, points start to
        // drop, and at hi none are left.
        double lo = Config.OK_MARKUP.get(), hi = Config.MAX_MARKUP.get();
        // avgRatio and dearestRatio are set to the same value, so only the markup level decides
        // the points, not the spread between kinds.
        f.avgRatio = lo; f.dearestRatio = lo; int at_ok = f.points(StoreRating.Part.PRICES);
        f.avgRatio = (lo + hi) / 2; f.dearestRatio = (lo + hi) / 2; int between = f.points(StoreRating.Part.PRICES);
        f.avgRatio = hi; f.dearestRatio = hi;
        StoreGameTests.check(at_ok < StoreRating.Part.PRICES.max() && between < at_ok && f.points(StoreRating.Part.PRICES) == 0,
                "dearer prices, fewer points: " + at_ok + " > " + between + " > " + f.points(StoreRating.Part.PRICES));
        // one kind far too dear costs points even if the rest is fair
        f = small(); f.dearestRatio = hi + 0.5;
        StoreGameTests.check(f.points(StoreRating.Part.PRICES) < StoreRating.Part.PRICES.max(),
                "one kind far too dear costs something");
        // prices below the market are fair
        f.avgRatio = 0.5; f.dearestRatio = 0.9;
        StoreGameTests.check(f.points(StoreRating.Part.PRICES) == StoreRating.Part.PRICES.max(), "cheap is fair");

        // availability: sold-out compartments cost points
        f = small(); f.soldOut = 2;
        StoreGameTests.check(f.points(StoreRating.Part.AVAILABILITY) < StoreRating.Part.AVAILABILITY.max(),
                "sold-out compartments cost availability");

        // checkout: a large floor brings a crowd that one register cannot serve
        f = small(); f.floor = 400;
        int one_lane = f.points(StoreRating.Part.CHECKOUT);
        f.registers = 2;
        StoreGameTests.check(one_lane < StoreRating.Part.CHECKOUT.max()
                        && f.points(StoreRating.Part.CHECKOUT) == StoreRating.Part.CHECKOUT.max(),
                "a crowd wants two registers: " + one_lane + " -> " + f.points(StoreRating.Part.CHECKOUT));
        // no room for the queue: no checkout points
        f.status = ShopScan.Status.NO_REGISTER;
        StoreGameTests.check(f.points(StoreRating.Part.CHECKOUT) == 0, "no room for the queue: no checkout points");

        // satisfaction grows with the reputation, full at the configured value
        f = small(); int rep_low = f.points(StoreRating.Part.SATISFACTION);
        f.reputation = 1.3;
        int rep_high = f.points(StoreRating.Part.SATISFACTION);
        f.reputation = Config.RATING_REPUTATION_FULL.get();
        StoreGameTests.check(rep_low < rep_high && f.points(StoreRating.Part.SATISFACTION) == StoreRating.Part.SATISFACTION.max(),
                "a better reputation, more satisfaction: " + rep_low + " < " + rep_high);
        helper.succeed();
    }

    // --- stars ---

    @GameTest(template = "gametest_platform")
    public static void starsFollowTheThresholds(GameTestHelper helper) {
        // The thresholds and the hysteresis are read from the config; the check pins them to the
        // defaults so that the loop's arithmetic matches.
        int h = Config.RATING_HYSTERESIS.get();
        StoreGameTests.check(StoreRating.threshold(1) == 15 && StoreRating.threshold(2) == 40 && StoreRating.threshold(3) == 50
                        && StoreRating.threshold(4) == 60 && StoreRating.threshold(5) == 80 && h == 2,
                "defaults 15/40/50/60/80, hysteresis 2");
        // each star from its threshold on, kept down to the hysteresis below it
        for (int s = 1; s <= 5; s++) {
            int t = StoreRating.threshold(s);
            StoreGameTests.check(StoreRating.starsFor(t) == s && StoreRating.starsFor(t - 1) == s - 1,
                    "★" + s + " from " + t + " points");
            StoreGameTests.check(StoreRating.stars(t, true, 0) == s, "★" + s + " earned at " + t);
            StoreGameTests.check(StoreRating.stars(t - h, true, s) == s, "★" + s + " kept " + h + " points below");
            StoreGameTests.check(StoreRating.stars(t - h - 1, true, s) == s - 1, "★" + s + " lost further down");
            StoreGameTests.check(StoreRating.stars(t - 1, true, s - 1) == s - 1, "no star gained below the threshold");
            StoreGameTests.check(StoreRating.stars(100, false, s) == 0, "no star without the basics");
        }
        // each basic missing withholds the star, no matter the score
        for (int b = 0; b < 4; b++) {
            F f = new F();
            switch (b) {
                case 0 -> f.open = false;
                case 1 -> f.status = ShopScan.Status.NO_REGISTER;
                case 2 -> f.entrance = false;
                case 3 -> { f.kinds = 0; f.stock = 0; }
                default -> {}
            }
            // Judges with 5 previous stars, to show that hysteresis does not carry a star past a
            // failed basic.
            StoreRating.Result r = StoreRating.judge(f.build(), 5);
            StoreGameTests.check(r.stars() == 0 && !r.has(b) && !r.gateOk(),
                    "basic " + b + " missing: no star - " + r.gateHints().get(b).getString());
        }
        // a small store still earns one star
        F small = small();
        // small() stays below the ★2 threshold but still earns one star, since all four basics
        // pass.
        StoreGameTests.check(small.score() < StoreRating.threshold(2)
                        && StoreRating.judge(small.build(), 0).stars() == 1,
                "a few boosters and a register: ★1 (" + small.score() + " points)");
        helper.succeed();
    }

    // --- i18n ---

    @GameTest(template = "gametest_platform")
    public static void everyPartIsTranslated(GameTestHelper helper) throws IOException {
        // Both language files are loaded as key-to-text maps through CustomerSpeechGameTests.lang.
        Map<String, String> en = CustomerSpeechGameTests.lang("tcgpacks", "en_us");
        Map<String, String> de = CustomerSpeechGameTests.lang("tcgpacks", "de_de");
        // the fixed texts of the screen, the category and part names, and every
        // info, lever and gate hint of a few different stores
        List<String> keys = new ArrayList<>(List.of(
                "tcgpacks.rating.title", "tcgpacks.rating.score", "tcgpacks.rating.next",
                "tcgpacks.rating.effect", "tcgpacks.rating.gate", "tcgpacks.rating.gate_title",
                "tcgpacks.rating.levers", "tcgpacks.rating.levers.none",
                "tcgpacks.rating.lever", "tcgpacks.rating.threshold",
                "tcgpacks.rating.unlock.collectors", "tcgpacks.rating.unlock.sellers",
                "tcgpacks.rating.unlock.wealthy", "tcgpacks.rating.unlock.rich"));
        for (StoreRating.Category c : StoreRating.Category.values()) keys.add("tcgpacks.rating.category." + c.key());
        for (StoreRating.Part p : StoreRating.Part.values()) {
            keys.add("tcgpacks.rating.part." + p.key());
            keys.add("tcgpacks.rating.part_info." + p.key());
        }
        // The full, small and dark stores, plus two odd ones below, reach different branches of
        // the info, lever and gate texts, so more keys get collected.
        List<StoreRating.Facts> facts = new ArrayList<>(List.of(new F().build(), small().build(), dark30()));
        F odd = small();
        // odd has no newest set, no light spots, no stock, an open-room status and no register but
        // a table and a clerk; these are edge cases for the texts.
        odd.newest = null; odd.spots = 0; odd.stock = 0; odd.status = ShopScan.Status.OPEN_ROOM;
        odd.registers = 0; odd.playTable = true; odd.clerk = true;
        facts.add(odd.build());
        F other = small();
        other.seats = true; other.cashier = true; other.open = false; other.entrance = false;
        facts.add(other.build());
        for (StoreRating.Facts f : facts) {
            StoreRating.Result r = StoreRating.judge(f, 0);
            for (StoreRating.Part p : StoreRating.Part.values()) {
                // key() returns "" for a literal component, which the isEmpty check below then
                // reports as untranslated.
                keys.add(key(StoreRating.info(p, f)));
                keys.add(key(StoreRating.lever(p, f)));
            }
            for (Component g : r.gateHints()) keys.add(key(g));
        }
        for (String k : keys) {
            StoreGameTests.check(!k.isEmpty(), "a translated text");
            StoreGameTests.check(en.containsKey(k) && de.containsKey(k), "translated in en_us and de_de: " + k);
            // Both languages must have the same number of %s placeholders, so the same arguments
            // fill either text.
            StoreGameTests.check(count(en.get(k)) == count(de.get(k)), "same placeholders in both languages: " + k);
        }
        helper.succeed();
    }

    private static String key(Component c) {
        // Returns the empty string for any component that is not translatable, so a literal text
        // shows up as a missing key.
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    private static int count(String s) {
        // Removes escaped "%%" first, then counts plain %s by splitting with limit -1, which keeps
        // trailing empty parts; for example, "%s of %s" splits into three parts, giving 2. Only
        // the plain %s form is counted.
        return s.replace("%%", "").split("%s", -1).length - 1;
    }

    // --- calibration ------------------------------------------------------

    /** Neutral room: sea lantern in the ceiling (ambience without tiles). */
    private static void buildRoom(GameTestHelper helper) {
        // Fills x 1..14, z 3..14, y 2..6: the outer ring becomes stone-brick walls, the inside is
        // cleared to air, and all of y = 6 becomes sea lantern, which lights the room with no
        // torches or tiles.
        for (int x = 1; x <= 14; x++)
            for (int z = 3; z <= 14; z++)
                for (int y = 2; y <= 6; y++) {
                    boolean wall = x == 1 || x == 14 || z == 3 || z == 14;
                    BlockState state = y == 6 ? Blocks.SEA_LANTERN.defaultBlockState()
                            : wall ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    helper.setBlock(x, y, z, state);
                }
        // The door sits in the north wall; both halves are set separately with matching facing,
        // because a door is two blocks tall.
        helper.setBlock(DOOR, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        helper.setBlock(DOOR.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        helper.setBlock(SIGN, ModBlocks.SHOP_SIGN.get().defaultBlockState());
        // The register faces east into the room; the sign and the spawn need no state beyond their
        // defaults.
        helper.setBlock(REGISTER, ModBlocks.REGISTER.get().defaultBlockState()
                .setValue(RegisterBlock.FACING, Direction.EAST));
        helper.setBlock(STOP, ModBlocks.CUSTOMER_SPAWN.get().defaultBlockState());
    }

    private static ServerPlayer owner(GameTestHelper helper) {
        // Each call makes a new random profile, so each call gets its own fake player; each test
        // calls this once and reuses the result.
        return FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "rating_owner"));
    }

    @SuppressWarnings("unchecked")
    private static <T> T be(GameTestHelper helper, BlockPos pos) {
        BlockEntity be = helper.getBlockEntity(pos);
        StoreGameTests.check(be != null, "no block entity at " + pos);
        return (T) be;
    }

    private static Stock shelf(GameTestHelper helper, BlockPos pos, Block block) {
        // Faces west so that the fixtures on the east wall open into the room; the block entity is
        // returned as a Stock, and the caller casts it further if needed.
        helper.setBlock(pos, block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.WEST));
        return be(helper, pos);
    }

    /** A stack of the given product, made with the given seed. */
    private static ItemStack goods(Product p, int count, long seed) {
        // A fixed seed makes the random contents of a booster, box or sealed item the same on
        // every run.
        RandomSource random = RandomSource.create(seed);
        // Sealed products, displays and plain boosters each need their own factory; the stack is
        // made first and its count is set afterwards.
        ItemStack stack = p.isSealed() ? SealedProductItem.stack(p.sealedProduct(), random)
                : p.isDisplay() ? BoosterBoxItem.stack(p.set(), p.variant(), random)
                : BoosterPackItem.stack(p.set(), p.variant(), random);
        stack.setCount(count);
        return stack;
    }

    /** Released booster kinds, without the newest set. */
    private static List<Product> boosterKinds(ServerLevel level) {
        // Leaves out singles, sealed goods, displays and the newest set; the newest set is held
        // back so the calibration can add it only at the top stage.
        String newest = newestId(level);
        List<Product> out = new ArrayList<>();
        for (Product p : Product.released(level)) {
            if (!p.isCard() && !p.isSealed() && !p.isDisplay() && !p.setId().equals(newest)) out.add(p);
        }
        // At least eight kinds are required, because the calibration inserts boosters.get(0)
        // through get(7).
        StoreGameTests.check(out.size() >= 8, "eight kinds of booster out on the test's day, were " + out.size());
        return out;
    }

    private static List<Product> sealedKinds(ServerLevel level) {
        String newest = newestId(level);
        List<Product> out = new ArrayList<>();
        for (Product p : Product.released(level)) {
            // Only priced sealed goods or displays outside the newest set qualify; the calibration
            // uses the first four of them.
            if ((p.isSealed() || p.isDisplay()) && !p.setId().equals(newest) && p.market(level) > 0) out.add(p);
        }
        StoreGameTests.check(out.size() >= 4, "four displays or products out on the test's day, were " + out.size());
        return out;
    }

    private static String newestId(ServerLevel level) {
        // The newest set depends on the level's current day, so its absence fails the test with a
        // clear message instead of a later null access.
        CardSet newest = StoreRating.newestSet(level);
        StoreGameTests.check(newest != null, "a set is out on the test's day");
        return newest.id();
    }

    /** The first n First Tide cards with a market price. */
    private static List<CardData> pricedCards(ServerLevel level, int n) {
        List<CardData> out = new ArrayList<>();
        // Walks the base1 set in order and takes cards until n have a market price for the
        // UNLIMITED variant.
        for (CardData card : CardSets.get("base1").cards()) {
            if (out.size() < n && Market.cardPrice(level, card, Variant.UNLIMITED) > 0) out.add(card);
        }
        StoreGameTests.check(out.size() == n, n + " priced First Tide cards");
        return out;
    }

    /** Places n standing deco pieces in a row along z = 13, from x = 9 on. */
    private static void deko(GameTestHelper helper, int n) {
        // Places pieces eastward from x = 9 along z = 13, beside the south wall, each facing north
        // into the room.
        int x = 9, placed = 0;
        for (DeferredBlock<DekoBlock> holder : DekoBlocks.blocks()) {
            BlockState state = holder.get().defaultBlockState();
            // Skips wall-mounted pieces; the loop keeps running after n are placed but skips the
            // rest, so placed ends at exactly n if the catalog has enough.
            if (Boolean.TRUE.equals(state.getValue(DekoBlock.WALL)) || placed >= n) continue;
            helper.setBlock(new BlockPos(x++, 2, 13), state.setValue(DekoBlock.FACING, Direction.NORTH));
            placed++;
        }
        StoreGameTests.check(placed == n, "the catalog has " + n + " standing deco pieces, placed " + placed);
    }

    /** Rescans the store and returns its rating. */
    private static StoreRating.Result rate(ShopSignBlockEntity sign) {
        // scanNow must run first, because ratingResult reads the result of the last scan.
        sign.scanNow();
        return sign.ratingResult();
    }

    private static String show(StoreRating.Result r) {
        // The output reads, for example, "57 points ★3 (range 20 ambience 18 service 19 |
        // breadth=5 ...)", with category totals before the bar and part points after it.
        StringBuilder b = new StringBuilder(r.score() + " points ★" + r.stars() + " (");
        for (StoreRating.Category c : StoreRating.Category.values()) b.append(c.key()).append(' ').append(r.points(c)).append(' ');
        b.append('|');
        for (StoreRating.Part p : StoreRating.Part.values()) b.append(' ').append(p.key()).append('=').append(r.points(p));
        return b.append(')').toString();
    }

    /** The stars the terminal's block state shows. */
    private static int terminalStars(GameTestHelper helper) {
        // Reads the STARS property of the terminal's block state, which the scan updates to match
        // the sign.
        return helper.getBlockState(TERMINAL).getValue(StoreRatingBlock.STARS);
    }

    /**
     * The calibration: a store built by hand through a beginner's, a small, a
     * middle, a specialist's and a top level, then with a dark corner; the
     * scores of every level are logged.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void storeEarnsItsStars(GameTestHelper helper) {
        // Calibration: a store is built up stage by stage, rescanned after each change, and each
        // stage's score is logged and checked against the expected stars.
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = owner(helper);
        buildRoom(helper);
        ShopSignBlockEntity sign = be(helper, SIGN);
        sign.setOwner(owner);
        long balance = MoneyAPI.balance(level.getServer(), sign.account());
        // Tops the sign's account up to at least 1,000,000 before any step runs.
        if (balance < 1_000_000L) MoneyAPI.deposit(level.getServer(), sign.account(), 1_000_000L - balance);

        // Both lists are checked for enough kinds before the sequence starts, so a shortage fails
        // at once.
        List<Product> boosters = boosterKinds(level);
        List<Product> sealed = sealedKinds(level);
        RegisterBlockEntity register = be(helper, REGISTER);
        List<String> log = new ArrayList<>();
        // A one-element array lets the first step pass the light points to the second, since
        // lambdas can only capture variables that do not change.
        int[] light = new int[1];

        // The first 30-tick idle lets the freshly built room settle before anything is scanned.
        helper.startSequence()
                .thenIdle(30)
                .thenExecute(() -> {
                    // The terminal is placed inside the step, on the south wall, before the first
                    // scan, so the scan finds it among the fixtures.
                    helper.setBlock(TERMINAL, ModBlocks.STORE_RATING_TERMINAL.get().defaultBlockState()
                            .setValue(StoreRatingBlock.FACING, Direction.NORTH));
                    StoreRating.Result r = rate(sign);
                    StoreGameTests.check(sign.scan().fixtures().terminals().contains(helper.absolutePos(TERMINAL)),
                            "the scan finds the terminal");
                    // The store starts closed, so basic 0 fails and both the rating and the
                    // terminal show no stars.
                    StoreGameTests.check(r.stars() == 0 && !r.has(0) && terminalStars(helper) == 0, "closed: no stars");
                    // Opens the store; every later stage depends on it being open.
                    sign.toggle(owner);
                    StoreGameTests.check(sign.isOpen(), "the store opened: " + sign.scan().status());

                    // Anfaenger: vier Booster-Sorten auf einem Regal.
                    Stock a = shelf(helper, SHELF_A, ModBlocks.SHELF.get());
                    // Four booster kinds with four pieces each, sixteen in total, each kind made
                    // from its own seed.
                    for (int i = 0; i < 4; i++) a.insert(goods(boosters.get(i), 4, 10L + i));
                    r = rate(sign);
                    log.add("Anfaenger (4 Booster-Sorten, 16 Stueck, Kasse, Licht): " + show(r));
                    StoreGameTests.check(r.gateOk() && r.stars() >= 1 && r.stars() <= 2
                            && terminalStars(helper) == r.stars(),
                            "four kinds of boosters: ★1 or ★2 - " + show(r));

                    // Klein: eine weitere Sorte, mehr Stueck.
                    int beginner = r.score();
                    // Fourteen more pieces of a fifth kind bring the stock to thirty.
                    Stock b = shelf(helper, SHELF_B, ModBlocks.SHELF.get());
                    b.insert(goods(boosters.get(4), 14, 20L));
                    r = rate(sign);
                    log.add("Klein (5 Sorten, 30 Stueck): " + show(r));
                    StoreGameTests.check(r.score() > beginner && r.stars() == 2,
                            "five kinds, thirty pieces: ★2 - " + show(r));

                    int smallStore = r.score();

                    // Ein Preis ueber dem hoechsten Aufschlag kostet Preispunkte;
                    // danach gilt wieder der Marktpreis.
                    Product dear = boosters.get(4);
                    // The price goes 0.2 past the maximum markup; fair is read from the previous
                    // result, before this rescan.
                    sign.setPrice(dear, Math.round(dear.market(level)
                            * (Config.MAX_MARKUP.get() + 0.2)));
                    int fair = r.points(StoreRating.Part.PRICES);
                    r = rate(sign);
                    StoreGameTests.check(r.points(StoreRating.Part.PRICES) < fair
                                    && key(r.levers().get(StoreRating.Part.PRICES.ordinal()))
                                    .equals("tcgpacks.rating.lever.prices"),
                            "a dear price costs fair-price points and says which: "
                                    + r.levers().get(StoreRating.Part.PRICES.ordinal()).getString());
                    // A price of 0 sets the kind back to the market price, as the comment above
                    // says.
                    sign.setPrice(dear, 0L);

                    // Mittel: Vitrine mit zehn Karten, Warenregal und vier
                    // Deko-Stuecke heben die Atmosphaere.
                    ShowcaseBlockEntity showcase = (ShowcaseBlockEntity) shelf(helper, SHOWCASE, ModBlocks.SHOWCASE.get());
                    // Ten priced cards go in as singles, and one sealed product goes on the sealed
                    // shelf.
                    for (CardData card : pricedCards(level, 10)) showcase.insert(CardItem.stack(card));
                    SealedShelfBlockEntity goodsShelf = SealedShelfGameTests.place(helper, SEALED, Direction.WEST);
                    goodsShelf.insert(goods(sealed.get(0), 1, 30L));
                    r = rate(sign);
                    // The ambience is noted before the deco is placed, so the rise can be credited
                    // to the deco.
                    int ambience = r.points(StoreRating.Category.AMBIENCE);
                    deko(helper, 4);
                    r = rate(sign);
                    log.add("Mittel (+ Vitrine 10 Karten, Warenregal, 4 Deko): " + show(r));
                    // Shelf, showcase and sealed shelf make three fixture kinds, so FIXTURES must
                    // be max × 3 / RATING_FULL_FIXTURE_KINDS, rounded.
                    StoreGameTests.check(r.points(StoreRating.Part.FIXTURES) == Math.round(
                                    StoreRating.Part.FIXTURES.max() * 3.0
                                            / Config.RATING_FULL_FIXTURE_KINDS.get().intValue())
                                    && r.points(StoreRating.Category.AMBIENCE) > ambience,
                            "three kinds of fixtures and deco raise the ambience - " + show(r));
                    StoreGameTests.check(r.score() > smallStore && r.stars() == 3
                            && terminalStars(helper) == 3,
                            "the old ★3 store: ★3 - " + show(r));

                    // Fachgeschaeft: ein Kassierer, mehr Sorten, besserer Ruf.
                    int service = r.points(StoreRating.Category.SERVICE);
                    // Hiring uses the register's block entity; the result must be HIRED, or the
                    // staff checks below would make no sense.
                    Cashier.Result hired = Cashier.hire(level, owner, register);
                    StoreGameTests.check(hired == Cashier.Result.HIRED, "the cashier is hired");
                    // paid well ahead, so the cashier stays for the whole test
                    register.paidDay = Cashier.today(level) + 1_000L;
                    r = rate(sign);
                    // Only STAFF changes here, so SERVICE must rise by exactly the cashier's 5
                    // points.
                    StoreGameTests.check(r.points(StoreRating.Part.STAFF) == 5
                                    && r.points(StoreRating.Category.SERVICE) == service + 5,
                            "a cashier: +5 service - " + show(r));
                    // Boosters 5 to 7 go on shelf B and sealed kinds 1 to 3 on the sealed shelf,
                    // giving twelve kinds of goods together with what is already stocked.
                    for (int i = 5; i < 8; i++) b.insert(goods(boosters.get(i), 2, 40L + i));
                    for (int i = 1; i < 4; i++) goodsShelf.insert(goods(sealed.get(i), 1, 50L + i));
                    sign.reputation().set(1.3);
                    r = rate(sign);
                    log.add("Fachgeschaeft (+ Kassierer, 12 Sorten, Ruf 1,3): " + show(r));
                    StoreGameTests.check(r.stars() == 4, "the old ★4 store: ★4 - " + show(r));

                    // Top: two slabs, the newest set and a better reputation.
                    int specialist = r.score();
                    // SLABS and RANGE are noted first; there is no slab yet, so SLABS must be 0.
                    int slabs = r.points(StoreRating.Part.SLABS);
                    int range = r.points(StoreRating.Category.RANGE);
                    // Sets a slab on a stand on the floor block; consumesAction confirms that the
                    // use was accepted.
                    StoreGameTests.check(SlabStandGameTests.use(helper, owner, SlabStandGameTests.slab(),
                                    STAND_FLOOR, Direction.UP).consumesAction(),
                            "a slab set up on a stand");
                    r = rate(sign);
                    // the slab on the stand raises the range by the points of
                    // its value
                    StoreGameTests.check(slabs == 0 && r.points(StoreRating.Part.SLABS) > 0
                                    && r.points(StoreRating.Category.RANGE) > range,
                            "the slab on the stand raises the range by its value: "
                                    + r.points(StoreRating.Part.SLABS)
                                    + " - " + r.info().get(StoreRating.Part.SLABS.ordinal()).getString());
                    // a second slab goes into the showcase
                    CardData charizard = CardSets.get("base1").card(4);
                    // The second slab is built from base1 card 4 with fixed grades and a fixed
                    // serial, and goes into the showcase as a graded card.
                    showcase.insert(GradedCardItem.stack(new Slab(CardRef.of(charizard),
                            18, 18, 18, 18, 18, false, 4711L, "pgs",
                            LocalDate.of(2005, 1, 1).toEpochDay())));
                    CardSet newest = StoreRating.newestSet(level);
                    Product newestBooster = null;
                    // Runs through every variant and keeps the last one with a booster price, so
                    // newestBooster is any priced variant of the newest set.
                    for (Variant v : newest.variants()) {
                        if (Market.boosterPrice(level, newest, v) > 0) newestBooster = new Product(newest.id(), v);
                    }
                    StoreGameTests.check(newestBooster != null, "the newest set has a booster with a price");
                    goodsShelf.insert(goods(newestBooster, 2, 60L));
                    sign.reputation().set(1.6);
                    r = rate(sign);
                    log.add("Top (+ 2 Slabs, neuestes Set, Ruf 1,6): " + show(r));
                    StoreGameTests.check(r.score() > specialist && r.stars() >= 4
                                    && terminalStars(helper) == r.stars(),
                            "slabs, the newest set and a good name: ★4 or more - " + show(r));

                    // the terminal's screen carries the scan's points and the thresholds
                    light[0] = r.points(StoreRating.Part.LIGHT);
                    // Builds the terminal's screen payload from the sign; it must match the scan
                    // and carry one point and one max per part, plus five thresholds.
                    StoreRating.Open open = StoreRating.open(helper.absolutePos(TERMINAL), sign);
                    StoreGameTests.check(open.stars() == r.stars() && open.score() == r.score()
                                    && open.points().size() == StoreRating.PARTS
                                    && open.max().size() == StoreRating.PARTS
                                    && open.thresholds().size() == 5,
                            "the terminal's screen gets the points");
                    // closed: no stars; reopened: the stars again
                    sign.toggle(owner);
                    StoreGameTests.check(!sign.isOpen() && sign.rating() == 0, "closed: no stars");
                    sign.toggle(owner);
                    StoreGameTests.check(sign.isOpen() && sign.rating() == r.stars(), "reopened: the stars again");

                    // Spawn entfernen und die Decke ueber der Westhaelfte
                    // durch Stein ersetzen, damit dort eine dunkle Ecke entsteht.
                    helper.setBlock(STOP, Blocks.AIR.defaultBlockState());
                    for (int x = 2; x <= 7; x++)
                        for (int z = 4; z <= 13; z++) helper.setBlock(x, 6, z, Blocks.STONE.defaultBlockState());
                })
                .thenIdle(30)
                .thenExecute(() -> {
                    // After another 30 ticks the spawn goes back before the rescan, so only the
                    // darker ceiling differs from the top stage.
                    helper.setBlock(STOP, ModBlocks.CUSTOMER_SPAWN.get().defaultBlockState());
                    StoreRating.Result r = rate(sign);
                    StoreGameTests.check(r.points(StoreRating.Part.LIGHT) < light[0],
                            "dark corners cost light points: " + light[0] + " -> " + show(r));
                    // The light lever must name the dark spot, with the same key as in the
                    // hand-made dark store.
                    Component lever = r.levers().get(StoreRating.Part.LIGHT.ordinal());
                    StoreGameTests.check(key(lever).equals("tcgpacks.rating.lever.light.dark"),
                            "the lever names the dark spot: " + lever.getString());
                    log.add("Top mit dunkler Ecke: " + show(r));

                    // den Kassierer wieder entlassen
                    Cashier.dismiss(level, register, null);
                    TCGPacks.LOGGER.info("Laden-Bewertung, Kalibrierung:\n  {}", String.join("\n  ", log));
                })
                .thenSucceed();
    }

    // --- customer traffic ---

    @GameTest(template = "gametest_platform")
    public static void starsBringCustomers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        double bonus = Config.RATING_BONUS_PER_STAR.get();
        // traffic grows by the configured bonus per star
        for (int s = 0; s <= 5; s++) {
            // The four-argument perMinute must equal the three-argument base rate times 1 + bonus
            // × stars; for example, with a bonus of 0.1, three stars give 1.3 times the base.
            double expected = StoreTraffic.perMinute(3, 50, 1) * (1 + bonus * s);
            StoreGameTests.check(Math.abs(StoreTraffic.perMinute(3, 50, 1, s) - expected) < 1e-9,
                    s + " stars: " + expected + "/min");
        }
        // With no goods the rate is 0 even at five stars, because the bonus multiplies the base
        // rate.
        StoreGameTests.check(StoreTraffic.perMinute(0, 0, 1, 5) == 0, "no goods, no customers, whatever the stars");

        // on a real sign
        StoreGameTests.buildStore(helper);
        ShopSignBlockEntity sign = be(helper, StoreGameTests.SIGN);
        ShelfBlockEntity shelf = be(helper, StoreGameTests.SHELF);
        shelf.insert(goods(new Product(StoreGameTests.set().id(), Variant.UNLIMITED), 20, 5L));
        StoreGameTests.check(sign.scanNow().ok(), "store scan " + sign.scan().status());
        // plain already includes the sign's current stars, so below it is divided by
        // trafficFactor(stars) before the three-star bonus is applied.
        double plain = StoreTraffic.of(level, sign).perMinute();
        int stars = sign.rating();
        sign.setRating(3);
        StoreTraffic rated = StoreTraffic.of(level, sign);
        StoreGameTests.check(rated.stars() == 3
                        && Math.abs(rated.perMinute()
                        - (plain / StoreRating.trafficFactor(stars)) * (1 + 3 * bonus)) < 1e-9,
                "three stars: +" + Math.round(3 * bonus * 100) + " %, was " + rated);

        // the store manager's line carries the stars, also over the network
        StoreManager.Open open = StoreManager.open(level, helper.absolutePos(StoreGameTests.MANAGER), sign);
        StoreGameTests.check(open.traffic().stars() == 3, "the store manager's line knows the stars");
        // Encodes and decodes the traffic line through a plain buffer with the level's registries;
        // equality after the trip shows the stars are sent too.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), level.registryAccess());
        StoreTraffic.STREAM_CODEC.encode(buf, rated);
        StoreGameTests.check(StoreTraffic.STREAM_CODEC.decode(buf).equals(rated), "the line travels with its stars");

        // rich customers from ★3 on, collectors and sellers from ★2; small and
        // normal ones always
        int rich = Config.RATING_RICH_STARS.get();
        int collectors = Config.RATING_COLLECTOR_STARS.get();
        int sellers = Config.RATING_SELLER_STARS.get();
        StoreGameTests.check(rich == 3 && collectors == 2 && sellers == 2,
                "defaults: rich from ★3, collectors and sellers from ★2");
        for (int s = 0; s <= 5; s++) {
            // Below the rich threshold a rich customer arrives as NORMAL; SMALL and NORMAL stay
            // unchanged at every star count.
            StoreGameTests.check(StoreRating.unlock(Shopper.Kind.RICH, s)
                            == (s >= rich ? Shopper.Kind.RICH : Shopper.Kind.NORMAL),
                    s + " stars: rich customers " + (s >= rich ? "come" : "come as normal ones"));
            StoreGameTests.check(StoreRating.unlock(Shopper.Kind.SMALL, s) == Shopper.Kind.SMALL
                    && StoreRating.unlock(Shopper.Kind.NORMAL, s) == Shopper.Kind.NORMAL,
                    "small and normal always");
            StoreGameTests.check(StoreRating.collectorsCome(s) == (s >= collectors)
                    && StoreRating.sellersCome(s) == (s >= sellers), s + " stars: collectors/sellers");
        }
        // below ★2 no collectors spawn
        for (int i = 0; i < 12; i++) {
            // Spawns twelve NORMAL-kind customers from OUTSIDE toward the sign; none may be a
            // collector, and each is discarded at once.
            CitizenEntity c = Customer.spawn(level,
                    helper.absolutePos(StoreGameTests.OUTSIDE), helper.absolutePos(StoreGameTests.SIGN),
                    Shopper.Kind.NORMAL, false);
            StoreGameTests.check(c != null && !Customer.isCollector(c), "no collector below ★2");
            c.discard();
        }
        helper.succeed();
    }

    // --- the terminal ---

    @GameTest(template = "gametest_platform")
    public static void terminalHangsOnTheWallAndShowsTheStars(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShopSignBlockEntity sign = be(helper, StoreGameTests.SIGN);
        ServerPlayer player = owner(helper);
        // a wall block in the store; the terminal goes on its east side
        BlockPos wall = new BlockPos(2, 3, 7);
        BlockPos at = wall.east();

        // on the wall it hangs facing into the room
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.STORE_RATING_TERMINAL_ITEM.get()));
        BlockPos abs = helper.absolutePos(wall);
        // The hit point lies half a block east of the block's centre, on its east face, matching
        // Direction.EAST in the hit result.
        Vec3 hit = Vec3.atCenterOf(abs).add(0.5, 0, 0); // east face - into the room
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, Direction.EAST, abs, false)));
        BlockState state = helper.getBlockState(at);
        StoreGameTests.check(state.is(ModBlocks.STORE_RATING_TERMINAL.get())
                && state.getValue(StoreRatingBlock.FACING) == Direction.EAST, "on the wall, facing into the room: " + state);
        StoreGameTests.check(sign.scanNow().fixtures().terminals().contains(helper.absolutePos(at)), "the scan finds it");
        // findStore, starting from the terminal's world position, must return this same sign
        // instance.
        StoreGameTests.check(StoreRatingBlock.findStore(level, helper.absolutePos(at)) == sign, "it finds its store");

        // stars follow the sign
        sign.setRating(0);
        sign.reputation().set(1.0);
        sign.scanNow();
        StoreGameTests.check(helper.getBlockState(at).getValue(StoreRatingBlock.STARS) == sign.rating(),
                "it shows the sign's stars");

        // on the floor it cannot be placed
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.STORE_RATING_TERMINAL_ITEM.get()));
        // Aims at the top face of a floor block; a terminal may not stand on a floor, so the space
        // above stays air.
        BlockPos floor = helper.absolutePos(new BlockPos(6, 1, 8));
        player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
        StoreGameTests.check(helper.getBlockState(new BlockPos(6, 2, 8)).isAir(), "no wall, no terminal");

        // the wall goes, the terminal comes down as an item
        helper.setBlock(wall, Blocks.AIR.defaultBlockState());
        StoreGameTests.check(helper.getBlockState(at).isAir(), "without its wall it falls off");
        helper.assertItemEntityPresent(ModBlocks.STORE_RATING_TERMINAL_ITEM.get(), at, 2);
        helper.succeed();
    }

    // --- compatibility ---

    @GameTest(template = "gametest_platform")
    public static void oldSignsLoadUnchanged(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShopSignBlockEntity sign = be(helper, StoreGameTests.SIGN);
        Product kind = new Product(StoreGameTests.set().id(), Variant.UNLIMITED);
        sign.setPrice(kind, 321L);
        sign.reputation().set(1.25);
        sign.setMarkupPercent(15);
        sign.setRating(4);

        // The custom save must store the stars as Rating and the points as RatingScore, without
        // the checklist's old RatingHeld key.
        CompoundTag saved = sign.saveCustomOnly(level.registryAccess());
        StoreGameTests.check(saved.getInt("Rating") == 4
                        && saved.contains("RatingScore") && !saved.contains("RatingHeld"),
                "saved as Rating and RatingScore: " + saved.getAllKeys());

        // a sign saved with the checklist rating has RatingHeld instead of
        // RatingScore: it keeps its stars, and the next save drops the old key
        CompoundTag checklist = saved.copy();
        checklist.remove("RatingScore");
        checklist.putLong("RatingHeld", 5000L);
        sign.loadCustomOnly(checklist, level.registryAccess());
        StoreGameTests.check(sign.rating() == 4 && sign.ratingScore() == 0,
                "a checklist sign keeps its stars until the first scan");
        // The next save drops RatingHeld.
        CompoundTag resaved = sign.saveCustomOnly(level.registryAccess());
        StoreGameTests.check(!resaved.contains("RatingHeld"), "the old clock goes with the next save");

        // Ein Schild ohne Rating-Keys laedt ohne Sterne und Punkte.
        CompoundTag old = saved.copy();
        old.remove("Rating");
        old.remove("RatingScore");
        sign.loadCustomOnly(old, level.registryAccess());
        StoreGameTests.check(sign.rating() == 0 && sign.ratingScore() == 0,
                "an old sign: no stars, no points");
        // every other field unchanged
        StoreGameTests.check(sign.prices().get(kind) == 321L && sign.reputation().value() == 1.25
                        && sign.markupPercent() == 15,
                "everything else as it was");

        // Every key of the old save must come back with the same value; new keys that the save
        // adds are not checked.
        CompoundTag again = sign.saveCustomOnly(level.registryAccess());
        for (String key : old.getAllKeys()) {
            StoreGameTests.check(again.contains(key) && again.get(key).equals(old.get(key)),
                    "key " + key + " saved unchanged");
        }

        // a rated sign loads its stars
        sign.loadCustomOnly(saved, level.registryAccess());
        StoreGameTests.check(sign.rating() == 4, "a rated sign loads its stars");

        // the first scan rates the store as it is; closed, it gets no star
        sign.scanNow();
        StoreGameTests.check(sign.rating() == 0 && sign.ratingResult().score() == sign.ratingScore(),
                "the first scan rates it as it is (closed: no stars)");
        helper.succeed();
    }

    // --- protocol ---

    @GameTest(template = "gametest_platform")
    public static void terminalPayloadRoundTrips(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // a store with a dark spot, so the light lever names it
        StoreRating.Result r = StoreRating.judge(dark30(), 0);
        List<Integer> max = new ArrayList<>();
        for (StoreRating.Part p : StoreRating.Part.values()) max.add(p.max());
        // The thresholds and star settings differ from the defaults, so the decoded values must
        // come from the payload and not from the config.
        StoreRating.Open open = new StoreRating.Open(new BlockPos(1, 2, 3), r.stars(), r.score(),
                r.gate(), r.points(), max, r.info(), r.levers(), r.gateHints(),
                List.of(15, 40, 55, 70, 85), 10, 2, 2, 2, 3);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), level.registryAccess());
        StoreRating.Open.STREAM_CODEC.encode(buf, open);
        StoreRating.Open back = StoreRating.Open.STREAM_CODEC.decode(buf);
        StoreGameTests.check(back.pos().equals(open.pos()) && back.stars() == open.stars()
                        && back.score() == open.score() && back.gate() == open.gate()
                        && back.points().equals(open.points()) && back.max().equals(max)
                        && back.thresholds().equals(open.thresholds())
                        && back.bonusPercent() == 10 && back.collectorStars() == 2
                        && back.sellerStars() == 2 && back.wealthyStars() == 2
                        && back.richStars() == 3,
                "the same numbers after the trip: " + back);
        // Category totals and maxima are worked out from the decoded lists, so the client gets the
        // same 40 for range and 100 overall.
        StoreGameTests.check(back.points(StoreRating.Category.RANGE) == r.points(StoreRating.Category.RANGE)
                        && back.max(StoreRating.Category.RANGE) == 40 && back.maxScore() == 100,
                "categories on the client");
        for (StoreRating.Part p : StoreRating.Part.values()) {
            // The texts are compared as resolved strings, which covers their arguments as well as
            // their keys.
            StoreGameTests.check(back.info(p).getString().equals(open.info(p).getString())
                            && back.lever(p).getString().equals(open.lever(p).getString()),
                    "texts of " + p + " after the trip");
        }
        StoreGameTests.check(back.gateHints().size() == 4, "a hint per basic");
        helper.succeed();
    }

    /** A single antique card only counts for the age of the goods from
     *  {@link Config#RATING_OLD_MIN_VALUE} on; sealed goods always count. */
    @GameTest(template = "gametest_platform")
    public static void cheapAntiqueCardIsNoOldGoods(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The configured minimum value, in dollars, is turned into cents and rounded, the unit
        // that market prices use.
        long limit = Math.round(Config.RATING_OLD_MIN_VALUE.get() * 100);
        CardData cheap = null;
        CardData dear = null;
        // Looks through every antique set for the first card priced above zero but below the
        // limit, and the first priced at or above it.
        for (CardSet set : CardSets.all()) {
            if (!set.antique()) continue;
            for (CardData card : set.cards()) {
                long p = Product.ofCard(CardItem.stack(card)).market(level);
                if (cheap == null && p > 0 && p < limit) cheap = card;
                else if (dear == null && p >= limit) dear = card;
            }
        }
        StoreGameTests.check(cheap != null && dear != null,
                "a cheap and a dear antique card on the test's day");
        Product cheapKind = Product.ofCard(CardItem.stack(cheap));
        // countsForAge takes a kind and a value; one cent below the limit must not count, and
        // exactly the limit must.
        StoreGameTests.check(!StoreRating.countsForAge(cheapKind, limit - 1)
                        && StoreRating.countsForAge(cheapKind, limit),
                "a single card counts from the limit on");
        // sealed goods count whatever their price
        StoreGameTests.check(StoreRating.countsForAge(sealedKinds(level).get(0), 1),
                "sealed goods always count");

        buildRoom(helper);
        ShopSignBlockEntity sign = be(helper, SIGN);
        sign.setOwner(owner(helper));
        Stock a = shelf(helper, SHELF_A, ModBlocks.SHELF.get());
        a.insert(goods(boosterKinds(level).get(0), 4, 1L));
        sign.scanNow();
        // The oldest-goods age with boosters alone is the baseline for both antique cards.
        int boostersOnly = StoreRating.facts(level, sign, sign.scan()).oldestYears();
        ShowcaseBlockEntity showcase = (ShowcaseBlockEntity) shelf(helper, SHOWCASE, ModBlocks.SHOWCASE.get());
        showcase.insert(CardItem.stack(cheap));
        sign.scanNow();
        StoreRating.Facts withCheap = StoreRating.facts(level, sign, sign.scan());
        // The cheap card is counted as a single but must leave the age where it was.
        StoreGameTests.check(withCheap.oldestYears() == boostersOnly && withCheap.singles() >= 1,
                "the cheap antique card does not set the age: "
                        + withCheap.oldestYears() + " vs " + boostersOnly);
        showcase.insert(CardItem.stack(dear));
        sign.scanNow();
        // Adding the dear card must raise the oldest-goods age above the baseline.
        int withDear = StoreRating.facts(level, sign, sign.scan()).oldestYears();
        StoreGameTests.check(withDear > boostersOnly,
                "the dear antique card sets the age: " + withDear);
        helper.succeed();
    }
}
