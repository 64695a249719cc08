package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Owned;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds one graded slab item, whose slab component carries the grade.
 *
 * <p>Records who placed it; only that player or an operator may take or turn it. The stack and owner reach clients
 * through the ordinary block entity update packet.
 */
public class SlabStandBlockEntity extends BlockEntity implements Owned {

    private static final String TAG_ITEM = "Item";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_OWNER_NAME = "OwnerName";

    private ItemStack slab = ItemStack.EMPTY;
    @Nullable
    private UUID owner;
    private String ownerName = "";

    public SlabStandBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SLAB_STAND.get(), pos, state);
    }

    /** The actual graded item, as placed. Empty when the stand is empty. */
    public ItemStack slabStack() {
        return slab;
    }

    /** The slab record itself, read off the stored stack. */
    @Nullable
    public Slab slab() {
        return slab.get(ModComponents.SLAB.get());
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    @Override
    public boolean mayManage(Player player) {
        // Managing follows exactly the same rule as use.
        return mayUse(player);
    }

    public boolean mayUse(Player player) {
        // A stand with no recorded owner, filled without a player, is open to everyone. Permission
        // level 2 covers operators.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /** The title for this stand, in the card's rarity colour; null while empty. */
    @Nullable
    public Component title() {
        return title(slab());
    }

    /** The title for a stand holding {@code slab}; null if there is no slab or its card is unknown. */
    @Nullable
    public static Component title(@Nullable Slab slab) {
        CardData card = slab == null ? null : slab.card().resolve();
        if (card == null) return null;
        return Component.translatable("tcgpacks.slab_stand.title",
                        GradedCardItem.gradeName(slab),
                        CardItem.displayName(card, slab.card().variantOrUnlimited()))
                .withStyle(card.rarity().colour);
    }

    public void fill(ItemStack stack, @Nullable Player player) {
        // Only one item is kept, whatever the count of the given stack. The copy keeps the
        // caller's stack separate from the stored one.
        slab = stack.copyWithCount(1);
        owner = player == null ? null : player.getUUID();
        ownerName = player == null ? "" : player.getGameProfile().getName();
        changed();
    }

    /** Takes the slab out, leaving the stand empty. */
    public ItemStack take() {
        ItemStack out = slab;
        slab = ItemStack.EMPTY;
        // Taking from an empty stand sends no update and marks nothing changed.
        if (!out.isEmpty()) changed();
        return out;
    }

    private void changed() {
        setChanged();
        // Only the server pushes the change. UPDATE_CLIENTS resends the block to watching clients,
        // which carries this entity's update packet.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private void write(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty slab, null owner and empty name are left out of the tag. loadAdditional reads
        // them back as empty, null and "".
        if (!slab.isEmpty()) {
            tag.put(TAG_ITEM, slab.save(registries));
        }
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
        if (!ownerName.isEmpty()) tag.putString(TAG_OWNER_NAME, ownerName);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        slab = tag.contains(TAG_ITEM)
                ? ItemStack.parseOptional(registries, tag.getCompound(TAG_ITEM))
                : ItemStack.EMPTY;
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        // An absent name reads as the empty string.
        ownerName = tag.getString(TAG_OWNER_NAME);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The update tag holds just the stack, owner and name, the same fields as a save.
        write(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
