/*
 * Places, maintains and serves a multi-block shelf for sealed goods. Placement checks the whole
 * grid with hasRoom but sets only the root state, and setPlacedBy then writes the other parts and
 * records the placing player as owner. Every part stores its facing, column and row, so root and
 * partPos convert between any part and the root, and entity uses this to reach the single block
 * entity at the root. A part whose expected neighbour is gone turns to air, which takes down the
 * whole grid, and onRemove then empties the root's stock. Clicks either stock goods or open the
 * management menu, each after an ownership check.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.village.VillageShop;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A multi-block shop fixture for sealed products; by default a two-wide,
 * three-high shelf. Only the root block owns the {@link SealedShelfBlockEntity},
 * the other parts are hitbox parts that break and right-click through to it.
 */
public class SealedShelfBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Decodes to a shelf with the default fixture id, since the id is not part of the encoded
     * form.
     */
    public static final MapCodec<SealedShelfBlock> CODEC =
            simpleCodec(p -> new SealedShelfBlock(p, "sealed_shelf"));

    public static final int COLUMNS = 2;
    public static final int ROWS = 3;

    /** This block's column and row within the fixture, counted from the root. */
    public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, COLUMNS - 1);
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, ROWS - 1);

    /**
     * Key into Fixture.get. It sets the grid width and height used by room checks, part placement
     * and shape updates, and it is also sent to the menu and the tooltip.
     */
    private final String fixtureId;

    public SealedShelfBlock(BlockBehaviour.Properties properties) {
        this(properties, "sealed_shelf");
    }

    public SealedShelfBlock(BlockBehaviour.Properties properties, String fixtureId) {
        super(properties);
        this.fixtureId = fixtureId;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(COLUMN, 0)
                .setValue(ROW, 0));
    }

    public Fixture fixture() {
        return Fixture.get(fixtureId);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, COLUMN, ROW);
    }

    /**
     * Only the part at column 0, row 0 is the root. It alone gets a block entity (see
     * newBlockEntity) and places the other parts.
     */
    public static boolean isRoot(BlockState state) {
        return state.getValue(COLUMN) == 0 && state.getValue(ROW) == 0;
    }

    /** The fixture's root position, from any of its parts. */
    public static BlockPos root(BlockPos pos, BlockState state) {
        // This undoes partPos. Parts extend counter-clockwise and upward from the root, so the
        // root lies clockwise and below them. For example, facing north, the part at column 1, row
        // 2 is one block west and two up, so this steps one block east and two down.
        Direction facing = state.getValue(FACING);
        return pos.relative(facing.getClockWise(), state.getValue(COLUMN))
                  .below(state.getValue(ROW));
    }

    /** The world position of a fixture column/row, taking the facing from any part. */
    public static BlockPos partPos(BlockPos root, BlockState anyPart, int column, int row) {
        return partPos(root, anyPart.getValue(FACING), column, row);
    }

    public static BlockPos partPos(BlockPos root, Direction facing, int column, int row) {
        return root.relative(facing.getCounterClockWise(), column).above(row);
    }

    /**
     * All cells share one FACING, so root and partPos agree for every part of the fixture.
     */
    public BlockState part(Direction facing, int column, int row) {
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(COLUMN, column)
                .setValue(ROW, row);
    }

    /** The root block's entity, wherever it was hit from. */
    @Nullable
    public static SealedShelfBlockEntity entity(Level level, BlockPos pos) {
        // The root is found through the state at pos, so a hit on any part works. The result is
        // null when pos holds a different block or the root has no shelf entity.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof SealedShelfBlock)) return null;
        return level.getBlockEntity(root(pos, state)) instanceof SealedShelfBlockEntity shelf
                ? shelf : null;
    }

    /** Whether every block of the grid has room at {@code root}. */
    public boolean hasRoom(BlockPlaceContext context, BlockPos root, Direction facing) {
        Level level = context.getLevel();
        Fixture f = fixture();
        for (int c = 0; c < f.width(); c++) {
            for (int r = 0; r < f.height(); r++) {
                BlockPos p = partPos(root, facing, c, r);
                // Each cell, the root included, must be below the build limit, inside the world
                // border and replaceable in this placement context. A single failing cell rejects
                // the whole fixture.
                if (p.getY() >= level.getMaxBuildHeight()
                        || !level.getWorldBorder().isWithinBounds(p)
                        || !level.getBlockState(p).canBeReplaced(context)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        if (!hasRoom(context, context.getClickedPos(), facing)) {
            Player player = context.getPlayer();
            // The hint is shown only on the client side, but both sides return null, which cancels
            // the placement.
            if (player != null && context.getLevel().isClientSide) {
                player.displayClientMessage(
                        Component.translatable("tcgpacks.store.sealed_shelf.no_space"), true);
            }
            return null;
        }
        // Only the root is placed here; setPlacedBy writes the other cells.
        return part(facing, 0, 0);
    }

    /** Writes the remaining parts around an already-placed root block. */
    public void placeParts(Level level, BlockPos root, Direction facing) {
        Fixture f = fixture();
        for (int r = 0; r < f.height(); r++) {
            for (int c = 0; c < f.width(); c++) {
                // The root cell already holds the placed block.
                if (c == 0 && r == 0) continue;
                level.setBlock(partPos(root, facing, c, r), part(facing, c, r), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Parts are written only on the server, and only when the root is placed.
        if (level.isClientSide || !isRoot(state)) return;
        placeParts(level, pos, state.getValue(FACING));
        // A placer that is not a player leaves the owner null, and an unowned shelf can be managed
        // by anyone (see mayManage).
        if (placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SealedShelfBlockEntity shelf) {
            shelf.setOwner(player.getUUID());
        }
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // A part whose expected neighbouring part is gone turns to air, so the
        // whole fixture breaks together.
        Direction facing = state.getValue(FACING);
        int column = state.getValue(COLUMN);
        int row = state.getValue(ROW);
        // The side is turned into the cell expected there, matching partPos: up adds a row and
        // counter-clockwise adds a column. The front and back sides fall through to the default
        // handling.
        if (direction == Direction.UP) row++;
        else if (direction == Direction.DOWN) row--;
        else if (direction == facing.getCounterClockWise()) column++;
        else if (direction == facing.getClockWise()) column--;
        else return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
        // Sides that point out of the grid have no expected part. So the root's lower side or the
        // top row's upper side never causes removal.
        if (column < 0 || column >= fixture().width() || row < 0 || row >= fixture().height()) {
            return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
        }
        // The neighbour must be this same block with the same facing and the exact expected cell.
        // For example, for a root facing north, the block above must be column 0, row 1, or the
        // root becomes air.
        boolean whole = neighbour.is(this)
                && neighbour.getValue(FACING) == facing
                && neighbour.getValue(COLUMN) == column
                && neighbour.getValue(ROW) == row;
        return whole ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking a secondary part also removes the root without
        // drops, so the whole fixture goes in one click.
        if (!level.isClientSide && player.isCreative() && !isRoot(state)) {
            BlockPos root = root(pos, state);
            BlockState rootState = level.getBlockState(root);
            // The root is removed only if it is still this fixture's root. Drops are suppressed,
            // so breaking in creative yields nothing.
            if (rootState.is(this) && isRoot(rootState)) {
                level.setBlock(root, Blocks.AIR.defaultBlockState(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                level.levelEvent(player, 2001, root, Block.getId(rootState));
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // This runs only when the block is replaced by a different block, not when the same block
        // changes state. Only the root has an entity, so goods are handled once per fixture.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof SealedShelfBlockEntity shelf) {
            // The shelf is emptied in both cases, so the goods of a village-owned shop are
            // discarded rather than kept in the entity.
            List<ItemStack> goods = shelf.clearAll();
            // Goods of a village-owned shop are not dropped.
            for (ItemStack stack : VillageShop.owns(shelf.owner()) ? List.<ItemStack>of() : goods) {
                // Drops land at the centre of the removed root block.
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Parts get no entity; callers reach the root's entity through entity().
        return isRoot(state) ? new SealedShelfBlockEntity(pos, state) : null;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // The row count passed is ROWS (3) for the default fixture id and ROWS - 1 (2) for any
        // other id.
        StoreTooltips.add(tooltip, fixtureId, "sealed_shelf".equals(fixtureId) ? ROWS : ROWS - 1);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // For items that are not shop goods, an opened booster box is refused with a message on
        // the server and still counts as a handled click on both sides. Anything else falls back
        // to the plain use handler.
        Product product = Product.ofGoods(stack);
        if (product == null) {
            if (BoosterBoxItem.isOpened(stack)) {
                if (!level.isClientSide) {
                    player.displayClientMessage(
                            Component.translatable("tcgpacks.store.sealed_shelf.opened_display"), true);
                }
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success without checking stock or ownership; the server makes the
        // decision.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        SealedShelfBlockEntity shelf = entity(level, pos);
        if (shelf == null) return ItemInteractionResult.FAIL;
        if (!shelf.mayManage(player)) {
            player.displayClientMessage(
                    Component.translatable("tcgpacks.store.shelf.not_owner"), true);
            return ItemInteractionResult.CONSUME;
        }
        // In creative a copy is offered, so the held stack keeps its count. Otherwise insert
        // shrinks the held stack by the amount moved.
        int moved = shelf.insert(player.getAbilities().instabuild ? stack.copy() : stack);
        // When nothing fit, the message names the product and the shelf's compartment count.
        if (moved == 0) {
            player.displayClientMessage(Component.translatable(
                    "tcgpacks.store.shelf.no_room", product.name(), shelf.n()), true);
            return ItemInteractionResult.CONSUME;
        }
        // Passing a null player makes the sound play for everyone nearby, the stocking player
        // included.
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8f, 1.0f);
        // The message reports how many items moved and the shelf's new total of that product.
        player.displayClientMessage(Component.translatable("tcgpacks.store.sealed_shelf.stocked_in",
                moved, product.name(), shelf.count(product)), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Crouching points to the price manager; a plain click opens the
        // shelf's menu for whoever may manage it.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        SealedShelfBlockEntity shelf = entity(level, pos);
        // With no shelf entity at the root, the click is passed on.
        if (shelf == null) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            // Crouching shows the hint even to players who may not manage the shelf, because it is
            // checked before ownership.
            if (player.isShiftKeyDown()) {
                player.displayClientMessage(Component.translatable("tcgpacks.store.shelf.prices_at_manager")
                        .withStyle(ChatFormatting.YELLOW), true);
                return InteractionResult.CONSUME;
            }
            if (!shelf.mayManage(player)) {
                player.displayClientMessage(
                        Component.translatable("tcgpacks.store.shelf.not_owner"), true);
                return InteractionResult.CONSUME;
            }
            // The menu is opened with the root position and the fixture id.
            BlockPos root = shelf.getBlockPos();
            sp.openMenu(new SimpleMenuProvider(
                            (id, inventory, p) -> new SealedShelfMenu(id, inventory, shelf),
                            getName()),
                    buf -> {
                        // Whatever reads this buffer must take the position first, then the id.
                        buf.writeBlockPos(root);
                        buf.writeUtf(fixtureId);
                    });
            return InteractionResult.CONSUME;
        }
        // Only server players reach the menu; any other player passes.
        return InteractionResult.PASS;
    }
}
