/*
 * Registers a block and its item for each fixture block name in the data and for each stock shelf
 * style, through the mod's deferred registers, and keeps handles to them. bootstrap() has to run
 * before those registers fire. The getters return read-only views of the same static collections,
 * so they show whatever has been registered by then.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The fixture and stock shelf blocks named in fixtures.json, each with its
 * item.
 */
public final class FixtureBlocks {
    /**
     * All registered blocks by name; while it is empty, bootstrap has not run yet.
     */
    private static final Map<String, DeferredBlock<? extends Block>> BLOCKS = new LinkedHashMap<>();
    private static final Map<String, DeferredItem<BlockItem>> ITEMS = new LinkedHashMap<>();
    private static final List<DeferredBlock<SealedShelfBlock>> FIXTURES = new ArrayList<>();
    private static final List<DeferredBlock<ShelfBlock>> SHELVES = new ArrayList<>();

    private FixtureBlocks() {
    }

    /**
     * Registers every block and its item. Idempotent.
     */
    public static void bootstrap() {
        // Returns on a second call, which would otherwise register the same names again.
        if (!BLOCKS.isEmpty()) {
            return;
        }
        for (String[] b : Fixture.blocks()) {
            String fixture = b[0];
            String style = b[1];
            String name = b[2];
            // A name equal to SEALED_SHELF gets no fixture block here.
            if (name.equals(Fixture.SEALED_SHELF)) {
                continue;
            }
            // The supplier runs only when the register builds the block, so style and fixture are
            // captured now and used then; PushReaction.BLOCK stops pistons from moving a fixture
            // part.
            DeferredBlock<SealedShelfBlock> block = ModBlocks.BLOCKS.register(name,
                    () -> new SealedShelfBlock(
                            properties(style).pushReaction(PushReaction.BLOCK), fixture));
            FIXTURES.add(block);
            BLOCKS.put(name, block);
            ITEMS.put(name, ModBlocks.blockWithItem(name, block));
        }
        for (Map.Entry<String, String> e : Fixture.shelfNames().entrySet()) {
            String style = e.getKey();
            DeferredBlock<ShelfBlock> block = ModBlocks.BLOCKS.register(e.getValue(),
                    () -> new ShelfBlock(properties(style)));
            SHELVES.add(block);
            BLOCKS.put(e.getValue(), block);
            ITEMS.put(e.getValue(), ModBlocks.blockWithItem(e.getValue(), block));
        }
    }

    /** block properties for a style; none of them occlude */
    static BlockBehaviour.Properties properties(String style) {
        // Unknown styles fall through to the wood settings; only metal needs the right tool to
        // drop anything.
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of().noOcclusion();
        return switch (style) {
            case "metal" ->
                p.mapColor(MapColor.METAL).strength(3f).sound(SoundType.METAL)
                        .requiresCorrectToolForDrops();
            case "white" ->
                p.mapColor(MapColor.SNOW).strength(2f).sound(SoundType.WOOD);
            default ->
                p.mapColor(MapColor.WOOD).strength(2f).sound(SoundType.WOOD);
        };
    }

    public static List<DeferredBlock<SealedShelfBlock>> fixtures() {
        return Collections.unmodifiableList(FIXTURES);
    }

    public static List<DeferredBlock<ShelfBlock>> shelves() {
        return Collections.unmodifiableList(SHELVES);
    }

    public static Map<String, DeferredItem<BlockItem>> items() {
        return Collections.unmodifiableMap(ITEMS);
    }
}
