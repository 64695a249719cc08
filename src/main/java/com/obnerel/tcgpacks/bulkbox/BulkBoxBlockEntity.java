/*
 * Makes the block entity behind a bulk box: a container of SIZE slots that accepts only items
 * isCard approves, stored in NBT and shown through BulkBoxMenu. BulkBoxBlock reads SIZE to size
 * the lists it unpacks from and packs into box items.
 */
package com.obnerel.tcgpacks.bulkbox;

import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cardboard box of loose cards: 216 slots, cards only. Broken, it keeps its
 * cards in the item as {@code minecraft:container}.
 */
public class BulkBoxBlockEntity extends BaseContainerBlockEntity {
    /**
     * The same size is used by BulkBoxBlock.contents and pack, so a box item never holds more
     * stacks than a placed box has slots.
     */
    public static final int SIZE = 216;

    private NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);

    public BulkBoxBlockEntity(BlockPos pos, BlockState state) {
        // The public constructor uses the registered bulk box type; the protected one lets a
        // subclass pass its own type.
        this(ModBlockEntities.BULK_BOX.get(), pos, state);
    }

    protected BulkBoxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Whether the box takes it: a raw card, nothing else. */
    public static boolean isCard(ItemStack stack) {
        // A CardItem whose refOf is null is refused too, so only cards with a ref get in.
        return !stack.isEmpty() && stack.getItem() instanceof CardItem && CardItem.refOf(stack) != null;
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Every slot applies the same rule, whatever its index.
        return isCard(stack);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.tcgpacks.bulk_box");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new BulkBoxMenu(id, inventory, this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Every slot is reset first because loadAllItems only writes slots present in the tag, so
        // a slot emptied since the last save would otherwise keep its stack.
        items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Passing true writes the item list even when every slot is empty.
        ContainerHelper.saveAllItems(tag, items, true, registries);
    }
}
