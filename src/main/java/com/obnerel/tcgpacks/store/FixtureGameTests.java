/*
 * Game tests in the gametest_platform structure place each fixture block in a test world and check
 * its shape, its drops, what it accepts, saving and loading, and the spot a store finds to shop it
 * from. They also check ShelfFit's placement order directly, without a world. place() is the
 * shared setup: it sets the root part, lets the block add its other parts and returns the root's
 * block entity. Each test calls succeed() only after its last check.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Fixtures in the world: how they are placed and broken, what they take,
 * where they are shopped from, and where goods go on them.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class FixtureGameTests {
    /**
     * The structure every test runs in; with prefixing turned off, this name is used as it stands.
     */
    private static final String TEMPLATE = "gametest_platform";

    private FixtureGameTests() {
    }

    /**
     * Looks the block up by name in the tcgpacks namespace and fails the check when it is not a
     * SealedShelfBlock.
     */
    static SealedShelfBlock block(String name) {
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("tcgpacks", name));
        StoreGameTests.check(b instanceof SealedShelfBlock, name + " is a fixture block");
        return (SealedShelfBlock) b;
    }

    static SealedShelfBlockEntity place(GameTestHelper helper, String name, BlockPos root, Direction facing) {
        SealedShelfBlock block = block(name);
        // The root is set first as part 0, 0; placeParts then adds the other parts from its
        // absolute position, and the block entity is read back from the root.
        helper.setBlock(root, block.part(facing, 0, 0));
        block.placeParts(helper.getLevel(), helper.absolutePos(root), facing);
        SealedShelfBlockEntity be = (SealedShelfBlockEntity) helper.getBlockEntity(root);
        StoreGameTests.check(be != null, name + ": block entity at the root");
        return be;
    }

    /**
     * A fixed seed gives the same stack on every run.
     */
    private static ItemStack product(String id, long seed) {
        SealedProduct p = CardSets.product(id);
        StoreGameTests.check(p != null, id + " loaded");
        return SealedProductItem.stack(p, RandomSource.create(seed));
    }

    /**
     * Every fixture in every style: placed whole, and broken at a part it
     * drops itself once together with what it held.
     */
    @GameTest(template = TEMPLATE)
    public static void everyFixtureStandsAndDropsOnce(GameTestHelper helper) {
        List<String[]> blocks = Fixture.blocks();
        // blocks() has one row per fixture and style, so this count follows the data: 15 rows
        // here.
        StoreGameTests.check(blocks.size() == 15, "5 fixtures x 3 styles: " + blocks.size());
        // Every fixture goes to the same root in turn, and each is broken before the next one is
        // placed.
        BlockPos root = new BlockPos(6, 2, 6);
        for (String[] b : blocks) {
            Fixture f = Fixture.get(b[0]);
            SealedShelfBlockEntity be = place(helper, b[2], root, Direction.NORTH);
            StoreGameTests.check(be.fixture() == f && be.n() == f.compartments(),
                    b[2] + ": " + be.n() + " compartments");
            // Its own shape, and nothing beyond it.
            for (int c = 0; c < f.width(); c++) {
                for (int r = 0; r < f.height(); r++) {
                    StoreGameTests.check(helper.getBlockState(SealedShelfBlock.partPos(root, Direction.NORTH, c, r))
                                    .is(block(b[2])),
                            b[2] + ": part " + c + "/" + r);
                }
            }
            // Only column 0, one row above the top, is checked for air.
            StoreGameTests.check(helper.getBlockState(SealedShelfBlock.partPos(root, Direction.NORTH, 0, f.height()))
                    .isAir(), b[2] + ": nothing above its height");
            // A booster goes in first so the drop check below can see the goods come out with the
            // block.
            StoreGameTests.check(be.insert(BoosterPackItem.stack(CardSets.get("base1"),
                            RandomSource.create(7))) == 1, b[2] + ": a booster goes in");
            // Breaks the far top corner rather than the root, to show that any part takes the
            // whole fixture down; the true flag asks destroyBlock to drop items.
            helper.getLevel().destroyBlock(helper.absolutePos(
                    SealedShelfBlock.partPos(root, Direction.NORTH, f.width() - 1, f.height() - 1)), true);
            StoreGameTests.check(helper.getBlockState(root).isAir(), b[2] + ": breaking a part takes the root down");
            List<ItemStack> drops = SealedShelfGameTests.drops(helper, root);
            StoreGameTests.check(SealedShelfGameTests.count(drops, block(b[2]).asItem()) == 1,
                    b[2] + ": exactly one item: " + drops);
            StoreGameTests.check(drops.stream().anyMatch(s -> s.getItem() instanceof BoosterPackItem),
                    b[2] + ": the booster drops");
            // Clears the dropped items before the next fixture is placed and broken at the same
            // root.
            helper.killAllEntitiesOfClass(ItemEntity.class);
        }
        helper.succeed();
    }

    /**
     * What a shape takes: a blister and a theme deck hang on the peg wall, a
     * starter set and a display do not; the Ultra-Premium Collection fits the
     * table; the gondola holds one booster in each of its 12 compartments and
     * keeps them through a save and load.
     */
    @GameTest(template = TEMPLATE)
    public static void fixturesTakeWhatFits(GameTestHelper helper) {
        SealedShelfBlockEntity wall = place(helper, "blister_wall", new BlockPos(3, 2, 6), Direction.NORTH);
        StoreGameTests.check(wall.insert(product("base1_blister_unlimited", 1)) == 1, "a blister hangs on the peg wall");
        StoreGameTests.check(wall.insert(product("base1_theme_brushfire", 2)) == 1, "a theme deck hangs");
        StoreGameTests.check(!wall.accepts(product("base1_starter_2player", 3)), "a starter set is too thick for a hook");
        StoreGameTests.check(!wall.accepts(BoosterBoxItem.stack(CardSets.get("base1"), Variant.UNLIMITED,
                RandomSource.create(4))), "no display on a hook");

        SealedShelfBlockEntity table = place(helper, "display_table_white", new BlockPos(6, 2, 9), Direction.NORTH);
        SealedProduct upc = CardSets.product("sv3pt5_ultra_premium_collection");
        // Checks the fit on compartment 0 through ShelfFit, without inserting the product.
        StoreGameTests.check(upc != null && ShelfFit.fits(Product.of(upc), table.fixture(), 0),
                "the Ultra-Premium Collection fits the table");

        SealedShelfBlockEntity gondola = place(helper, "gondola", new BlockPos(9, 2, 6), Direction.NORTH);
        // insert(c, stack, 1) targets each compartment by index, so every compartment gets one
        // booster, whichever face it is on.
        for (int c = 0; c < gondola.n(); c++) {
            gondola.insert(c, BoosterPackItem.stack(CardSets.get("base1"), RandomSource.create(100L + c)), 1);
        }
        StoreGameTests.check(gondola.count() == 12, "one booster in each of the 12 compartments: " + gondola.count());
        // Saves only the block entity's own data, then loads it into a fresh entity with the same
        // position and state.
        CompoundTag saved = gondola.saveCustomOnly(helper.getLevel().registryAccess());
        StoreGameTests.check(saved.getList("Compartments", Tag.TAG_COMPOUND).size() == 12, "saved: 12 compartments");
        SealedShelfBlockEntity again = new SealedShelfBlockEntity(gondola.getBlockPos(), gondola.getBlockState());
        again.loadCustomOnly(saved, helper.getLevel().registryAccess());
        List<ItemStack> a = new ArrayList<>();
        List<ItemStack> b = new ArrayList<>();
        // Goods are gathered compartment by compartment in the same order from both entities, so
        // the two lists line up.
        for (int c = 0; c < 12; c++) {
            a.addAll(gondola.items(c));
            b.addAll(again.items(c));
        }
        StoreGameTests.check(again.count() == 12 && SealedShelfGameTests.sameGoods(a, b),
                "the back side's goods come back too");
        helper.succeed();
    }

    /**
     * A gondola with its front walled off is shopped from the other side.
     */
    @GameTest(template = TEMPLATE)
    public static void gondolaIsShoppedFromBehind(GameTestHelper helper) {
        // After buildStore, the usual shelf block is replaced with air and a white gondola facing
        // west is placed in its stead.
        StoreGameTests.buildStore(helper);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        helper.setBlock(StoreGameTests.SHELF, Blocks.AIR);
        BlockPos root = new BlockPos(8, 2, 9);
        place(helper, "gondola_white", root, Direction.WEST);
        // Stone two blocks high on the west side of the first two bottom parts closes the face the
        // gondola looks toward, leaving its east side open.
        for (int c = 0; c < 2; c++) {
            helper.setBlock(SealedShelfBlock.partPos(root, Direction.WEST, c, 0).west(), Blocks.STONE);
            helper.setBlock(SealedShelfBlock.partPos(root, Direction.WEST, c, 0).west().above(), Blocks.STONE);
        }
        // scanNow() runs the scan at once; scan() then gives its result for the status message and
        // the shelf spot.
        StoreGameTests.check(sign.scanNow().ok(), "store scan " + sign.scan().status());
        BlockPos spot = sign.scan().shelfSpot(helper.getLevel(), helper.absolutePos(root));
        // A spot with a larger x than the root lies to the east, the side away from the stone.
        StoreGameTests.check(spot != null && spot.getX() > helper.absolutePos(root).getX(),
                "the spot is behind (east of) it: " + spot);
        helper.succeed();
    }

    /**
     * Where goods go: front row first, left to right, then the rows behind and
     * a second layer; what is sold goes from the back.
     */
    @GameTest(template = TEMPLATE)
    public static void goodsFillFromTheFront(GameTestHelper helper) {
        // slot(place, across, deep) returns {column, row, layer}, and row deep - 1 is the front,
        // so with 2 across and 4 deep place 0 is {0, 3, 0}.
        int[] one = ShelfFit.slot(0, 2, 4);
        StoreGameTests.check(one[0] == 0 && one[1] == 3 && one[2] == 0,
                "one booster: front row (3 = front of 0..3), left, bottom");
        StoreGameTests.check(ShelfFit.shown(1, 32, 8) == 1, "one booster still shows a place");
        for (int i = 0; i < 2; i++) {
            StoreGameTests.check(ShelfFit.slot(i, 2, 4)[1] == 3, "places 0-1 fill the front row");
        }
        StoreGameTests.check(ShelfFit.slot(1, 2, 4)[0] == 1, "left to right");
        StoreGameTests.check(ShelfFit.slot(2, 2, 4)[1] == 2 && ShelfFit.slot(2, 2, 4)[0] == 0,
                "then the row behind, from the left");
        StoreGameTests.check(ShelfFit.slot(7, 2, 4)[1] == 0, "the last place is at the back");
        Set<String> seen = new java.util.HashSet<>();
        // With 6 across and 5 deep a layer holds 30 places, so 60 places fill exactly two layers,
        // and each must be a distinct cell.
        for (int i = 0; i < 60; i++) {
            int[] s = ShelfFit.slot(i, 6, 5);
            StoreGameTests.check(s[0] >= 0 && s[0] < 6 && s[1] >= 0 && s[1] < 5 && s[2] >= 0 && s[2] < 2,
                    "inside the grid: " + i);
            StoreGameTests.check(seen.add(s[0] + "/" + s[1] + "/" + s[2]), "no place twice: " + i);
            // The front row is full before the row behind is touched.
            if (i % 30 >= 6) {
                // Six places back in the same layer is the same column one row further forward;
                // for example, place 8 is in row 3 and place 2 is in row 4.
                StoreGameTests.check(ShelfFit.slot(i - 6, 6, 5)[1] == s[1] + 1,
                        "the row in front is full first: " + i);
            }
        }
        // Place 29 is the last one in the first layer, and place 30 starts layer 1 back at front
        // row 4.
        StoreGameTests.check(ShelfFit.slot(29, 6, 5)[2] == 0 && ShelfFit.slot(30, 6, 5)[2] == 1
                        && ShelfFit.slot(30, 6, 5)[1] == 4,
                "a second layer only on a full first one, again from the front");
        // Going from 28 to 20 goods drops the shown places from 7 to 5, so places 5 and 6 go away;
        // in a 2 by 4 grid those are rows 1 and 0, at the back.
        int before = ShelfFit.shown(28, 32, 8);
        int after = ShelfFit.shown(20, 32, 8);
        StoreGameTests.check(before == 7 && after == 5, "shown places " + before + " -> " + after);
        for (int i = after; i < before; i++) {
            StoreGameTests.check(ShelfFit.slot(i, 2, 4)[1] <= 1, "sold from the back: place " + i);
        }
        // With one place deep, front and back are both row 0; on a 1 by 8 hook, place 3 is fourth
        // from the front, in row 7 - 3 = 4.
        StoreGameTests.check(ShelfFit.slot(0, 1, 1)[1] == 0 && ShelfFit.slot(3, 1, 8)[1] == 4,
                "one place deep; a peg hook fills from the front");
        helper.succeed();
    }

}
