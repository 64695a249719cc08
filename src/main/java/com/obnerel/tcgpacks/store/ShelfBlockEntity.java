package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/// What a shelf holds: a pile per compartment, each of one product.
///
/// Each bay holds its own product, up to [#PER_COMPARTMENT] pieces,
/// and keeps a label for that product even when emptied.  A price
/// read from older saves is remembered with its product until
/// cleared.
public class ShelfBlockEntity extends BlockEntity implements Owned, Labeled {

    /// Bays per shelf.
    public static final int COMPARTMENTS = 4;
    /// Pieces one bay can hold.
    public static final int PER_COMPARTMENT = 32;
    /// What the whole shelf holds.
    public static final int CAPACITY = COMPARTMENTS * PER_COMPARTMENT;

    private static final String TAG_OWNER = "Owner";
    private static final String TAG_COMPARTMENTS = "Compartments";
    private static final String TAG_ITEMS = "Items";
    private static final String TAG_LABEL = "Label";
    private static final String TAG_PRICE = "Price";
    private static final String TAG_OLD_PRICE = "OldPrice";
    private static final String TAG_SET = "Set";
    private static final String TAG_VARIANT = "Variant";

    /**
     * One list per bay, indexed by compartment; each entry is one piece, so a list's size is the
     * bay's count.
     */
    private final List<ItemStack>[] compartments = new List[COMPARTMENTS];
    @Nullable
    private UUID owner;
    /// A remembered price and the product it was for; kept until
    /// cleared.
    @Nullable
    private Product oldProduct;
    private long oldPrice;
    /// What each bay is for, whether loaded or not, so an empty bay
    /// keeps its product.
    private final Product[] labels = new Product[COMPARTMENTS];

    public ShelfBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHELF.get(), pos, state);
        for (int i = 0; i < COMPARTMENTS; i++) compartments[i] = new ArrayList<>();
    }

    /// One bay's pile, oldest first.
    public List<ItemStack> items(int compartment) {
        return Collections.unmodifiableList(compartments[compartment]);
    }

    /// How many are in one bay.
    public int count(int compartment) {
        return compartments[compartment].size();
    }

    /// How many one bay can hold; none until it is for a product.
    public int capacity(int compartment) {
        // A bay with neither contents nor a label takes nothing until a product is chosen for it.
        return kind(compartment) == null ? 0 : PER_COMPARTMENT;
    }

    public int compartments() {
        return COMPARTMENTS;
    }

    /// The product a bay is labelled for, or null.
    public @Nullable Product label(int compartment) {
        return labels[compartment];
    }

    /// The product a bay is for, whether or not anything is in it:
    /// its contents, failing that its label.
    public @Nullable Product kind(int compartment) {
        Product p = product(compartment);
        return p != null ? p : labels[compartment];
    }

    /// Remove one bay's label, so it can take a new product.  Only
    /// possible while the bay is empty.
    public boolean clearLabel(int compartment) {
        // Only an empty bay loses its label, so contents and label never disagree through this
        // call.
        if (labels[compartment] != null && compartments[compartment].isEmpty()) {
            labels[compartment] = null;
            changed();
            return true;
        }
        return false;
    }

    /// Total held across every bay.
    public int count() {
        int n = 0;
        for (List<ItemStack> c : compartments) n += c.size();
        return n;
    }

    public boolean isEmpty() {
        return count() == 0;
    }

    /// The product stored in one bay, or null if the bay is empty.
    public @Nullable Product product(int compartment) {
        List<ItemStack> c = compartments[compartment];
        // The bottom piece stands for the bay; accepts only lets in pieces of the bay's kind.
        return c.isEmpty() ? null : Product.of(c.get(0));
    }

    /// The distinct products on the shelf, in bay order.
    public List<Product> products() {
        List<Product> out = new ArrayList<>();
        for (int i = 0; i < COMPARTMENTS; i++) {
            Product p = product(i);
            if (p != null && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /// How many of one product the shelf holds, across bays.
    public int count(Product product) {
        int n = 0;
        for (int i = 0; i < COMPARTMENTS; i++) {
            if (product.equals(product(i))) n += compartments[i].size();
        }
        return n;
    }

    /// What a compartment shows: its top piece, with the count on
    /// the stack.
    public ItemStack display(int compartment) {
        List<ItemStack> c = compartments[compartment];
        // The last piece added is shown, with the count set to the bay's size; for example, 7
        // pieces show as a stack of 7.
        return c.isEmpty() ? ItemStack.EMPTY : c.get(c.size() - 1).copyWithCount(c.size());
    }

    public @Nullable UUID owner() { return owner; }

    public boolean mayManage(net.minecraft.world.entity.player.Player player) {
        if (com.obnerel.tcgpacks.village.VillageShop.owns(owner))
            return com.obnerel.tcgpacks.village.VillageShop.mayTouch(player);
        // Outside village shops, an unowned shelf is open to all; otherwise the owner, or a player
        // with permission level 2 or above, may manage it.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /// The remembered price and its product.
    public @Nullable Product oldProduct() { return oldProduct; }
    public long oldPrice() { return oldPrice; }

    /// Forget the remembered price.
    public void clearOldPrice() {
        if (oldProduct != null) {
            oldProduct = null;
            oldPrice = 0;
            // Marks the shelf for saving only; unlike changed(), no block update is sent to
            // clients.
            setChanged();
        }
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        changed();
    }

    /// Whether one compartment would take this stack: a product that
    /// fits a shelf, matching the bay's kind, with room left.
    public boolean accepts(int compartment, ItemStack stack) {
        Product p = Product.of(stack);
        if (p == null || compartments[compartment].size() >= PER_COMPARTMENT
                || !ShelfFit.fitsShelf(p)) return false;
        Product here = kind(compartment);
        return here == null || here.equals(p);
    }

    /// Whether any bay would take this stack.
    public boolean accepts(ItemStack stack) {
        for (int i = 0; i < COMPARTMENTS; i++) {
            if (accepts(i, stack)) return true;
        }
        return false;
    }

    /// Stock as much as a compartment takes, at most max pieces.
    /// Returns the count moved.
    public int insert(int compartment, ItemStack stack, int max) {
        int moved = 0;
        // Moves one piece at a time and checks again each round, so filling stops at the bay
        // limit; the caller's stack is shrunk by what moved.
        while (!stack.isEmpty() && moved < max && accepts(compartment, stack)) {
            compartments[compartment].add(stack.copyWithCount(1));
            stack.shrink(1);
            moved++;
        }
        if (moved > 0) {
            // The bay takes its label from the first piece in.
            if (labels[compartment] == null) labels[compartment] = product(compartment);
            changed();
        }
        return moved;
    }

    /// Fill bays already for this product first, then empty
    /// unlabelled bays.  Returns the count moved.
    public int insert(ItemStack stack) {
        Product p = Product.of(stack);
        if (p == null) return 0;
        int moved = 0;
        // First pass: bays whose contents or label match.
        for (int i = 0; i < COMPARTMENTS && !stack.isEmpty(); i++) {
            if (p.equals(kind(i))) moved += insert(i, stack, Integer.MAX_VALUE);
        }
        // Second pass: only bays both empty and unlabelled, so a bay kept for another product
        // stays free of this one.
        for (int i = 0; i < COMPARTMENTS && !stack.isEmpty(); i++) {
            if (compartments[i].isEmpty() && labels[i] == null)
                moved += insert(i, stack, Integer.MAX_VALUE);
        }
        return moved;
    }

    /// Take one off one compartment's pile.
    public ItemStack takeOne(int compartment) {
        List<ItemStack> c = compartments[compartment];
        if (c.isEmpty()) return ItemStack.EMPTY;
        // Takes the top piece, the one display shows.
        ItemStack stack = c.remove(c.size() - 1);
        changed();
        return stack;
    }

    /// Take one off the bay holding most of this product.
    public ItemStack takeOne(Product product) {
        int best = -1;
        for (int i = 0; i < COMPARTMENTS; i++) {
            // Strict comparison, so on a tie the lower bay is used.
            if (product.equals(product(i)) && (best < 0 || count(i) > count(best))) best = i;
        }
        return best < 0 ? ItemStack.EMPTY : takeOne(best);
    }

    /// Every piece in the shelf, leaving it empty and unlabelled.
    public List<ItemStack> clearAll() {
        List<ItemStack> all = new ArrayList<>();
        for (List<ItemStack> c : compartments) {
            all.addAll(c);
            c.clear();
        }
        // Labels go too, unlike taking pieces one by one.
        Arrays.fill(labels, null);
        changed();
        return all;
    }

    private void changed() {
        setChanged();
        // Clients are told only from the server side.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID(TAG_OWNER, owner);

        // One entry per bay holding its items and, if any, its label;
        // the label is kept even when the bay is empty.
        ListTag all = new ListTag();
        for (List<ItemStack> c : compartments) {
            ListTag list = new ListTag();
            for (ItemStack stack : c) {
                if (!stack.isEmpty()) list.add(stack.save(registries));
            }
            CompoundTag entry = new CompoundTag();
            entry.put(TAG_ITEMS, list);
            // One entry is added per bay in order, so the list's size so far is this bay's index.
            Product label = labels[all.size()];
            if (label != null) entry.put(TAG_LABEL, label.save());
            all.add(entry);
        }
        tag.put(TAG_COMPARTMENTS, all);
        if (oldProduct != null) {
            CompoundTag old = new CompoundTag();
            old.putString(TAG_SET, oldProduct.setId());
            old.putString(TAG_VARIANT, oldProduct.variant().id());
            old.putLong(TAG_PRICE, oldPrice);
            tag.put(TAG_OLD_PRICE, old);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        // Everything is reset first so loading over a live shelf leaves nothing from before.
        for (List<ItemStack> c : compartments) c.clear();
        oldProduct = null;
        oldPrice = 0;
        Arrays.fill(labels, null);

        if (tag.contains(TAG_COMPARTMENTS, Tag.TAG_LIST)) {
            ListTag all = tag.getList(TAG_COMPARTMENTS, Tag.TAG_COMPOUND);
            // Saved entries past the fourth are ignored.
            for (int i = 0; i < all.size() && i < COMPARTMENTS; i++) {
                // All items are read before any label, since reading one bay may spill pieces into
                // a later bay.
                read(all.getCompound(i).getList(TAG_ITEMS, Tag.TAG_COMPOUND), compartments[i], registries);
            }
            for (int i = 0; i < all.size() && i < COMPARTMENTS; i++) {
                CompoundTag entry = all.getCompound(i);
                if (entry.contains(TAG_LABEL, Tag.TAG_COMPOUND)) {
                    labels[i] = Product.load(entry.getCompound(TAG_LABEL));
                }
            }
            if (tag.contains(TAG_OLD_PRICE, Tag.TAG_COMPOUND)) {
                CompoundTag old = tag.getCompound(TAG_OLD_PRICE);
                oldProduct = new Product(old.getString(TAG_SET),
                        Variant.orUnlimited(old.getString(TAG_VARIANT)));
                oldPrice = old.getLong(TAG_PRICE);
            }
        } else {
            // Older saves kept a single item list and a price.
            read(tag.getList(TAG_ITEMS, Tag.TAG_COMPOUND), compartments[0], registries);
            // A missing price reads as 0 and is then not remembered.
            long price = tag.getLong(TAG_PRICE);
            Product p = product(0);
            if (price > 0 && p != null) {
                oldProduct = p;
                oldPrice = price;
            }
        }
        // Bays without a saved label take the product they hold.
        for (int i = 0; i < COMPARTMENTS; i++) {
            // Bays with neither a saved label nor contents stay unlabelled.
            if (labels[i] == null) labels[i] = product(i);
        }
    }

    private void read(ListTag list, List<ItemStack> into, HolderLookup.Provider registries) {
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!stack.isEmpty()) {
                // Bays are capped at the limit during load; a piece that finds no bay with room is
                // not kept.
                if (into.size() < PER_COMPARTMENT) into.add(stack);
                else {
                    // Overflow goes to the first bay that is empty or
                    // holds the same product with room left.
                    for (List<ItemStack> other : compartments) {
                        if (other.isEmpty() || (other.size() < PER_COMPARTMENT
                                && Product.of(other.get(0)) != null && Product.of(other.get(0)).equals(Product.of(stack)))) {
                            other.add(stack);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        // Clients get the same content as a save, passed through SeedSecrecy.strip.
        return com.obnerel.tcgpacks.item.SeedSecrecy.strip(tag);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
