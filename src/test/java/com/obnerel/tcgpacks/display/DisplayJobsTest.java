/*
 * Drives a booster box through its life as a placed display block, acting as the host's server
 * player and reading the client's overlay text. placeBox clears a spot and places a box from the
 * main hand the way a right-click would. drops gathers and removes the item entities around a
 * position, and overlay reads the last action-bar message. One test opens the display, takes
 * packs, breaks it and sets it down again; the other turns it with sneak clicks. cleanUp empties
 * the inventory, releases sneak and syncs after each test, so the next one starts from a plain
 * player.
 */
package com.obnerel.tcgpacks.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import host.Start;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C6: a booster box placed as a display, opened, handing out packs, turned and broken. */
class DisplayJobsTest {
    /**
     * One booted host per test instance; player is the host's server player, so every helper acts
     * on the same entity.
     */
    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;

    @AfterEach
    void cleanUp() {
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        start.sync();
    }

    /** Places a box on stone at x, 63, 0 the way a player does, looking west. */
    private BlockPos placeBox(int x, ItemStack box) {
        // The floor is stone and the block above is set to air, so the placement lands at
        // floor.above() even if an earlier run left a display there.
        BlockPos floor = new BlockPos(x, 63, 0);
        player.serverLevel().setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
        player.serverLevel().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // Two blocks east of the floor with yaw 90, the player looks west at it; the first test
        // expects the display to face EAST, back toward the player.
        player.moveTo(x + 2.5, 64, 0.5, 90f, 0f);
        player.getInventory().clearContent();
        // Survival makes placement use up one box, which the first test checks as the count
        // dropping from 2 to 1.
        player.setGameMode(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, box);
        assertTrue(start.useItemOn(floor, Direction.UP).consumesAction());
        return floor.above();
    }

    private String overlay() {
        return start.client.gui.overlayMessage().getString();
    }

    private List<ItemStack> drops(BlockPos at) {
        List<ItemStack> out = new ArrayList<>();
        // The search reaches two blocks out from the position in every direction, and each entity
        // is discarded as it is read, so a later call finds only what fell after this one.
        for (ItemEntity e : player.serverLevel().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(2))) {
            out.add(e.getItem());
            e.discard();
        }
        return out;
    }

    @Test
    void c6PlaceABoxAsADisplayTakePacksAndBreakIt() {
        CardSet set = CardSets.get("base1");
        // Seed 42 fixes the box's pack seeds, which boxPacks(42L) below yields again for
        // comparison.
        ItemStack boxes = BoosterBoxItem.stack(set.id(), Variant.UNLIMITED, 42L, null);
        boxes.setCount(2);
        BlockPos at = placeBox(230, boxes);
        assertEquals(1, boxes.getCount(), "one box became the display");
        BoosterDisplayBlockEntity display = (BoosterDisplayBlockEntity) player.serverLevel().getBlockEntity(at);
        assertEquals(Direction.EAST, player.serverLevel().getBlockState(at).getValue(BoosterDisplayBlock.FACING));
        // A freshly placed box is sealed, keeps the item's seed and records the placing player as
        // owner.
        assertTrue(display.isSealed() && display.seed() == 42L && player.getUUID().equals(display.owner()));

        // The first click opens it: the set's topper comes out, the packs stay in.
        player.getInventory().clearContent();
        // The opening click gives the topper but takes no pack, so count still equals the full
        // number of packs per box.
        start.useItemOn(at, Direction.UP);
        assertEquals(set.box().packs(), display.count());
        assertTrue(player.getInventory().getItem(0).is(ModItems.CARD.get()), "the topper card");
        player.getInventory().clearContent();

        // One pack per click, each one of the box's packs.
        Set<Long> box = new HashSet<>(set.boxPacks(42L));
        // Each seed is removed from the set as its pack arrives, so a repeated or foreign seed
        // makes remove return false; after three clicks box holds exactly the seeds still inside.
        for (int i = 1; i <= 3; i++) {
            start.useItemOn(at, Direction.UP);
            ItemStack pack = player.getInventory().getItem(i - 1);
            assertTrue(BoosterPackItem.setOf(pack) == set && pack.getCount() == 1, pack.toString());
            assertTrue(box.remove(pack.get(ModComponents.BOOSTER_SEED.get())));
            assertEquals(set.box().packs() - i, display.count());
            // The overlay is the translation key with its arguments, packs left then packs per
            // box, so the first pack of an n-pack box reads took[n-1, n].
            assertEquals("tcgpacks.display.took[" + display.count() + ", " + set.box().packs() + "]", overlay());
        }

        // Broken, it leaves an opened box with the rest.
        assertTrue(start.breakBlock(at));
        // A broken display drops a single opened box whose BOX_PACKS list matches the remaining
        // seeds, rather than loose packs.
        List<ItemStack> drops = drops(at);
        assertEquals(1, drops.size(), drops.toString());
        assertTrue(BoosterBoxItem.isOpened(drops.get(0)));
        assertEquals(box, new HashSet<>(drops.get(0).get(ModComponents.BOX_PACKS.get())));

        // Set down again it holds just those; emptied, it says so and breaks to nothing.
        at = placeBox(230, drops.get(0));
        // Placed again, the opened box makes an unsealed display holding only the leftover packs.
        display = (BoosterDisplayBlockEntity) player.serverLevel().getBlockEntity(at);
        assertFalse(display.isSealed());
        assertEquals(box.size(), display.count());
        while (display.count() > 0) display.takeOne();
        // takeOne drains the display directly; the click afterwards only reports that it is empty.
        start.useItemOn(at, Direction.UP);
        assertEquals("tcgpacks.display.empty", overlay());
        start.breakBlock(at);
        // An emptied display drops nothing when broken.
        assertTrue(drops(at).isEmpty());
    }

    @Test
    void sneakClicksTurnTheDisplayRoundInSixteenSteps() {
        // Seed 7 and x 233 keep this display apart from the one the other test places at x 230.
        BlockPos at = placeBox(233, BoosterBoxItem.stack("base1", Variant.UNLIMITED, 7L, null));
        BlockState placed = player.serverLevel().getBlockState(at);
        float placedYaw = BoosterDisplayBlock.yaw(placed);
        player.setShiftKeyDown(true);
        Set<Integer> angles = new HashSet<>();
        // Sixteen sneak clicks, each expected to turn the yaw by 22.5 degrees, which is 360
        // divided by 16.
        for (int i = 1; i <= 16; i++) {
            start.useItemOn(at, Direction.UP);
            float yaw = BoosterDisplayBlock.yaw(player.serverLevel().getBlockState(at));
            // The rounded value yaw - placedYaw - i * 22.5 must be a multiple of 360, so wrapping
            // past a full turn still passes; after step 4 the yaw sits 90 degrees past the placed
            // one.
            assertEquals(0, Math.floorMod(Math.round(yaw - placedYaw - i * 22.5f), 360), "step " + i + ": " + yaw);
            // Yaw times ten keeps the half degree of the 22.5-degree steps, and modulo 3600 folds
            // it into one turn; sixteen distinct values mean no two steps land on the same angle.
            angles.add(Math.floorMod(Math.round(yaw * 10), 3600));
        }
        assertEquals(16, angles.size());
        // After the sixteenth step the whole block state, facing included, equals the placed one.
        assertEquals(placed, player.serverLevel().getBlockState(at), "once round: as placed");
        assertTrue(overlay().startsWith("tcgpacks.display.sealed_hint"), "turning leaves it sealed");
        start.breakBlock(at);
        // Called only to discard the dropped box so it does not linger near later placements.
        drops(at);
    }
}
