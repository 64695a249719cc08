/*
 * Holds the stock behind the display block and exposes it through the Owned and Stock interfaces
 * as one Product of set and variant. fill loads a box, either sealed with only its seed or opened
 * with a list of pack seeds; open rolls the pack seeds from the box seed; takeOne and insert then
 * remove or add seeds at the end of the list. fill, open, takeOne and insert end in changed(),
 * which refreshes the client-facing count and sends a block update. That update's tag carries the
 * head fields and a count, with a zeroed seed and no pack seeds.
 */
package com.obnerel.tcgpacks.display;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Owned;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Stock;

import java.util.ArrayList;
import java.util.List;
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
 * A display holding one booster box of a set and variant. While sealed only the
 * box seed is kept; once opened it holds one seed per pack. The client receives
 * the head data and a pack count, not the pack seeds.
 */
public class BoosterDisplayBlockEntity extends BlockEntity implements Owned, Stock {

    /**
     * Count appears only in the client update tag and never in saved data.
     */
    private static final String TAG_SET = "Set";
    private static final String TAG_VARIANT = "Variant";
    private static final String TAG_SEED = "Seed";
    private static final String TAG_SEALED = "Sealed";
    private static final String TAG_PACKS = "Packs";
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_COUNT = "Count";

    /**
     * An empty set id means nothing is loaded: asItem returns empty and pick-block gives nothing.
     */
    private String setId = "";
    private Variant variant = Variant.UNLIMITED;
    /**
     * The box seed from which open() rolls the pack seeds; clients receive 0 here.
     */
    private long seed;
    private boolean sealed = true;
    /** One seed per pack; packs are taken from the end. */
    private final List<Long> packs = new ArrayList<>();
    /** Pack count as sent to the client. */
    private int shown;
    /**
     * Null lets any player use and manage the display.
     */
    @Nullable
    private UUID owner;

    public BoosterDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOOSTER_DISPLAY.get(), pos, state);
    }

    public String setId() {
        return setId;
    }

    @Nullable
    public CardSet set() {
        return CardSets.get(setId);
    }

    public Variant variant() {
        return variant;
    }

    public long seed() {
        return seed;
    }

    public boolean isSealed() {
        return sealed;
    }

    public int capacity() {
        CardSet set = set();
        // The set's box size, or 36 when the set is unknown or defines no box.
        return set != null && set.box() != null ? set.box().packs() : 36;
    }

    @Override
    public int count() {
        // A sealed box counts as 0 everywhere; client copies hold no pack seeds, so they report
        // the count from the update tag, while the server counts its list.
        if (sealed) {
            return 0;
        }
        return level != null && level.isClientSide ? shown : packs.size();
    }

    /** A copy of the pack seeds. */
    public List<Long> packs() {
        return List.copyOf(packs);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    @Override
    public boolean mayManage(Player player) {
        return mayUse(player);
    }

    public boolean mayUse(Player player) {
        // Players with permission level 2 or higher pass even when they are not the owner.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    public Component kindName() {
        CardSet set = set();
        // Falls back to the raw set id when the set is not loaded.
        return set == null ? Component.literal(setId) : BoosterPackItem.kindName(set, variant);
    }

    /**
     * The contents as a booster box item: sealed, or opened with the remaining
     * packs. Empty when no set is loaded or no packs are left.
     */
    public ItemStack asItem() {
        // An opened box with no packs left yields nothing rather than an empty box item.
        if (setId.isEmpty() || !sealed && packs.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return BoosterBoxItem.stack(setId, variant, seed, sealed ? null : packs);
    }

    private Product product() {
        return new Product(setId, variant);
    }

    @Override
    public List<Product> products() {
        // The single product is listed only while count() is above zero, so a sealed box lists
        // none.
        return isEmpty() ? List.of() : List.of(product());
    }

    @Override
    public int count(Product product) {
        return product().equals(product) ? count() : 0;
    }

    @Override
    public boolean isEmpty() {
        return count() == 0;
    }

    @Override
    public ItemStack takeOne(Product product) {
        return product().equals(product) ? takeOne() : ItemStack.EMPTY;
    }

    @Override
    public boolean accepts(ItemStack stack) {
        // Packs go back only into an opened box with room, only with the same set and variant, and
        // only when they carry a seed to store.
        return !sealed && packs.size() < capacity() && product().equals(Product.of(stack))
            && stack.get(ModComponents.BOOSTER_SEED.get()) != null;
    }

    @Override
    public int insert(ItemStack stack) {
        int accepted = 0;
        // accepts is rechecked for each item, so capacity ends the loop: with 34 of 36 packs and a
        // stack of 5, two are stored and three stay on the stack.
        while (!stack.isEmpty() && accepts(stack)) {
            packs.add(stack.get(ModComponents.BOOSTER_SEED.get()));
            stack.shrink(1);
            accepted++;
        }
        if (accepted > 0) {
            changed();
        }
        return accepted;
    }

    /**
     * Loads a box into the display. A null list of opened packs leaves it sealed.
     */
    public void fill(String setId, Variant variant, long seed, @Nullable List<Long> opened, @Nullable UUID owner) {
        this.setId = setId;
        this.variant = variant;
        this.seed = seed;
        this.owner = owner;
        packs.clear();
        // Any non-null list, even an empty one, opens the box with those seeds.
        sealed = opened == null;
        if (opened != null) {
            packs.addAll(opened);
        }
        changed();
    }

    /** Unseals the box and rolls its packs; false if already open or the set is unknown. */
    public boolean open() {
        CardSet set = set();
        if (!sealed || set == null) {
            return false;
        }
        // The rolled seeds replace the list, and the sealed flag is cleared only after they are in
        // place.
        packs.clear();
        packs.addAll(set.boxPacks(seed));
        sealed = false;
        changed();
        return true;
    }

    /** Takes the last pack as an item, or returns empty if there is none. */
    public ItemStack takeOne() {
        CardSet set = set();
        if (sealed || packs.isEmpty() || set == null) {
            return ItemStack.EMPTY;
        }
        // Packs come off the end, so the last seed added by open or insert is handed out first.
        long packSeed = packs.remove(packs.size() - 1);
        changed();
        return BoosterPackItem.stack(set, variant, packSeed);
    }

    public ItemStack takeAll() {
        // asItem is read before anything is cleared, so the item reflects the stock; afterwards
        // only setChanged runs, so shown is not refreshed and no client update is sent.
        ItemStack item = asItem();
        packs.clear();
        sealed = false;
        setId = "";
        setChanged();
        return item;
    }

    private void changed() {
        // Keeps shown in step with the list; sendBlockUpdated then leads the server to send
        // getUpdatePacket, with the new count, to watching clients.
        shown = packs.size();
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Fields shared by the saved data and the client update tag.
     */
    private void writeHead(CompoundTag tag) {
        tag.putString(TAG_SET, setId);
        tag.putString(TAG_VARIANT, variant.id());
        tag.putLong(TAG_SEED, seed);
        tag.putBoolean(TAG_SEALED, sealed);
        if (owner != null) {
            tag.putUUID(TAG_OWNER, owner);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        writeHead(tag);
        // Pack seeds are saved only once the box is open; a sealed box is restored from its seed
        // alone.
        if (!sealed) {
            tag.putLongArray(TAG_PACKS, packs);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        setId = tag.getString(TAG_SET);
        variant = Variant.orUnlimited(tag.getString(TAG_VARIANT));
        seed = tag.getLong(TAG_SEED);
        // A missing Sealed key counts as sealed.
        sealed = !tag.contains(TAG_SEALED) || tag.getBoolean(TAG_SEALED);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        packs.clear();
        for (long packSeed : tag.getLongArray(TAG_PACKS)) {
            packs.add(packSeed);
        }
        // Client update tags carry Count but saved data doesn't, so on the server shown is rebuilt
        // from the loaded seeds.
        shown = tag.contains(TAG_COUNT) ? tag.getInt(TAG_COUNT) : packs.size();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeHead(tag);
        tag.putLong(TAG_SEED, 0L); // the box seed is not sent to clients
        // No Packs key is written, so loadAdditional on the client clears its list and count()
        // relies on this Count.
        tag.putInt(TAG_COUNT, packs.size());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
