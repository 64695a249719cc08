/*
 * Registers a block and a block item under each catalog piece's name, then adds the items to the
 * mod's main creative tab. bootstrap has to be called while the deferred register still accepts
 * entries. The two lists keep the deferred handles in catalog order. Block properties are derived
 * from the piece: material picks map colour, strength and sound, a positive light value makes the
 * block glow, and hanging pieces break instead of being pushed.
 */
package com.obnerel.tcgpacks.deko;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/** Ein Block und ein Item je Deko-Stück aus dem Katalog; die Items kommen in den Mod-Reiter. */
@EventBusSubscriber(modid = "tcgpacks")
public final class DekoBlocks {

    private static final List<DeferredBlock<DekoBlock>> BLOCKS = new ArrayList<>();
    private static final List<DeferredItem<BlockItem>> ITEMS = new ArrayList<>();

    private DekoBlocks() {}

    public static void bootstrap() {
        // A second call returns at once, so pieces are not registered twice.
        if (!BLOCKS.isEmpty()) {
            return;
        }
        for (DekoCatalog.Piece piece : DekoCatalog.all()) {
            DeferredBlock<DekoBlock> block = ModBlocks.BLOCKS.register(piece.name(),
                    () -> new DekoBlock(piece, properties(piece)));
            BLOCKS.add(block);
            ITEMS.add(ModBlocks.blockWithItem(piece.name(), block));
        }
    }

    public static List<DeferredBlock<DekoBlock>> blocks() {
        // These are read-only views over the lists that bootstrap fills.
        return Collections.unmodifiableList(BLOCKS);
    }

    public static List<DeferredItem<BlockItem>> items() {
        return Collections.unmodifiableList(ITEMS);
    }

    static BlockBehaviour.Properties properties(DekoCatalog.Piece piece) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.of().noOcclusion();
        p = switch (piece.material()) {
            case "holz" -> p.mapColor(MapColor.WOOD)
                    .strength(1.5f).sound(SoundType.WOOD);
            case "stein" -> p.mapColor(MapColor.STONE)
                    .strength(1.5f).sound(SoundType.STONE);
            case "metall" -> p.mapColor(MapColor.METAL)
                    .strength(2f).sound(SoundType.METAL);
            case "ton" -> p.mapColor(MapColor.TERRACOTTA_ORANGE)
                    .strength(0.5f).sound(SoundType.DECORATED_POT);
            case "stoff" -> p.mapColor(MapColor.WOOL)
                    .strength(0.8f).sound(SoundType.WOOL);
            case "pappe" -> p.mapColor(MapColor.WOOD)
                    .strength(0.5f).sound(SoundType.WOOL);
            case "papier" -> p.mapColor(MapColor.SNOW)
                    .strength(0.3f).sound(SoundType.WOOL);
            case "pflanze" -> p.mapColor(MapColor.PLANT)
                    .strength(0.2f).sound(SoundType.GRASS);
            case "glas" -> p.mapColor(MapColor.NONE)
                    .strength(0.3f).sound(SoundType.GLASS);
            // A material missing from this switch stops loading, with the piece's name in the
            // message.
            default -> throw new IllegalStateException(
                    "deko " + piece.name() + ": unknown material " + piece.material());
        };
        if (piece.light() > 0) {
            // Every state of the block emits this same level, e.g. licht 12 gives light 12.
            int light = piece.light();
            p = p.lightLevel(state -> light);
        }
        if (piece.hangs()) {
            // Pistons destroy hanging pieces rather than moving them away from their wall.
            p = p.pushReaction(PushReaction.DESTROY);
        }
        return p;
    }

    @SubscribeEvent
    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Other tabs get none of the deko items.
        if (event.getTabKey() == TCGPacks.MAIN_TAB.getKey()) {
            for (DeferredItem<BlockItem> item : ITEMS) {
                event.accept(item.get());
            }
        }
    }
}
