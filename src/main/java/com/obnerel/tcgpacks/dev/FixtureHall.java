/*
 * Builds a walled, lit room beside a showroom point and fills it with store fixtures stocked with
 * sealed products, returning a count of fixtures. build() rebuilds the room through room(), then
 * places each fixture at a fixed offset from the room's interior corner. fixture() places a sealed
 * shelf with its parts and sets its owner, and stock() then fills one compartment at a time from a
 * supplier. Products are chosen by kind from CardSets and then by an index wrapped to the list
 * size, so a fixture's X coordinate often decides which product a slot gets. The sealed-shelf
 * helpers return 0 when the named block is not a SealedShelfBlock.
 */
package com.obnerel.tcgpacks.dev;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.store.SealedShelfBlock;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A room of the store fixtures, each placed and stocked with sealed products.
 */
final class FixtureHall {
    /** Where the hall starts, in blocks east of the showroom corner. */
    static final int OFFSET = 19;
    /**
     * The interior is 18 by 10 blocks and 5 high. room() adds a one-block shell around it, so the
     * outer size is 20 by 12 by 7.
     */
    static final int WIDTH = 18;
    static final int DEPTH = 10;
    static final int HEIGHT = 5;

    private FixtureHall() {}

    static int build(ServerLevel level, BlockPos showroom, @Nullable UUID owner, RandomSource random) {
        BlockPos o = showroom.offset(OFFSET, 0, 0);
        room(level, o);

        int count = 0;
        // the back row, facing south
        count += tall(level, o.offset(0, 0, 0), "tall_shelf", owner, random, 0);
        count += tall(level, o.offset(2, 0, 0), "tall_shelf_metal", owner, random, 1);
        count += tall(level, o.offset(4, 0, 0), "tall_shelf_white", owner, random, 2);
        count += mixed(level, o.offset(6, 0, 0), "sealed_shelf_metal", Direction.SOUTH, owner, random);
        count += mixed(level, o.offset(8, 0, 0), "sealed_shelf_white", Direction.SOUTH, owner, random);
        count += boosterShelf(level, o.offset(10, 0, 0), "shelf_metal", owner, random);
        count += boosterShelf(level, o.offset(11, 0, 0), "shelf_white", owner, random);
        count += blisterWall(level, o.offset(13, 0, 0), "blister_wall", owner, random);
        count += blisterWall(level, o.offset(14, 0, 0), "blister_wall_metal", owner, random);
        count += blisterWall(level, o.offset(15, 0, 0), "blister_wall_white", owner, random);
        // gondolas in the middle row
        count += mixed(level, o.offset(2, 0, 4), "gondola", Direction.SOUTH, owner, random);
        count += mixed(level, o.offset(7, 0, 4), "gondola_wood", Direction.SOUTH, owner, random);
        count += mixed(level, o.offset(12, 0, 4), "gondola_white", Direction.SOUTH, owner, random);
        count += table(level, o.offset(3, 0, 8), "display_table", owner, random, 0);
        count += table(level, o.offset(8, 0, 8), "display_table_metal", owner, random, 1);
        count += table(level, o.offset(13, 0, 8), "display_table_white", owner, random, 2);
        return count;
    }

    private static void room(ServerLevel level, BlockPos o) {
        // The bounds run from -1 up to and including each size, which covers the interior plus one
        // shell layer on every side.
        for (int x = -1; x <= WIDTH; x++) {
            for (int z = -1; z <= DEPTH; z++) {
                for (int y = -1; y <= HEIGHT; y++) {
                    // A column counts as wall when it lies outside the interior on x or z.
                    boolean wall = x < 0 || x >= WIDTH || z < 0 || z >= DEPTH;
                    BlockState state;
                    if (y < 0) {
                        state = Blocks.SMOOTH_QUARTZ.defaultBlockState();
                    } else if (y >= HEIGHT) {
                        // This forms a checkerboard of lanterns and concrete on the ceiling.
                        // Java's % keeps the sign, so (-1 + 0) % 2 is -1 rather than 1. Odd sums
                        // therefore never equal 0, and the pattern holds across the shell.
                        state = (x + z) % 2 == 0 ? Blocks.SEA_LANTERN.defaultBlockState()
                                : Blocks.WHITE_CONCRETE.defaultBlockState();
                    } else if (wall) {
                        // The north wall (z < 0), corners included, is spruce planks. The other
                        // three walls are light grey concrete.
                        state = z < 0 ? Blocks.SPRUCE_PLANKS.defaultBlockState() : Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
                    } else {
                        state = Blocks.AIR.defaultBlockState();
                    }
                    // UPDATE_ALL notifies neighbouring blocks and sends the change to clients.
                    level.setBlock(o.offset(x, y, z), state, Block.UPDATE_ALL);
                }
            }
        }
    }

    private static Block block(String name) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("tcgpacks", name));
    }

    /** One fixture placed whole, with all its parts. */
    @Nullable
    private static SealedShelfBlockEntity fixture(ServerLevel level, BlockPos root, String name, Direction facing, @Nullable UUID owner) {
        // If the name does not resolve to a SealedShelfBlock, nothing is placed and the fixture
        // counts as 0.
        if (!(block(name) instanceof SealedShelfBlock shelf)) {
            return null;
        }
        level.setBlock(root, shelf.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, facing),
                Block.UPDATE_ALL);
        // The root block is set first, so the parts are placed around a root that already exists.
        shelf.placeParts(level, root, facing);
        // If no SealedShelfBlockEntity is found, the blocks stay placed but the fixture is neither
        // owned nor stocked.
        if (!(level.getBlockEntity(root) instanceof SealedShelfBlockEntity be)) {
            return null;
        }
        be.setOwner(owner);
        return be;
    }

    /**
     * Each piece is a fresh stack from the supplier, inserted one at a time. Filling stops after
     * max pieces, when the supplier yields an empty stack, or when the compartment accepts none.
     * With max 3, at most three pieces go in.
     */
    private static void stock(SealedShelfBlockEntity be, int compartment, Supplier<ItemStack> piece, int max) {
        for (int i = 0; i < max; i++) {
            ItemStack s = piece.get();
            if (s.isEmpty() || be.insert(compartment, s, 1) == 0) {
                return;
            }
        }
    }

    /** Sealed products whose kind matches one of the kinds in the list, in catalogue order. */
    private static List<SealedProduct> kinds(String... kinds) {
        // Products form the outer loop, which keeps catalogue order. Naming a kind twice would add
        // its products twice.
        List<SealedProduct> out = new ArrayList<>();
        for (SealedProduct p : CardSets.products()) {
            for (String k : kinds) {
                if (p.kind().equals(k)) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    private static List<CardSet> boxed() {
        List<CardSet> out = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            // Only sets that have both a box and boosters can supply a display box.
            if (set.box() != null && set.hasBoosters()) {
                out.add(set);
            }
        }
        return out;
    }

    private static Supplier<ItemStack> product(List<SealedProduct> list, int index, RandomSource random) {
        if (list.isEmpty()) {
            // An empty supplier makes stock() stop at once and leave the compartment empty.
            return () -> ItemStack.EMPTY;
        }
        // floorMod keeps negative indices, such as negative X coordinates, in range. For example,
        // floorMod(-7, 3) is 2.
        SealedProduct p = list.get(Math.floorMod(index, list.size()));
        return () -> SealedProductItem.stack(p, random);
    }

    private static Supplier<ItemStack> display(int index, RandomSource random) {
        List<CardSet> sets = boxed();
        if (sets.isEmpty()) {
            return () -> ItemStack.EMPTY;
        }
        CardSet set = sets.get(Math.floorMod(index, sets.size()));
        // A display box always uses the set's first variant.
        return () -> BoosterBoxItem.stack(set, set.variants().get(0), random);
    }

    private static Supplier<ItemStack> booster(int index, RandomSource random) {
        List<CardSet> sets = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            if (set.hasBoosters()) {
                sets.add(set);
            }
        }
        // Sets are picked by wrapped index. For example, index 11 with 4 booster sets picks the
        // set at position 3.
        CardSet set = sets.get(Math.floorMod(index, sets.size()));
        return () -> BoosterPackItem.stack(set, set.variants().get(0), random);
    }

    private static int tall(ServerLevel level, BlockPos root, String name, @Nullable UUID owner, RandomSource random, int variant) {
        SealedShelfBlockEntity be = fixture(level, root, name, Direction.SOUTH, owner);
        if (be == null) {
            return 0;
        }
        // The variant chooses which goods fill compartments 0 and 1. 99 is only an upper bound,
        // since stock() stops when a compartment is full.
        switch (variant) {
            case 0 -> {
                stock(be, 0, product(kinds("premium_collection"), 0, random), 99);
                stock(be, 1, product(kinds("upc"), 0, random), 99);
            }
            case 1 -> {
                stock(be, 0, product(kinds("poster_collection"), 0, random), 99);
                stock(be, 1, product(kinds("binder_collection"), 0, random), 99);
            }
            default -> {
                stock(be, 0, product(kinds("etb"), 1, random), 99);
                stock(be, 1, display(2, random), 99);
            }
        }
        return 1;
    }

    private static int mixed(ServerLevel level, BlockPos root, String name, Direction facing, @Nullable UUID owner, RandomSource random) {
        SealedShelfBlockEntity be = fixture(level, root, name, facing, owner);
        if (be == null) {
            return 0;
        }
        // Most suppliers are indexed by the root's X coordinate, so fixtures standing at different
        // X get different products.
        List<Supplier<ItemStack>> goods = List.of(
                product(kinds("etb"), root.getX(), random),
                display(root.getX(), random),
                product(kinds("booster_bundle"), root.getX(), random),
                product(kinds("tin_large", "tin"), root.getX(), random),
                product(kinds("theme_deck"), root.getX(), random),
                booster(root.getX(), random),
                product(kinds("etb"), root.getX() + 1, random),
                product(kinds("collection", "tech_sticker_collection"), 0, random),
                product(kinds("tin"), root.getX() + 1, random),
                booster(root.getX() + 3, random),
                product(kinds("blister"), root.getX(), random),
                product(kinds("starter", "gift_box"), root.getX(), random));
        // Each compartment c tries goods in order starting at c and wrapping around, until one of
        // them puts something in. For example, c = 2 tries the booster bundle first (up to 3
        // pieces). If that adds nothing, it moves on to the tins, and so on.
        for (int c = 0; c < be.n(); c++) {
            for (int k = 0; k < goods.size() && be.count(c) == 0; k++) {
                // every third compartment holds only a few pieces
                stock(be, c, goods.get((c + k) % goods.size()), c % 3 == 2 ? 3 : 99);
            }
        }
        return 1;
    }

    private static int blisterWall(ServerLevel level, BlockPos root, String name, @Nullable UUID owner, RandomSource random) {
        SealedShelfBlockEntity be = fixture(level, root, name, Direction.SOUTH, owner);
        if (be == null) {
            return 0;
        }
        List<Supplier<ItemStack>> goods = List.of(
                product(kinds("blister"), root.getX(), random),
                product(kinds("theme_deck"), root.getX(), random),
                booster(root.getX(), random),
                product(kinds("blister"), root.getX() + 1, random),
                product(kinds("theme_deck"), root.getX() + 2, random),
                booster(root.getX() + 5, random));
        for (int c = 0; c < be.n(); c++) {
            // Compartment c takes goods c mod 6, and compartment 3 holds only two pieces.
            stock(be, c, goods.get(c % goods.size()), c == 3 ? 2 : 99);
        }
        return 1;
    }

    private static int boosterShelf(ServerLevel level, BlockPos pos, String name, @Nullable UUID owner, RandomSource random) {
        Block block = block(name);
        level.setBlock(pos, block.defaultBlockState().setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH),
                Block.UPDATE_ALL);
        // A shelf whose block entity is not a ShelfBlockEntity still counts as one fixture, but it
        // gets no owner and no stock.
        if (!(level.getBlockEntity(pos) instanceof ShelfBlockEntity shelf)) {
            return 1;
        }
        shelf.setOwner(owner);
        // The four compartments take boosters at set indices three apart, starting from this X
        // coordinate. Compartment 2 holds 6 packs and the others 32. The Integer.MAX_VALUE limit
        // lets insert take as many as the shelf accepts.
        for (int c = 0; c < 4; c++) {
            ItemStack pack = booster(pos.getX() + c * 3, random).get();
            pack.setCount(c == 2 ? 6 : 32);
            shelf.insert(c, pack, Integer.MAX_VALUE);
        }
        // One tin is added through the single-argument insert, which leaves the choice of spot to
        // the shelf. The stack is empty if no tin products exist.
        ItemStack tins = product(kinds("tin"), 0, random).get();
        shelf.insert(tins);
        return 1;
    }

    private static int table(ServerLevel level, BlockPos root, String name, @Nullable UUID owner, RandomSource random, int variant) {
        // Tables face north, toward the gondolas in the middle row.
        SealedShelfBlockEntity be = fixture(level, root, name, Direction.NORTH, owner);
        if (be == null) {
            return 0;
        }
        switch (variant) {
            case 0 -> {
                // This table shows only two of the first product of kind "upc".
                stock(be, 0, product(kinds("upc"), 0, random), 2);
                stock(be, 1, product(kinds("etb"), 0, random), 99);
            }
            case 1 -> {
                stock(be, 0, product(kinds("premium_collection"), 1, random), 99);
                stock(be, 1, product(kinds("tin_bundle", "gift_box"), 0, random), 99);
            }
            default -> {
                stock(be, 0, display(4, random), 99);
                stock(be, 1, product(kinds("booster_bundle"), 1, random), 99);
            }
        }
        return 1;
    }
}
