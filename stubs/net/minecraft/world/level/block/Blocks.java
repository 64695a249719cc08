// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, registered as minecraft:<name>.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks, each registered in the block registry when this class loads. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().noLootTable().replaceable()));
    public static final Block STONE = register("stone", new Block(stone(MapColor.STONE, 1.5f, 6f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5f).sound(SoundType.GRAVEL)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood(MapColor.PODZOL)));
    public static final Block GLASS = register("glass", new Block(glass()));
    /**
     * GLASS_PANE is a plain Block in this stub, unlike Minecraft, where it is an IronBarsBlock
     * whose state connects it to its neighbours.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(glass()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone(MapColor.STONE, 1.5f, 6f)));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(stone(MapColor.QUARTZ, 2f, 6f)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().mapColor(MapColor.QUARTZ)
            .strength(0.3f).sound(SoundType.GLASS).lightLevel(state -> 15)));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(stone(MapColor.SNOW, 1.8f, 1.8f)));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete",
            new Block(stone(MapColor.COLOR_LIGHT_GRAY, 1.8f, 1.8f)));
    public static final Block LADDER = register("ladder", new LadderBlock(Properties.of().strength(0.4f)
            .sound(SoundType.LADDER).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(wood(MapColor.WOOD)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(3f).sound(SoundType.WOOD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block HOPPER = register("hopper", new HopperBlock(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(3f, 4.8f).sound(SoundType.METAL).noOcclusion()));
    /**
     * JIGSAW is a plain Block in this stub, unlike Minecraft, where it is a JigsawBlock with its
     * own orientation state and block entity.
     */
    public static final Block JIGSAW = register("jigsaw", new Block(Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
            .strength(-1f, 3600000f).noLootTable()));
    public static final Block RED_BED = register("red_bed", bed(MapColor.COLOR_RED));
    public static final Block ORANGE_BED = register("orange_bed", bed(MapColor.COLOR_ORANGE));
    public static final Block YELLOW_BED = register("yellow_bed", bed(MapColor.COLOR_YELLOW));
    public static final Block GREEN_BED = register("green_bed", bed(MapColor.COLOR_GREEN));
    public static final Block LIGHT_BLUE_BED = register("light_blue_bed", bed(MapColor.COLOR_LIGHT_BLUE));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    private static Properties stone(MapColor color, float hardness, float resistance) {
        return Properties.of().mapColor(color).requiresCorrectToolForDrops().strength(hardness, resistance);
    }

    private static Properties wood(MapColor color) {
        return Properties.of().mapColor(color).strength(2f, 3f).sound(SoundType.WOOD);
    }

    private static Properties glass() {
        return Properties.of().strength(0.3f).sound(SoundType.GLASS).noOcclusion();
    }

    private static Block bed(MapColor color) {
        return new BedBlock(Properties.of().mapColor(color).sound(SoundType.WOOD).strength(0.2f).noOcclusion()
                .pushReaction(PushReaction.DESTROY));
    }
}
