package com.obnerel.tcgpacks.pallet;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Unsichtbarer Aufsatzblock über einer Palette, deren Stapel höher als ein
 * Block ist: er hat die Form des Stapels an seiner Stelle, leitet Rechtsklicks
 * an die Palette darunter weiter und bricht sie mit, wenn er zerstört wird.
 */
public class PalletTopBlock extends Block {
	public static final MapCodec<PalletTopBlock> CODEC = simpleCodec(PalletTopBlock::new);

	/** 1 bis 3 — wie viele Blöcke dieser Teil über der Palette liegt. */
	public static final IntegerProperty PART = IntegerProperty.create("part", 1, 3);

	public PalletTopBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// Part 1 sits directly above the pallet.
		registerDefaultState(stateDefinition.any().setValue(PART, 1));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(new Property[]{PART});
	}

	// Kein Modell — nur Form.
	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
			CollisionContext context) {
		// PART is also the distance down to the pallet. For example, part 2 finds it at
		// pos.below(2).
		BlockPos main = pos.below(state.getValue(PART));
		// Without a pallet entity below, this block has no shape at all.
		return level.getBlockEntity(main) instanceof PalletBlockEntity pallet
				? pallet.shape(state.getValue(PART)) : Shapes.empty();
	}

	// Lässt das Himmelslicht durch.
	@Override
	protected boolean propagatesSkylightDown(BlockState state, BlockGetter level,
			BlockPos pos) {
		return true;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
			BlockHitResult hit) {
		// mainOf returns null when it finds no pallet, and then the click passes.
		BlockPos main = PalletBlock.mainOf(level, pos);
		return main == null ? InteractionResult.PASS : PalletBlock.takeAt(level, main, player, hit);
	}

	/** Mittelklick gibt nichts her. */
	@Override
	public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
		return ItemStack.EMPTY;
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
		super.onRemove(state, level, pos, newState, moved);
		// This runs only on the server and only when the block is really replaced. A change to
		// another PART of this block leaves the pallet alone.
		if (!level.isClientSide && !state.is(newState.getBlock())) {
			// A part above the pallet's partsAbove no longer belongs to the stack, and removing it
			// leaves the pallet standing.
			BlockPos main = pos.below(state.getValue(PART));
			// Nur wenn dieser Teil noch zum Stapel der Palette gehört, bricht
			// die Palette mit.
			if (level.getBlockEntity(main) instanceof PalletBlockEntity pallet
					&& pallet.partsAbove() >= state.getValue(PART))
				level.destroyBlock(main, true);
		}
	}
}
