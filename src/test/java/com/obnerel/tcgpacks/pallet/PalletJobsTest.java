/*
 * Tests pallet stacking through a booted game host. A survival player places a pallet, tries dirt,
 * stacks booster boxes and a pack by right-clicking at points on the pallet, takes the top box
 * back and breaks the pallet, checking counts, overlay keys and drops. A second test calls
 * StackLayout directly with hand-made pieces to check resting height, tipping, overhang, cover,
 * OUTSIDE and FULL results. Each test instance gets its start and player from Start.boot().
 */
package com.obnerel.tcgpacks.pallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;

import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C7: goods stacked freely on a pallet and taken back from the top; the layout rules under it. */
class PalletJobsTest {
    /**
     * Height of a piece resting on the bare boards; resting heights in both tests are checked
     * against it.
     */
    private static final float G = StackLayout.GROUND;

    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;

    @AfterEach
    void cleanUp() {
        // Clearing the inventory keeps items held in one test from carrying into the next.
        player.getInventory().clearContent();
        start.sync();
    }

    private String overlay() {
        return start.client.gui.overlayMessage().getString();
    }

    /** Right-click at a point of the pallet (block-local coordinates) with what the hand holds. */
    private InteractionResult click(BlockPos pallet, double x, double y, double z, Direction face) {
        // The block clicked is the one holding y, floor(y) blocks above the pallet, while the hit
        // point stays pallet-local. With the pallet at (240,64,0) and x=0.5, y=1.3, z=0.5, the
        // target is (240,65,0) and the hit is (240.5,65.3,0.5).
        return start.useItemOn(pallet.above((int) Math.floor(y)), face, Vec3.atLowerCornerOf(pallet).add(x, y, z));
    }

    @Test
    void c7StackGoodsOnAPalletAndTakeTheTopOneBack() {
        BlockPos floor = new BlockPos(240, 63, 0);
        // Four air blocks above the stone leave room for the pallet and the tops a tall stack
        // fills.
        for (int k = 1; k <= 4; k++) player.serverLevel().setBlockAndUpdate(floor.above(k), Blocks.AIR.defaultBlockState());
        player.serverLevel().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // Yaw 180 looks north toward the pallet at z=0; the first box's rotation is checked
        // against this.
        player.moveTo(240.5, 64, 2.5, 180f, 0f);
        // Survival mode makes each placement use up an item, so the stack in the hand counts down.
        player.setGameMode(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.PALLET_ITEM.get()));
        // Placed on the stone's top face, the pallet lands at floor.above().
        start.useItemOn(floor, Direction.UP);
        BlockPos at = floor.above();
        PalletBlockEntity pallet = (PalletBlockEntity) player.serverLevel().getBlockEntity(at);

        // Dirt is no goods: the pallet takes nothing.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIRT));
        click(at, 0.5, 0.2, 0.5, Direction.UP);
        assertEquals(0, pallet.count());

        ItemStack boxes = BoosterBoxItem.stack("base1", Variant.UNLIMITED, 7L, null);
        // One stack of eight: the first box and six more are placed, and the eighth is refused,
        // leaving one.
        boxes.setCount(8);
        player.setItemInHand(InteractionHand.MAIN_HAND, boxes);
        click(at, 0.5, G, 0.5, Direction.UP);
        StackLayout.Piece first = pallet.pieces().get(0);
        assertEquals(G, first.y(), 1e-4);
        // The rotation may wobble around ±180 by at most WOBBLE.
        assertTrue(Math.abs(Math.abs(first.rot()) - 180) <= PalletBlockEntity.WOBBLE + 1e-3, "faces the player");

        // A pack lies on the box where it was put; stacked boxes reach into the block above.
        ItemStack pack = BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 3L);
        player.setItemInHand(InteractionHand.MAIN_HAND, pack);
        // Clicking at the box's top puts the pack on it, as entry 1.
        click(at, 0.5, first.top(), 0.5, Direction.UP);
        PalletBlockEntity.Entry lying = pallet.entries().get(1);
        assertTrue(lying.lying() && Math.abs(lying.piece().y() - first.top()) < 1e-4, lying.toString());
        // Boxes go on top until the next would be too high; that one stays in the hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, boxes);
        // n keeps the count from before each click, so the loop ends holding the count before the
        // first refused box.
        int n;
        do {
            n = pallet.count();
            click(at, 0.5, StackLayout.top(pallet.pieces()), 0.5, Direction.UP);
        } while (pallet.count() > n);
        // Eight entries are seven boxes plus the pack.
        assertEquals(8, n);
        assertTrue(overlay().startsWith("tcgpacks.pallet.too_high"), overlay());
        assertEquals(1, boxes.getCount());
        assertTrue(StackLayout.top(pallet.pieces()) <= PalletBlockEntity.maxTop());
        assertTrue(player.serverLevel().getBlockState(at.above(2)).is(ModBlocks.PALLET_TOP.get()));

        // A grab at a covered box gets nothing; the top one comes back.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A low click on the north side meets the first box, which has others on it.
        click(at, 0.5, G + 0.1, 0.3, Direction.NORTH);
        assertEquals("tcgpacks.pallet.under", overlay());
        StackLayout.Piece top = pallet.pieces().get(7);
        // Just under the top face of entry 7, the highest box.
        click(at, 0.5, top.top() - 0.01, 0.5, Direction.UP);
        // Taking the top box brings the count from eight to seven.
        assertEquals(7, pallet.count());
        assertTrue(BoosterBoxItem.setOf(player.getMainHandItem()) != null);

        // Broken, the pallet drops itself and all its goods, and its tops go.
        start.breakBlock(at);
        assertTrue(player.serverLevel().getBlockState(at.above()).isAir());
        List<ItemStack> drops = new ArrayList<>();
        // Drops are gathered within two blocks of the pallet and discarded so none stay in the
        // world.
        for (var e : player.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(at).inflate(2))) {
            drops.add(e.getItem());
            e.discard();
        }
        // Seven goods dropped: six boxes and the pack, beside the single pallet item.
        assertEquals(7, drops.stream().filter(s -> !s.is(ModBlocks.PALLET_ITEM.get())).mapToInt(ItemStack::getCount).sum());
        assertEquals(1, drops.stream().filter(s -> s.is(ModBlocks.PALLET_ITEM.get())).count(), drops.toString());
    }

    @Test
    void piecesRestOnWhatIsBelowOrTip() {
        List<StackLayout.Piece> s = new ArrayList<>();
        StackLayout.Placed a = StackLayout.drop(s, new StackLayout.Piece(0.4f, 0, 0.5f, 0, 0.4f, 0.4f, 0.3f), 3f, 64);
        assertEquals(StackLayout.Fit.OK, a.fit());
        assertEquals(G, a.piece().y(), 1e-4);
        // drop only reports a placement; the list grows only when a piece is added to it.
        s.add(a.piece());
        StackLayout.Placed beside = StackLayout.drop(s, new StackLayout.Piece(0.9f, 0, 0.9f, 0, 0.15f, 0.15f, 0.2f), 3f, 64);
        assertEquals(G, beside.piece().y(), 1e-4, "nothing under it: on the boards");
        assertEquals(StackLayout.Fit.TIPS,
                StackLayout.drop(s, new StackLayout.Piece(0.7f, 0, 0.5f, 0, 0.3f, 0.3f, 0.1f), 3f, 64).fit(),
                "centre over nothing tips");
        // At x=0.55 the piece's centre is held by a, so it stays and lands at G + 0.3, the top of
        // a.
        StackLayout.Placed over = StackLayout.drop(s, new StackLayout.Piece(0.55f, 0, 0.5f, 0, 0.3f, 0.3f, 0.1f), 3f, 64);
        assertEquals(StackLayout.Fit.OK, over.fit(), "an overhang with its centre held stays");
        assertEquals(G + 0.3f, over.piece().y(), 1e-4);
        s.add(over.piece());
        // a is covered by the overhanging piece and so is not free; the top piece is.
        assertTrue(!StackLayout.free(s, 0) && StackLayout.free(s, 1));
        // A point at the overhang's top finds it as index 1.
        assertEquals(1, StackLayout.at(s, 0.55f, over.piece().top(), 0.5f));

        assertEquals(StackLayout.Fit.OUTSIDE,
                StackLayout.drop(s, new StackLayout.Piece(0.5f, 0, 0.5f, 45, 1.2f, 0.9f, 0.1f), 3f, 64).fit());
        // With two pieces already in the list, a last argument of 2 gives FULL where 64 did not.
        assertEquals(StackLayout.Fit.FULL,
                StackLayout.drop(s, new StackLayout.Piece(0.1f, 0, 0.1f, 0, 0.1f, 0.1f, 0.1f), 3f, 2).fit());
    }
}
