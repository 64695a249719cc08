// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity: a hopper's five slots and its item moving.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** Five slots; every 8 ticks it pushes one item the way it faces and pulls one from above. */
public class HopperBlockEntity extends BlockEntity implements Container {
    public static final int MOVE_ITEM_SPEED = 8;

    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int cooldownTime = -1;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    /** The server ticker: moves one item out and one in when the cooldown is over. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        hopper.cooldownTime--;
        if (hopper.cooldownTime > 0) return;
        hopper.cooldownTime = 0;
        if (state.hasProperty(HopperBlock.ENABLED) && !state.getValue(HopperBlock.ENABLED)) return;
        boolean moved = hopper.push(level, pos, state);
        moved |= hopper.pull(level, pos);
        if (moved) {
            hopper.cooldownTime = MOVE_ITEM_SPEED;
            hopper.setChanged();
        }
    }

    private boolean push(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(HopperBlock.FACING) ? state.getValue(HopperBlock.FACING) : Direction.DOWN;
        BlockPos target = pos.relative(facing);
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            ItemStack one = stack.copyWithCount(1);
            if (insert(level, target, facing.getOpposite(), one)) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    private boolean pull(Level level, BlockPos pos) {
        BlockPos source = pos.above();
        // Only inventories above the hopper are pulled from; when no container is there, Minecraft
        // picks up item entities lying above, and this stub leaves loose items alone.
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, source, Direction.DOWN);
        if (handler != null) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack peek = handler.extractItem(slot, 1, true);
                if (peek.isEmpty() || !fits(peek)) continue;
                addOne(handler.extractItem(slot, 1, false));
                return true;
            }
            return false;
        }
        if (level.getBlockEntity(source) instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                // Any slot of a plain Container may be emptied; Minecraft asks a WorldlyContainer
                // whether the item may leave through the bottom face, and this stub does not.
                if (stack.isEmpty() || !fits(stack)) continue;
                addOne(container.removeItem(slot, 1));
                container.setChanged();
                return true;
            }
        }
        return false;
    }

    /** Puts one item into whatever is at {@code target}; true if it went in. */
    private static boolean insert(Level level, BlockPos target, Direction side, ItemStack one) {
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, target, side);
        if (handler != null) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                if (handler.insertItem(slot, one, true).isEmpty()) {
                    handler.insertItem(slot, one, false);
                    return true;
                }
            }
            return false;
        }
        if (level.getBlockEntity(target) instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack there = container.getItem(slot);
                // Only canPlaceItem is checked, and side serves solely the capability lookup
                // above; Minecraft also asks a WorldlyContainer about the face and gives an empty
                // receiving hopper a fresh cooldown, and this stub does neither.
                if (!container.canPlaceItem(slot, one)) continue;
                if (there.isEmpty()) {
                    container.setItem(slot, one);
                } else if (ItemStack.isSameItemSameComponents(there, one) && there.getCount() < there.getMaxStackSize()) {
                    there.grow(1);
                } else {
                    continue;
                }
                container.setChanged();
                return true;
            }
        }
        return false;
    }

    private boolean fits(ItemStack stack) {
        for (ItemStack there : items) {
            if (there.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < there.getMaxStackSize()) return true;
        }
        return false;
    }

    private void addOne(ItemStack one) {
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack there = items.get(slot);
            if (there.isEmpty()) {
                items.set(slot, one);
                return;
            }
            if (ItemStack.isSameItemSameComponents(there, one) && there.getCount() < there.getMaxStackSize()) {
                there.grow(one.getCount());
                return;
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        cooldownTime = tag.getInt("TransferCooldown");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putInt("TransferCooldown", cooldownTime);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack there = slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
        ItemStack taken = there.isEmpty() || amount <= 0 ? ItemStack.EMPTY : there.split(amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack taken = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(@Nullable Player player) {
        // The player is ignored; Minecraft also requires the player to be within reach of the
        // block.
        return !isRemoved();
    }

    @Override
    public void clearContent() {
        items.clear();
    }
}
