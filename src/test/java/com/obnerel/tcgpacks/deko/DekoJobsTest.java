package com.obnerel.tcgpacks.deko;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.TCGPacks;

import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** C8: the deco pieces of deko.json, registered, set down standing or hanging, giving their light. */
class DekoJobsTest {
    private final Start start = Start.boot();
    private final ServerLevel level = start.player.serverLevel();

    @AfterEach
    void cleanUp() {
        start.player.getInventory().clearContent();
        start.sync();
    }

    private static Item item(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(TCGPacks.MODID, name));
    }

    private BlockState place(String name, BlockPos on, Direction face) {
        start.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(name)));
        start.useItemOn(on, face);
        return level.getBlockState(on.relative(face));
    }

    @Test
    void c8SetDownDecoPiecesStandingHangingAndLit() {
        List<DekoCatalog.Piece> pieces = DekoCatalog.all();
        assertTrue(pieces.size() > 2);
        CreativeModeTab tab = TCGPacks.MAIN_TAB.get();
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(null, false, start.server.registryAccess()));
        for (DekoCatalog.Piece piece : pieces) {
            Item item = item(piece.name());
            assertTrue(item instanceof BlockItem b && b.getBlock() instanceof DekoBlock d && d.piece() == piece, piece.name());
            assertTrue(tab.getDisplayItems().stream().anyMatch(s -> s.is(item)), piece.name() + " in the tab");
            assertEquals(piece.light(), ((BlockItem) item).getBlock().defaultBlockState().getLightEmission());
        }

        BlockPos floor = new BlockPos(250, 63, 0);
        BlockPos wall = new BlockPos(252, 64, 0);
        for (BlockPos p : List.of(floor.above(), wall.south(), wall.east(), floor.east(6).above())) {
            level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
        }
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(floor.east(6), Blocks.STONE.defaultBlockState());
        start.player.moveTo(251.5, 64, 2.5, 180f, 0f);

        // The lamp stands on the floor and lights its surroundings, fading with distance.
        BlockState lamp = place("lamp", floor, Direction.UP);
        assertTrue(lamp.getBlock() instanceof DekoBlock && !lamp.getValue(DekoBlock.WALL));
        assertEquals(Direction.SOUTH, lamp.getValue(DekoBlock.FACING), "front to the player");
        assertEquals(14, level.getBrightness(LightLayer.BLOCK, floor.above()));
        assertEquals(12, level.getBrightness(LightLayer.BLOCK, floor.above().west(2)));

        // Against a wall side the lamp and the poster hang.
        BlockState hung = place("lamp", wall, Direction.SOUTH);
        assertTrue(hung.getValue(DekoBlock.WALL) && hung.getValue(DekoBlock.FACING) == Direction.SOUTH);
        BlockState poster = place("poster", wall, Direction.EAST);
        assertTrue(poster.getValue(DekoBlock.WALL) && poster.getValue(DekoBlock.FACING) == Direction.EAST);
        assertFalse(poster.getShape(level, wall.east()).isEmpty());

        // A poster cannot stand on an open floor: it stays in the hand.
        start.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("poster")));
        assertEquals(InteractionResult.FAIL, start.useItemOn(floor.east(6), Direction.UP));
        assertTrue(level.getBlockState(floor.east(6).above()).isAir());
        assertEquals(1, start.player.getMainHandItem().getCount());

        // Without the wall the hanging pieces come down; the standing lamp stays.
        level.setBlockAndUpdate(wall, Blocks.AIR.defaultBlockState());
        assertTrue(level.getBlockState(wall.east()).isAir() && level.getBlockState(wall.south()).isAir());
        assertTrue(level.getBlockState(floor.above()).getBlock() instanceof DekoBlock);
        level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
        assertEquals(0, level.getBrightness(LightLayer.BLOCK, floor.above()));
    }
}
