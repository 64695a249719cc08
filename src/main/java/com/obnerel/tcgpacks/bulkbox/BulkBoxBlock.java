/*
 * Makes a block for a box of loose cards whose slots live in BulkBoxBlockEntity, and converts
 * between lists of stacks and box items through the item's container component. contents reads a
 * box item back into its non-empty stacks, cards sums their counts, and pack goes the other way,
 * filling a new box for every SIZE stacks. When the block breaks normally, getDrops copies the
 * block entity's components onto a fresh box item. When a creative player breaks a box with cards
 * in it, playerWillDestroy drops that box item itself.
 */
package com.obnerel.tcgpacks.bulkbox;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The bulk box: a cardboard box of loose cards. Broken, it drops itself with
 * every card inside; sellers hand cards over packed in these boxes.
 */
public class BulkBoxBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * The box has no constructor state beyond its properties, so a simple codec is enough.
     */
    public static final MapCodec<BulkBoxBlock> CODEC = simpleCodec(BulkBoxBlock::new);

    public BulkBoxBlock(BlockBehaviour.Properties properties) {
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
        // The box faces the placer: looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each box gets a fresh, empty entity; cards come back through components copied onto the
        // item.
        return new BulkBoxBlockEntity(pos, state);
    }

    /** The stacks in a bulk box item, in slot order; null for anything but a bulk box. */
    @Nullable
    public static List<ItemStack> contents(ItemStack stack) {
        // Null, not an empty list, lets callers tell an item that is not a box from an empty box;
        // an empty stack also yields null.
        if (stack.isEmpty() || !stack.is(ModBlocks.BULK_BOX_ITEM.get())) return null;
        NonNullList<ItemStack> all = NonNullList.withSize(BulkBoxBlockEntity.SIZE, ItemStack.EMPTY);
        // A box item without the component reads as empty, leaving every slot EMPTY.
        stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(all);
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : all) {
            // Empty slots are skipped, so the list has no gaps, and the original slot positions
            // are not kept.
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** How many cards a bulk box item holds; 0 for anything else. */
    public static int cards(ItemStack stack) {
        List<ItemStack> in = contents(stack);
        if (in == null) return 0;
        // This counts cards, not stacks: stacks of 3 and 1 give 4.
        int n = 0;
        for (ItemStack s : in) n += s.getCount();
        return n;
    }

    /** Packs the stacks, in order, into as many bulk boxes as they need. */
    public static List<ItemStack> pack(List<ItemStack> stacks) {
        List<ItemStack> loose = new ArrayList<>();
        for (ItemStack s : stacks) {
            // Each stack is copied so the caller's stacks are left unchanged, and empty stacks are
            // dropped so they take no slot.
            if (!s.isEmpty()) loose.add(s.copy());
        }
        List<ItemStack> boxes = new ArrayList<>();
        // Each stack takes one slot, and nothing is merged. With 500 stacks the boxes hold 216,
        // 216 and 68 stacks; an empty list gives no boxes.
        for (int from = 0; from < loose.size(); from += BulkBoxBlockEntity.SIZE) {
            List<ItemStack> part = loose.subList(from, Math.min(loose.size(), from + BulkBoxBlockEntity.SIZE));
            ItemStack box = new ItemStack(ModBlocks.BULK_BOX_ITEM.get());
            // The component is built from the sublist while the loop runs, before loose changes.
            box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(part));
            boxes.add(box);
        }
        return boxes;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // PASS when the block entity at pos is missing or of another type.
        if (!(level.getBlockEntity(pos) instanceof BulkBoxBlockEntity box)) return InteractionResult.PASS;
        player.openMenu(box);
        return InteractionResult.CONSUME;
    }

    /** The box drops itself with its cards inside. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        ItemStack item = new ItemStack(this);
        // The block entity parameter is optional; without it the drop is an empty box.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof BulkBoxBlockEntity box) {
            // collectComponents carries the entity's slots onto the item, so the cards travel
            // inside the dropped box.
            item.applyComponents(box.collectComponents());
        }
        // Exactly one item is returned: the box itself, with no loot table involved.
        return List.of(item);
    }

    /** Broken in creative, a box with cards still drops itself with them. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaking gives no normal drops, so a box with cards is dropped here by hand; an
        // empty box is skipped and just vanishes.
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(pos) instanceof BulkBoxBlockEntity box && !box.isEmpty()) {
            ItemStack item = new ItemStack(this);
            item.applyComponents(box.collectComponents());
            // The item spawns at the centre of the block.
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, item);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
