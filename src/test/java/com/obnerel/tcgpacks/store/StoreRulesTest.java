/*
 * Checks the store rules one at a time in a booted world: shelf bays and how they load old saves,
 * sealed-fixture compartments and placement, the price table, the star rating, and who may break
 * owned blocks. The tests that place blocks each use their own spot along z 2. Results are read
 * straight from the block entities or from the static helpers.
 */
package com.obnerel.tcgpacks.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;

import host.Start;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.junit.jupiter.api.Test;

/** The rules the store jobs rest on: bays and compartments, prices, stars and who may break what. */
class StoreRulesTest {
    /**
     * Each test instance boots through Start, and the level used throughout is the one its player
     * stands in.
     */
    private final Start start = Start.boot();
    private final ServerLevel level = start.player.serverLevel();

    static ItemStack packs(Variant variant, int count) {
        // Delegates to the fixture test's pack helper with set "base1" and 50 plus the count as
        // the third argument, so 64 packs pass 114 and 4 packs pass 54.
        return StoreFixtureJobsTest.packs("base1", variant, 50L + count, count);
    }

    @Test
    void shelfBaysHoldOneKindEachKeepTheirLabelAndLoadOldSaves() {
        BlockPos at = new BlockPos(470, 64, 2);
        // Setting air first means the shelf below is placed fresh, with a new block entity, even
        // if a shelf was already left at this spot.
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(at, ModBlocks.SHELF.get().defaultBlockState());
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(at);

        // A big stack fills a bay, then only free bays; a full shelf leaves the rest in the hand.
        assertEquals(64, shelf.insert(packs(Variant.UNLIMITED, 64)));
        // A different kind cannot share a bay with the unlimited packs, so the 4 first-edition
        // packs take a bay of their own.
        assertEquals(4, shelf.insert(packs(Variant.FIRST_EDITION, 4)));
        ItemStack more = packs(Variant.UNLIMITED, 64);
        // As the old-save case below shows, a bay holds 32. The first 64 filled bays 0 and 1, the
        // 4 first-edition packs took bay 2, so only bay 3 is free. It takes 32 and leaves 32 in
        // the stack, for 64 + 4 + 32 = 100.
        assertEquals(32, shelf.insert(more));
        assertEquals(32, more.getCount());
        assertEquals(100, shelf.count());

        // Emptied, the 1st edition bay keeps its label: others stay out, its own kind comes back there.
        for (int i = 0; i < 4; i++) shelf.takeOne(2);
        Product first = new Product("base1", Variant.FIRST_EDITION);
        assertEquals(first, shelf.label(2));
        // Unlimited packs are refused even though bay 2 is empty, because its label and the other
        // three bays are all spoken for.
        assertEquals(0, shelf.insert(packs(Variant.UNLIMITED, 1)));
        assertEquals(1, shelf.insert(packs(Variant.FIRST_EDITION, 1)));
        assertEquals(1, shelf.count(2));

        // Saved and loaded, bays, counts and labels come back.
        shelf.takeOne(2);
        CompoundTag saved = shelf.saveCustomOnly(level.registryAccess());
        // The block entity is built detached at the same spot and state, so only what the saved
        // tag carries can come back.
        ShelfBlockEntity again = new ShelfBlockEntity(at, shelf.getBlockState());
        again.loadCustomOnly(saved, level.registryAccess());
        // After the last first-edition pack was taken, 64 + 32 = 96 remain, bay 2 is empty but
        // still labelled, and bay 3 holds 32.
        assertEquals(96, again.count());
        assertEquals(first, again.label(2));
        assertEquals(32, again.count(3));

        // An old save held one list and a price: the list spreads over the bays, the price is remembered.
        CompoundTag old = new CompoundTag();
        ListTag items = new ListTag();
        // Forty single-pack stacks go into one "Items" list, which is the shape of an old save.
        for (int i = 0; i < 40; i++) items.add(packs(Variant.UNLIMITED, 1).save(level.registryAccess()));
        old.put("Items", items);
        old.putLong("Price", 555L);
        again.loadCustomOnly(old, level.registryAccess());
        // The forty packs are spread to the bay limit: 32 into bay 0 and the remaining 8 into bay
        // 1.
        assertEquals(32, again.count(0));
        assertEquals(8, again.count(1));
        assertEquals(new Product("base1", Variant.UNLIMITED), again.oldProduct());
        assertEquals(555L, again.oldPrice());
    }

    @Test
    void fixtureCompartmentsTakeWhatFitsAndAsMuchAsTheGoodsAllow() {
        // The default shelf holds four displays a compartment; a peg wall takes a theme deck but no display.
        BlockPos root = new BlockPos(474, 64, 2);
        SealedShelfBlock shelfBlock = (SealedShelfBlock) ModBlocks.SEALED_SHELF.get();
        // Only the root part is set by hand, and placeParts then puts down the rest of the fixture
        // facing south.
        level.setBlockAndUpdate(root, shelfBlock.part(Direction.SOUTH, 0, 0));
        shelfBlock.placeParts(level, root, Direction.SOUTH);
        SealedShelfBlockEntity shelf = (SealedShelfBlockEntity) level.getBlockEntity(root);
        // Five displays with seeds 60 to 64 are inserted; four fill compartment 0 and the fifth
        // goes to compartment 1.
        for (int i = 0; i < 5; i++) shelf.insert(BoosterBoxItem.stack("base1", Variant.UNLIMITED, 60L + i, null));
        assertEquals(4, shelf.count(0));
        assertEquals(1, shelf.count(1), "the fifth display opens the next compartment");

        // Without room for all its parts a fixture is not placed.
        BlockPos low = new BlockPos(488, 64, 2);
        // Stone below gives a floor, and stone two blocks up leaves only the root and the block
        // above it free, which is too little room for the whole fixture.
        level.setBlockAndUpdate(low.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(low.above(2), Blocks.STONE.defaultBlockState());
        // Yaw 180 faces north, so the player stands two blocks south of the spot and looks at it.
        start.player.moveTo(488.5, 64, 4.5, 180f, 0f);
        ItemStack item = new ItemStack(ModBlocks.SEALED_SHELF_ITEM.get());
        start.player.setItemInHand(InteractionHand.MAIN_HAND, item);
        start.useItemOn(low.below(), Direction.UP);
        assertTrue(level.getBlockState(low).isAir());
        // The failed placement leaves the one item in the stack.
        assertEquals(1, item.getCount());
        // The hand is emptied so the stack does not carry into the later steps.
        start.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

        BlockPos wallRoot = new BlockPos(478, 64, 2);
        SealedShelfBlock wall = (SealedShelfBlock) Block.byItem(StoreFixtureJobsTest.item("blister_wall"));
        level.setBlockAndUpdate(wallRoot, wall.part(Direction.SOUTH, 0, 0));
        wall.placeParts(level, wallRoot, Direction.SOUTH);
        SealedShelfBlockEntity pegs = (SealedShelfBlockEntity) level.getBlockEntity(wallRoot);
        assertFalse(pegs.accepts(BoosterBoxItem.stack("base1", Variant.UNLIMITED, 70L, null)));
        // The seeded random makes the theme deck's contents the same on every run. One deck fits
        // on the pegs, where a display did not.
        assertEquals(1, pegs.insert(SealedProductItem.stack(CardSets.product("base1_theme_brushfire"),
                RandomSource.create(3))));
    }

    @Test
    void pricesAreClampedClearedAtZeroAndNeverSetForSingles() {
        StorePrices prices = new StorePrices();
        Product pack = new Product("base1", Variant.UNLIMITED);
        Product display = Product.display("base1", Variant.UNLIMITED);
        Product card = Product.card(CardSets.get("base1").card(4), Variant.UNLIMITED);
        // Five over the maximum is clamped down to MAX_PRICE.
        prices.set(pack, StorePrices.MAX_PRICE + 5);
        prices.set(display, 9_900);
        prices.set(card, 500);
        assertEquals(StorePrices.MAX_PRICE, prices.get(pack));
        assertFalse(prices.has(card), "a card sells by the markup");

        // Saved and loaded, a display stays a display.
        StorePrices again = new StorePrices();
        CompoundTag tag = new CompoundTag();
        // The table is saved under StorePrices.TAG because load reads it back from that key of the
        // given compound.
        tag.put(StorePrices.TAG, prices.save());
        again.load(tag);
        assertEquals(9_900, again.get(display));
        assertEquals(StorePrices.MAX_PRICE, again.get(pack));
        // A price of zero removes the entry, so the product no longer has a set price.
        prices.set(pack, 0);
        assertFalse(prices.has(pack));

        // Cards: the market with the markup, at least a cent, unknown without a market price.
        assertEquals(125, StorePrices.cardPrice(100, 25));
        // 1 less 90 percent gives 0.1, which is raised to the floor of one cent.
        assertEquals(1, StorePrices.cardPrice(1, -90));
        // A market price of 0 means unknown, and -1 is returned.
        assertEquals(-1, StorePrices.cardPrice(0, 10));
    }

    @Test
    void starsNeedEveryGateAndHoldWithinTheHysteresis() {
        int two = StoreRating.threshold(2);
        int slack = Config.RATING_HYSTERESIS.get();
        // One below the first star's threshold earns no star.
        assertEquals(0, StoreRating.starsFor(StoreRating.threshold(1) - 1));
        assertEquals(2, StoreRating.starsFor(two));
        assertEquals(5, StoreRating.starsFor(100));
        // The third argument acts as the star count already held: 5 stars held and a score of 100
        // still give 0 when the gate fails.
        assertEquals(0, StoreRating.stars(100, false, 5), "a gate that fails gives no star");
        // Dropping exactly the hysteresis below the two-star threshold keeps two stars that were
        // already held.
        assertEquals(2, StoreRating.stars(two - slack, true, 2), "a star held within the slack");
        assertEquals(1, StoreRating.stars(two - slack - 1, true, 2), "and lost below it");
        // Rising is not slowed: from 0 held, reaching the threshold gives two stars at once.
        assertEquals(2, StoreRating.stars(two, true, 0));
        // No sixth star can be reached, so its threshold is Integer.MAX_VALUE. Together with the
        // check above, 100 points are enough for five.
        assertEquals(Integer.MAX_VALUE, StoreRating.threshold(6));
    }

    @Test
    void strangersMayBreakUnownedBlocksAndInCreative() {
        // A fake player with a random id owns nothing here.
        ServerPlayer stranger = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "Passer"));
        BlockPos at = new BlockPos(484, 64, 2);
        level.setBlockAndUpdate(at, ModBlocks.SHOWCASE.get().defaultBlockState());
        ShowcaseBlockEntity showcase = (ShowcaseBlockEntity) level.getBlockEntity(at);
        assertNull(showcase.owner());
        assertTrue(OwnerProtection.mayBreak(level, at, stranger), "nobody's: anybody's");
        // Once the showcase has an owner, a survival stranger is refused while blocks without
        // owner data stay breakable.
        showcase.setOwner(start.player.getUUID());
        stranger.setGameMode(GameType.SURVIVAL);
        assertFalse(OwnerProtection.mayBreak(level, at, stranger));
        assertTrue(OwnerProtection.mayBreak(level, new BlockPos(484, 64, 4), stranger), "a plain block is free");
        stranger.setGameMode(GameType.CREATIVE);
        // Creative mode goes past the owner check, and the showcase is actually removed, as the
        // air check below confirms.
        assertTrue(stranger.gameMode.destroyBlock(at), "creative may");
        stranger.setGameMode(GameType.SURVIVAL);
        assertTrue(level.getBlockState(at).isAir());
    }
}
