/*
 * Holds sealed goods in a block entity and turns the block's interactions into calls on it. When a
 * player places it, the server records that player as owner. Using an accepted item stores it and
 * reports the count, while an empty hand opens the cabinet's menu; both are refused to anyone who
 * may not manage it. Loot drops and creative breaking copy the block entity's data components onto
 * a single cabinet item, and the tooltip reads the same component back, so the contents travel
 * with the item between placements.
 */
package com.obnerel.tcgpacks.cabinet;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.registry.ModComponents;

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
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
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
 * The storage cabinet: sealed goods stored away from the shop floor. Using
 * goods on it puts them in, a click opens it for its owner. Broken, it drops
 * itself with every piece inside; explosions leave it standing.
 */
public class StorageCabinetBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Rebuilds the block from its properties alone, through the one-argument constructor.
     */
    public static final MapCodec<StorageCabinetBlock> CODEC = simpleCodec(StorageCabinetBlock::new);

    public StorageCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the fallback; getStateForPlacement sets the real facing when the block is
        // placed.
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
        // The front turns toward the placer: a player looking north places a cabinet facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StorageCabinetBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is set only on the server and only for a player placer; if another entity
        // places it or the block entity is missing, no owner is recorded here.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof StorageCabinetBlockEntity cabinet) {
            cabinet.setOwner(player.getUUID());
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Items the cabinet does not take fall back to the default block interaction, so with the
        // main hand the empty-hand use below runs instead.
        if (!StorageCabinetContents.accepts(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success so the hand swings; the insert and the messages happen
        // on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof StorageCabinetBlockEntity cabinet)) {
            return ItemInteractionResult.FAIL;
        }
        // A refused player gets an action-bar message, and CONSUME stops the use from going any
        // further.
        if (!cabinet.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.storage_cabinet.not_owner"), true);
            return ItemInteractionResult.CONSUME;
        }
        // insert returns how many pieces went in; zero is taken as a full cabinet and reported
        // together with the capacity.
        int moved = cabinet.insert(stack);
        if (moved == 0) {
            player.displayClientMessage(Component.translatable("tcgpacks.storage_cabinet.full",
                    StorageCabinetBlockEntity.capacity()), true);
            return ItemInteractionResult.CONSUME;
        }
        // A null player means the sound reaches everyone nearby, the user included.
        level.playSound(null, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.5f, 1.2f);
        // The message carries the pieces just moved and the total after the insert; storing 4 into
        // a cabinet holding 10 reports 4 and 14.
        player.displayClientMessage(Component.translatable("tcgpacks.storage_cabinet.stored",
                moved, cabinet.total()), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Without the block entity or a server-side player there is no menu to open, so the click
        // is passed on.
        if (!(level.getBlockEntity(pos) instanceof StorageCabinetBlockEntity cabinet)
                || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        if (!cabinet.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.storage_cabinet.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // The server-side menu is built on the live block entity, and the position is written into
        // the extra data sent for the client's copy of the menu.
        sp.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new StorageCabinetMenu(id, inventory, cabinet), getName()),
                buf -> buf.writeBlockPos(pos));
        return InteractionResult.CONSUME;
    }

    /** Explosions leave the cabinet and its goods standing. */
    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // This equals bedrock's blast resistance, far above any explosion's power, so blasts
        // neither break the block nor scatter its goods.
        return 3_600_000.0F;
    }

    /** The cabinet drops itself with its goods inside. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // No loot table is consulted: the result is always exactly one cabinet item.
        ItemStack item = new ItemStack(this);
        // If the loot context carries no cabinet block entity, the item drops plain, without
        // contents.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof StorageCabinetBlockEntity cabinet) {
            item.applyComponents(cabinet.collectComponents());
        }
        return List.of(item);
    }

    /** Broken in creative, a cabinet with goods still drops itself with them. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaking produces no loot, so the item is dropped here directly; an empty
        // cabinet is skipped and simply disappears.
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(pos) instanceof StorageCabinetBlockEntity cabinet && !cabinet.isEmpty()) {
            ItemStack item = new ItemStack(this);
            item.applyComponents(cabinet.collectComponents());
            // Dropped at the block's centre, half a block in on each axis.
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, item);
        }
        // super still runs for the usual break handling and supplies the returned state.
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** How many pieces of how many kinds the item holds. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        StorageCabinetContents contents = stack.get(ModComponents.STORAGE_CABINET.get());
        // A missing or empty component adds no line, so empty cabinets show no count.
        if (contents == null || contents.isEmpty()) return;
        // The first argument is the total number of pieces, the second the number of entries, one
        // per kind.
        tooltip.add(Component.translatable("tcgpacks.storage_cabinet.contents",
                contents.total(), contents.entries().size()).withStyle(ChatFormatting.GRAY));
    }
}
