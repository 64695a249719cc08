package com.obnerel.tcgpacks.automat;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * What both machines share: their slots, their owner and the account they
 * work for, and the server tick their block hands them.
 */
public abstract class MachineBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_ACCOUNT = "Account";

    private NonNullList<ItemStack> items;
    @Nullable
    private UUID owner;
    /** Which account the machine works for; null falls back to the owner's player account. */
    @Nullable
    private AccountId account;

    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state);
        items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    /** One server tick of the machine's work. */
    abstract void serverTick();

    // ---- numbers through the 16-bit data slots ----

    /** The 16-bit part {@code index} (0 lowest to 3 highest) of a long. */
    static int part(long value, int index) {
        return (int) ((value >>> (16 * index)) & 0xFFFF);
    }

    /** The long made of four 16-bit parts, the lowest first. */
    static long join(int p0, int p1, int p2, int p3) {
        return (p0 & 0xFFFFL)
                | (p1 & 0xFFFFL) << 16
                | (p2 & 0xFFFFL) << 32
                | (p3 & 0xFFFFL) << 48;
    }

    // ---- owner ----

    /** The account the machine works for: the owner's player account unless one was set. */
    @Nullable
    public AccountId account() {
        if (account == null && owner != null) {
            return AccountId.ofPlayer(owner);
        }
        return account;
    }

    /** Claims the machine for {@code player}, working for their account. */
    public void setOwner(Player player) {
        owner = player.getUUID();
        account = MoneyAPI.accountOf(player);
        setChanged();
    }

    // ---- slots ----

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    /** A copy of every slot, to try a change on before it is made. */
    NonNullList<ItemStack> copyItems() {
        NonNullList<ItemStack> copy = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) copy.set(i, items.get(i).copy());
        return copy;
    }

    /** Takes over the slots of a tried copy. */
    void replaceItems(NonNullList<ItemStack> from) {
        for (int i = 0; i < items.size() && i < from.size(); i++) items.set(i, from.get(i));
        setChanged();
    }

    /**
     * Puts a stack into slots {@code from} (inclusive) to {@code to} (exclusive):
     * onto matching stacks first, then into empty slots. Returns what is left.
     */
    static ItemStack fill(NonNullList<ItemStack> slots, int from, int to, ItemStack stack) {
        for (int i = from; i < to && !stack.isEmpty(); i++) {
            ItemStack here = slots.get(i);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                int n = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                if (n > 0) {
                    here.grow(n);
                    stack.shrink(n);
                }
            }
        }
        for (int i = from; i < to && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                slots.set(i, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
            }
        }
        return stack;
    }

    // ---- saving ----

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        account = null;
        if (tag.contains(TAG_ACCOUNT)) {
            try {
                account = AccountId.parse(tag.getString(TAG_ACCOUNT));
            } catch (RuntimeException ignored) {
                account = null; // a bad account id falls back to the owner's account
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, true, registries);
        if (owner != null) {
            tag.putUUID(TAG_OWNER, owner);
        }
        if (account != null) {
            tag.putString(TAG_ACCOUNT, account.toString());
        }
    }
}
