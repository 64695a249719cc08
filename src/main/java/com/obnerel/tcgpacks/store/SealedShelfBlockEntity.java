package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.item.SeedSecrecy;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.village.VillageShop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The root block entity of a sealed-product shelf. A compartment holds one
 * product in several copies; its label ({@link #kind}) survives being emptied,
 * so a restock lands in the same place. How much a compartment may hold
 * depends on the fixture.
 */
public class SealedShelfBlockEntity extends BlockEntity implements Owned, Labeled {

    /** Two wide, three high. */
    public static final int COMPARTMENTS = 6;

    public static final int COLUMNS = 2;
    public static final int BOARDS = 3;

    /** Displays a compartment may hold. */
    public static final int DISPLAYS = 4;

    /** Sealed products a compartment may hold. */
    public static final int PRODUCTS = 8;

    /** Same, for small packaging. */
    public static final int SMALL_PRODUCTS = 16;

    /** Loose boosters a compartment may hold. */
    public static final int BOOSTERS = 32;

    /** The sealed kinds a compartment fits {@link #SMALL_PRODUCTS} of. */
    public static final Set<String> SMALL_KINDS = Set.of(
            "theme_deck", "blister", "tin", "deck_box", "sleeves", "toploaders");

    /**
     * These keys are in saved worlds; renaming one loses that data on load.
     */
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_COMPARTMENTS = "Compartments";
    private static final String TAG_ITEMS = "Items";
    private static final String TAG_LABEL = "Label";

    /** Goods per compartment. */
    private final List<ItemStack>[] compartments = new List[12];

    /** The owner's UUID, or null when unowned. */
    @Nullable
    private UUID owner;

    /** What each compartment presents when emptied — survives taking goods. */
    private final Product[] labels = new Product[12];

    public SealedShelfBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SEALED_SHELF.get(), pos, state);
        // Every one of the twelve slots gets a list, so no slot is ever null, even past n(); n()
        // must stay at or below twelve.
        for (int i = 0; i < 12; i++) compartments[i] = new ArrayList<>();
    }

    /** The fixture of this shelf's block, or the default shelf. */
    public Fixture fixture() {
        // Falls back to the default shelf when the state is not a SealedShelfBlock.
        return getBlockState().getBlock() instanceof SealedShelfBlock b
                ? b.fixture() : Fixture.get("sealed_shelf");
    }

    /** Compartments on this fixture's grid. */
    public int n() {
        return fixture().compartments();
    }

    /** How many of the product a compartment holds. */
    public int capacity(Product product, int compartment) {
        Fixture f = fixture();
        // Fixed-capacity fixtures use the per-kind numbers; others let ShelfFit decide per
        // compartment.
        return f.fixedCapacity() ? capacity(product) : ShelfFit.places(product, f, compartment);
    }

    /**
     * Stock per compartment: four displays, eight sealed products (sixteen of
     * small kinds), 32 loose boosters.
     */
    public static int capacity(Product product) {
        // Displays are checked before sealed, so a product that is both counts as a display. A tin
        // gives 16, a loose booster 32.
        if (product.isDisplay()) return DISPLAYS;
        if (product.isSealed()) {
            SealedProduct p = product.sealedProduct();
            // A sealed product without sealed data counts as ordinary, eight per compartment.
            return p != null && SMALL_KINDS.contains(p.kind()) ? SMALL_PRODUCTS : PRODUCTS;
        }
        return BOOSTERS;
    }

    public List<ItemStack> items(int compartment) {
        // Read-only view; changes go through insert and takeOne so changed() runs.
        return Collections.unmodifiableList(compartments[compartment]);
    }

    @Override
    public int count(int compartment) {
        return compartments[compartment].size();
    }

    @Override
    public int compartments() {
        return n();
    }

    /** The label a compartment keeps when emptied. */
    @Override
    @Nullable
    public Product label(int compartment) {
        return labels[compartment];
    }

    /**
     * What a compartment presents: the product it holds, else its label.
     * Survives taking goods, so a restock lands in the same place.
     */
    @Nullable
    public Product kind(int compartment) {
        Product p = product(compartment);
        return p != null ? p : labels[compartment];
    }

    /** Clears an empty compartment's label. */
    @Override
    public boolean clearLabel(int compartment) {
        // Fails without syncing when there is no label or goods remain.
        if (labels[compartment] == null || !compartments[compartment].isEmpty()) return false;
        labels[compartment] = null;
        changed();
        return true;
    }

    /** Goods placed on the shelf, across all compartments. */
    @Override
    public int count() {
        int n = 0;
        // Counts all twelve slots, not just the first n().
        for (List<ItemStack> c : compartments) n += c.size();
        return n;
    }

    /** Whether the shelf holds no goods at all. */
    @Override
    public boolean isEmpty() {
        return count() == 0;
    }

    /** What a compartment currently holds, or null when it holds no goods. */
    @Nullable
    public Product product(int compartment) {
        List<ItemStack> c = compartments[compartment];
        // The first stack decides; accepts keeps each compartment to one product.
        return c.isEmpty() ? null : Product.ofGoods(c.get(0));
    }

    @Override
    public int capacity(int compartment) {
        Product kind = kind(compartment);
        // A compartment with neither goods nor label has capacity 0.
        return kind == null ? 0 : capacity(kind, compartment);
    }

    /** The distinct products held, in compartment order. */
    @Override
    public List<Product> products() {
        List<Product> out = new ArrayList<>();
        for (int i = 0; i < n(); i++) {
            Product p = product(i);
            // A list rather than a set keeps compartment order.
            if (p != null && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /** How many of {@code product} the shelf holds, across compartments. */
    @Override
    public int count(Product product) {
        int n = 0;
        for (int i = 0; i < n(); i++) {
            if (product.equals(product(i))) n += compartments[i].size();
        }
        return n;
    }

    /** An item-render stack for the compartment — empty when nothing is there. */
    public ItemStack display(int compartment) {
        List<ItemStack> c = compartments[compartment];
        // Renders the top stack with the compartment's count, so five boosters show as a stack of
        // five.
        return c.isEmpty() ? ItemStack.EMPTY : c.get(c.size() - 1).copyWithCount(c.size());
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /**
     * Village shops follow the village's rules; otherwise the owner, operators,
     * or anyone when unowned.
     */
    @Override
    public boolean mayManage(Player player) {
        if (VillageShop.owns(owner)) return VillageShop.mayTouch(player);
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        changed();
    }

    /**
     * Whether one more of the stack fits the compartment: the product must fit
     * the fixture there, match what the compartment presents, and find room.
     */
    public boolean accepts(int compartment, ItemStack stack) {
        Product p = Product.ofGoods(stack);
        // The compartment bound comes first, so a fixture with fewer compartments refuses the
        // rest.
        if (compartment >= n() || p == null || !p.exists() || !ShelfFit.fits(p, fixture(), compartment)) {
            return false;
        }
        Product here = kind(compartment);
        // An empty unlabelled compartment takes any product that fits; room is measured for the
        // incoming product.
        return (here == null || here.equals(p)) && compartments[compartment].size() < capacity(p, compartment);
    }

    @Override
    public boolean accepts(ItemStack stack) {
        for (int i = 0; i < n(); i++) if (accepts(i, stack)) return true;
        return false;
    }

    @Override
    public int insert(int compartment, ItemStack stack, int max) {
        int moved = 0;
        // Each item is stored as its own one-count copy while the caller's stack shrinks.
        while (!stack.isEmpty() && moved < max && accepts(compartment, stack)) {
            compartments[compartment].add(stack.copyWithCount(1));
            stack.shrink(1);
            moved++;
        }
        if (moved > 0) {
            // Stocking a compartment gives it a label too.
            if (labels[compartment] == null) labels[compartment] = product(compartment);
            changed();
        }
        return moved;
    }

    /** Moves as much of the stack as fits; returns how much moved. The stack may come back empty. */
    @Override
    public int insert(ItemStack stack) {
        Product p = Product.ofGoods(stack);
        if (p == null) return 0;
        int moved = 0;
        // Compartments of the same product first, then empty unlabelled ones.
        for (int i = 0; i < n() && !stack.isEmpty(); i++) {
            // kind() includes emptied compartments still labelled with this product, so restocks
            // return there first.
            if (p.equals(kind(i))) moved += insert(i, stack, Integer.MAX_VALUE);
        }
        for (int i = 0; i < n() && !stack.isEmpty(); i++) {
            // Labelled empty compartments are skipped, keeping them free for their own product.
            if (compartments[i].isEmpty() && labels[i] == null) {
                moved += insert(i, stack, Integer.MAX_VALUE);
            }
        }
        return moved;
    }

    /** Takes one item from the compartment; EMPTY when it holds nothing. */
    public ItemStack takeOne(int compartment) {
        List<ItemStack> c = compartments[compartment];
        if (c.isEmpty()) return ItemStack.EMPTY;
        // Last in, first out, matching what display() shows on top.
        ItemStack stack = c.remove(c.size() - 1);
        changed();
        return stack;
    }

    /** Takes one item of the product, from the best-stocked compartment holding it. */
    @Override
    public ItemStack takeOne(Product product) {
        int best = -1;
        for (int i = 0; i < n(); i++) {
            // Strictly greater, so ties keep the lowest index.
            if (product.equals(product(i)) && (best < 0 || count(i) > count(best))) best = i;
        }
        return best < 0 ? ItemStack.EMPTY : takeOne(best);
    }

    /** Removes all goods and labels, returning the goods for dropping. */
    public List<ItemStack> clearAll() {
        List<ItemStack> all = new ArrayList<>();
        for (List<ItemStack> c : compartments) {
            all.addAll(c);
            c.clear();
        }
        // Labels go too, so a reused shelf starts unlabelled.
        Arrays.fill(labels, null);
        changed();
        return all;
    }

    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Sends the update packet to clients; only the server does this.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The bounding box of the whole fixture. */
    public AABB bounds() {
        Fixture f = fixture();
        BlockPos other = SealedShelfBlock.partPos(
                worldPosition, getBlockState(), f.width() - 1, f.height() - 1 + (f.mode() == Fixture.Mode.TABLE ? 1 : 0));
        return new AABB(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                worldPosition.getX() + 1, worldPosition.getY() + 1, worldPosition.getZ() + 1)
                .minmax(new AABB(other));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
        ListTag all = new ListTag();
        // Only the first n() compartments are written.
        for (int i = 0; i < n(); i++) {
            List<ItemStack> c = compartments[i];
            ListTag list = new ListTag();
            for (ItemStack stack : c) {
                if (!stack.isEmpty()) list.add(stack.save(registries));
            }
            CompoundTag entry = new CompoundTag();
            entry.put(TAG_ITEMS, list);
            // all.size() equals i here, so this is compartment i's label.
            Product label = labels[all.size()];
            if (label != null) entry.put(TAG_LABEL, label.save());
            all.add(entry);
        }
        tag.put(TAG_COMPARTMENTS, all);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        // Cleared first so a reload does not append to existing goods.
        for (List<ItemStack> c : compartments) c.clear();
        ListTag all = tag.getList(TAG_COMPARTMENTS, Tag.TAG_COMPOUND);
        // At most twelve entries are read, matching the array size.
        for (int i = 0; i < all.size() && i < 12; i++) {
            ListTag list = all.getCompound(i).getList(TAG_ITEMS, Tag.TAG_COMPOUND);
            for (int j = 0; j < list.size(); j++) {
                ItemStack stack = ItemStack.parseOptional(registries, list.getCompound(j));
                if (!stack.isEmpty()) compartments[i].add(stack);
            }
        }
        // Labels are read in a second pass after all goods are in place.
        Arrays.fill(labels, null);
        for (int i = 0; i < all.size() && i < 12; i++) {
            CompoundTag entry = all.getCompound(i);
            if (entry.contains(TAG_LABEL, Tag.TAG_COMPOUND)) {
                labels[i] = Product.load(entry.getCompound(TAG_LABEL));
            }
        }
        // Unlabelled compartments take the label of what they hold.
        for (int i = 0; i < n(); i++) if (labels[i] == null) labels[i] = product(i);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        // The client gets the full save passed through SeedSecrecy.strip.
        return SeedSecrecy.strip(tag);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the same stripped data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
