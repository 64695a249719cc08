package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.store.Owned;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Stock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The slab wall: 3 columns x 2 rows = 6 places for hanging slabs.
 *
 * The wall keeps the very slab stack — nothing is opened, nothing is rebuilt.
 */
public class SlabWallBlockEntity extends BlockEntity implements Owned, Stock {
    public static final int COLUMNS = 3;
    public static final int ROWS = 2;
    /**
     * Six places, indices 0 to 5.
     */
    public static final int PLACES = COLUMNS * ROWS;

    private static final String TAG_OWNER = "Owner";

    /**
     * Never holds null: an empty place is ItemStack.EMPTY, a filled one holds a single split-off
     * slab.
     */
    private final NonNullList<ItemStack> slabs = NonNullList.withSize(PLACES, ItemStack.EMPTY);
    @Nullable
    private UUID owner;

    public SlabWallBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModBlockEntities.SLAB_WALL.get(), pos, state);
    }

    /**
     * Only graded cards hang on the wall.
     */
    public static boolean isSlab(final ItemStack stack) {
        return !stack.isEmpty()
                && stack.getItem() instanceof GradedCardItem
                && Product.ofCard(stack) != null;
    }

    // ------------------------------------------------------------------ places

    public ItemStack slab(final int place) {
        return slabs.get(place);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable final UUID owner) {
        this.owner = owner;
        changed();
    }

    @Override
    public boolean mayManage(final Player player) {
        // A wall with no owner can be managed by anyone; permission level 2 overrides the owner.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /**
     * Hangs one slab split off the stack; the stack reduces by one. Preferred
     * place if free, otherwise the first empty one. -1 if the wall is full or
     * it is not a slab.
     */
    public int hang(final ItemStack stack, final int place) {
        if (!isSlab(stack)) {
            return -1;
        }
        // An out-of-range or taken preferred place falls back to the search; -1 always searches.
        int at = place >= 0 && place < PLACES && slabs.get(place).isEmpty() ? place : -1;
        if (at < 0) {
            // The at < 0 condition ends the loop at the first empty place, so the lowest free
            // index wins.
            for (int i = 0; i < PLACES && at < 0; i++) {
                if (slabs.get(i).isEmpty()) {
                    at = i;
                }
            }
        }
        if (at < 0) {
            return -1;
        }
        // split(1) shrinks the caller's stack by one and stores the split-off item.
        slabs.set(at, stack.split(1));
        changed();
        return at;
    }

    /**
     * Takes the slab at {@code place}. Empty if the place is empty.
     */
    public ItemStack takeDown(final int place) {
        if (place < 0 || place >= PLACES || slabs.get(place).isEmpty()) {
            return ItemStack.EMPTY;
        }
        // set returns the stack that was there; that stack is handed out and the place left EMPTY.
        final ItemStack out = slabs.set(place, ItemStack.EMPTY);
        changed();
        return out;
    }

    /**
     * Empties everything and hands back the slabs. Exactly the slabs that were
     * on the wall, never more.
     */
    public List<ItemStack> clearAll() {
        final List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < PLACES; i++) {
            if (!slabs.get(i).isEmpty()) {
                out.add(slabs.set(i, ItemStack.EMPTY));
            }
        }
        changed();
        return out;
    }

    // ------------------------------------------------------------------ Stock

    /**
     * The products that are on the wall.
     */
    @Override
    public List<Product> products() {
        final List<Product> out = new ArrayList<>();
        for (final ItemStack s : slabs) {
            final Product p = s.isEmpty() ? null : Product.ofCard(s);
            if (p != null && !out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public int count(final Product product) {
        int n = 0;
        for (final ItemStack s : slabs) {
            if (!s.isEmpty() && product.equals(Product.ofCard(s))) {
                n++;
            }
        }
        return n;
    }

    @Override
    public int count() {
        int n = 0;
        for (final ItemStack s : slabs) {
            n += s.isEmpty() ? 0 : 1;
        }
        return n;
    }

    @Override
    public boolean isEmpty() {
        return count() == 0;
    }

    /**
     * Takes one slab of this exact product from the wall.
     */
    @Override
    public ItemStack takeOne(final Product product) {
        for (int i = 0; i < PLACES; i++) {
            if (!slabs.get(i).isEmpty() && product.equals(Product.ofCard(slabs.get(i)))) {
                return takeDown(i);
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean accepts(final ItemStack stack) {
        return isSlab(stack) && count() < PLACES;
    }

    /**
     * Hangs slabs from the stack one by one on free places and returns how
     * many; the rest stays in the stack.
     */
    @Override
    public int insert(final ItemStack stack) {
        int moved = 0;
        // Each pass hangs one card, so it stops on an empty stack or a full wall; e.g. 4 cards on
        // a wall with 5 filled moves 1, leaving 3.
        while (!stack.isEmpty() && accepts(stack) && hang(stack, -1) >= 0) {
            moved++;
        }
        return moved;
    }

    private void changed() {
        setChanged();
        // Only the server pushes the new contents to clients.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ------------------------------------------------------------------ NBT

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID(TAG_OWNER, owner);
        }
        // The true flag writes the item list even when every place is empty.
        ContainerHelper.saveAllItems(tag, slabs, true, registries);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing owner key loads as unowned, which anyone may manage.
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;

        // loadAllItems only fills places listed in the tag, so clearing first keeps slabs taken
        // down since from coming back.
        for (int i = 0; i < PLACES; i++) {
            slabs.set(i, ItemStack.EMPTY);
        }
        ContainerHelper.loadAllItems(tag, slabs, registries);
    }

    @Override
    public CompoundTag getUpdateTag(final HolderLookup.Provider registries) {
        // Clients get the same data as the save, so they see slabs and owner.
        final CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
