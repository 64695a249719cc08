package com.obnerel.tcgpacks.pallet;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.registry.ModBlocks;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * A pallet you can stack boxes on: the main block sits on the floor, {@link PalletTopBlock}s fill
 * the space above it for tall stacks. Boxes are stored as items in the {@link PalletBlockEntity}.
 *
 * <p>Right-click with a box to load it; sneaking lays it down. Clicking with an empty hand
 * takes back the box at the click spot, if nothing rests on it.
 */
@EventBusSubscriber(modid = "tcgpacks")
public class PalletBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<PalletBlock> CODEC = simpleCodec(PalletBlock::new);
    /** Shape of the bare pallet boards. */
    public static final VoxelShape BOARDS = Block.box(0, 0, 0, 16, 2, 16);
    /** Highest number of top blocks above the main block. */
    public static final int MAX_PARTS = 3;

    public PalletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PalletBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Falls back to the bare boards when there is no pallet block entity at this position.
        return level.getBlockEntity(pos) instanceof PalletBlockEntity be ? be.shape(0) : BOARDS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
            ItemStack stack) {
        // Only a placing Player becomes the owner, and only on the server; any other placer leaves
        // the owner unset.
        super.setPlacedBy(level, pos, state, placer, stack);   // tops are filled in by the first load
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof PalletBlockEntity be) {
            be.setOwner(player.getUUID());
        }
    }

    // ------------------------------------------------------------- interaction

    /**
     * Loading a box by right-clicking the pallet or one of its tops with the box in hand.
     */
    @SubscribeEvent
    static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getItemStack();
        // Returning before cancelling lets every other item use the normal block interaction.
        if (PalletBlockEntity.size(stack) == null) return;   // not a box the pallet can hold

        Level level = event.getLevel();
        BlockPos main = mainOf(level, event.getPos());
        // A top whose main block is gone resolves to null, and the click is left alone.
        if (main == null || !(level.getBlockEntity(main) instanceof PalletBlockEntity be)) return;

        // Cancelled on both sides so the client does not run its own use of the item; only the
        // server places the box.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);   // parry the follow-up useItemOn
        if (level.isClientSide) return;

        Player player = event.getEntity();
        BlockHitResult hit = event.getHitVec();
        // The spot is measured from the main block's corner even when a top was clicked.
        put(level, main, be, player, stack,
                hit.getLocation().subtract(Vec3.atLowerCornerWithOffset(main, 0, 0, 0)),
                hit.getDirection());
    }

    /**
     * Places a box on the pallet. When a side face was clicked, the drop point is nudged
     * outward by half the box's footprint so the box lands beside the clicked face.
     *
     * @param hitLocal the click spot relative to the main block's corner
     * @return {@code false} if the box could not be placed
     */
    public static boolean put(Level level, BlockPos pos, PalletBlockEntity be, Player player,
            ItemStack stack, Vec3 hitLocal, Direction face) {
        // Ownership is checked before any layout work or message about fit.
        if (!be.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.pallet.not_owner"), true);
            return false;
        }
        boolean lay = player.isShiftKeyDown();
        float rot = PalletBlockEntity.turnFor(player.getYRot(), level.getRandom());
        float x = (float) hitLocal.x;
        float z = (float) hitLocal.z;

        if (face.getAxis().isHorizontal()) {
            // Onto the side face: nudge the drop outward, measured by the box's footprint
            StackLayout.Piece probe = PalletBlockEntity.shape(stack, x, z, rot, lay || PalletBlockEntity.mustLie(stack));
            float[] half = probe == null ? new float[]{0, 0} : probe.halfBox();
            // Only the clicked face's axis moves: on an east face with a half footprint of 0.25, x
            // grows by 0.26; the extra 0.01 clears the face.
            x += face.getStepX() * (half[0] + 0.01F);
            z += face.getStepZ() * (half[1] + 0.01F);
        }
        StackLayout.Placed placed = be.tryPlace(stack, x, z, rot, lay);
        if (placed == null) return false;
        if (placed.fit() != StackLayout.Fit.OK) {
            // The key is built from the Fit name, so every non-OK Fit needs a matching
            // translation; all of them get maxPieces as argument.
            player.displayClientMessage(Component.translatable(
                    "tcgpacks.pallet." + placed.fit().name().toLowerCase(Locale.ROOT),
                    PalletBlockEntity.maxPieces()), true);
            return false;
        }
        // The stack needs free space above the pallet for its top blocks
        int parts = PalletBlockEntity.partsAbove(Math.max(StackLayout.top(be.pieces()), placed.piece().top()));
        // Checked before be.put, so a refused box leaves the pallet unchanged.
        if (!roomAbove(level, pos, parts)) {
            player.displayClientMessage(Component.translatable("tcgpacks.pallet.no_room"), true);
            return false;
        }

        // In creative mode a copy is stored and the held stack stays as it is.
        be.put(player.getAbilities().instabuild ? stack.copy() : stack, placed, lay);
        // Runs after put so partsAbove already counts the new piece.
        fitTops(level, pos, be);
        level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.7F,
                0.8F + level.getRandom().nextFloat() * 0.3F);
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return takeAt(level, pos, player, hit);
    }

    /**
     * Takes the box at the click spot, if nothing rests on it. Static so that
     * {@link PalletTopBlock} can use it, too.
     */
    static InteractionResult takeAt(Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only answers SUCCESS; the server decides what is taken.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof PalletBlockEntity pile)) return InteractionResult.PASS;
        if (!pile.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.pallet.not_owner"), true);
            // Refusals still CONSUME so the click goes no further.
            return InteractionResult.CONSUME;
        }

        Vec3 local = hit.getLocation().subtract(Vec3.atLowerCornerWithOffset(pos, 0, 0, 0));
        // A negative index means no piece lies under the click spot.
        int i = StackLayout.at(pile.pieces(), (float) local.x, (float) local.y, (float) local.z);
        if (i < 0) {
            player.displayClientMessage(Component.translatable("tcgpacks.pallet.hint"), true);
            return InteractionResult.CONSUME;
        }
        if (!pile.free(i)) {
            player.displayClientMessage(Component.translatable("tcgpacks.pallet.under"), true);
            return InteractionResult.CONSUME;
        }
        ItemStack taken = pile.take(i);
        // With a full inventory the box is dropped at the player.
        if (!player.getInventory().add(taken)) player.drop(taken, false);
        fitTops(level, pos, pile);   // removes top blocks no longer needed
        level.playSound(null, pos, SoundEvents.BUNDLE_REMOVE_ONE, SoundSource.BLOCKS, 0.7F, 1.0F);
        return InteractionResult.CONSUME;
    }

    /** Does the main block have room for a stack of {@code parts} tall? */
    public static boolean roomAbove(Level level, BlockPos pos, int parts) {
        // Taller than MAX_PARTS never fits; zero parts always fits.
        if (parts > MAX_PARTS) return false;
        for (int k = 1; k <= parts; k++) {
            BlockState above = level.getBlockState(pos.above(k));
            // Existing top blocks count as free, since fitTops reuses them.
            if (!above.isAir() && !(above.getBlock() instanceof PalletTopBlock)) return false;
        }
        return true;
    }

    /** The tops always show only the parts the stack needs. */
    public static void fitTops(Level level, BlockPos pos, PalletBlockEntity pile) {
        // Example: partsAbove 2 keeps tops at +1 and +2 and clears a top at +3.
        int parts = Math.min(MAX_PARTS, pile.partsAbove());
        for (int k = 1; k <= MAX_PARTS; k++) {
            BlockPos at = pos.above(k);
            BlockState state = level.getBlockState(at);
            if (k <= parts) {
                // Only air is filled; an existing top keeps its PART, and other blocks are never
                // replaced.
                if (state.isAir()) level.setBlock(at, ModBlocks.PALLET_TOP.get().defaultBlockState()
                        .setValue(PalletTopBlock.PART, k), Block.UPDATE_ALL);
            } else if (state.getBlock() instanceof PalletTopBlock) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /** Main block position, whether you aimed at the main block or at a top. */
    @Nullable
    public static BlockPos mainOf(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof PalletBlock) return pos;
        if (state.getBlock() instanceof PalletTopBlock) {
            // PART is the distance down to the main block: a PART-2 top at y 66 points to y 64.
            BlockPos main = pos.below(state.getValue(PalletTopBlock.PART));
            return level.getBlockState(main).getBlock() instanceof PalletBlock ? main : null;
        }
        return null;
    }

    // ------------------------------------------------------------ removal

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change of state only, such as facing, keeps the contents and the tops.
        if (!state.is(newState.getBlock())) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof PalletBlockEntity be) {
                // Drops come before super, which removes the block entity when the block changes.
                for (ItemStack stack : be.clear())
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
            super.onRemove(state, level, pos, newState, moved);
            if (!level.isClientSide) {
                // Remove the top blocks above the broken pallet
                for (int k = 1; k <= MAX_PARTS; k++) {
                    // Only top blocks are cleared; anything else above is left standing.
                    if (level.getBlockState(pos.above(k)).getBlock() instanceof PalletTopBlock)
                        level.setBlock(pos.above(k), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        } else {
            super.onRemove(state, level, pos, newState, moved);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip has exactly two lines, keys ending in .1 and .2.
        for (int i = 1; i <= 2; i++)
            tooltip.add(Component.translatable("block.tcgpacks.pallet.tooltip." + i).withStyle(ChatFormatting.GRAY));
    }
}
