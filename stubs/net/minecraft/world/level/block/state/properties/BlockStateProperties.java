// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: the shared vanilla properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** The properties vanilla blocks share. */
public final class BlockStateProperties {
    public static final DirectionProperty HORIZONTAL_FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
    public static final DirectionProperty FACING_HOPPER = DirectionProperty.create("facing",
            Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");
    public static final BooleanProperty IN_WALL = BooleanProperty.create("in_wall");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");
    public static final IntegerProperty STABILITY_DISTANCE = IntegerProperty.create("distance", 0, 7);

    private BlockStateProperties() {
    }
}
