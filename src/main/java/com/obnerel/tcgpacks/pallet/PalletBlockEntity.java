package com.obnerel.tcgpacks.pallet;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SeedSecrecy;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.store.Owned;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.ShelfFit;
import com.obnerel.tcgpacks.store.Stock;

import java.util.ArrayList;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A wooden Pallet holding goods as free boxes laid out by {@link StackLayout}. Every placed good
 * keeps the box it was given when placed. The hitbox grows upward in parts, one per block, as
 * goods stack higher; {@link PalletBlock#fitTops} adjusts those parts after changes.
 *
 * <p>Block entity via {@link ModBlockEntities#PALLET}, with an {@link #owner} claim per {@link Owned}.
 */
public class PalletBlockEntity extends BlockEntity implements Owned, Stock {

    /** One good on the Pallet: its stack, its placed box, and whether it lies flat. */
    public record Entry(ItemStack stack, StackLayout.Piece piece, boolean lying) {}

    private final List<Entry> entries = new ArrayList<>();
    @Nullable private UUID owner;
    /** Hull shapes cached per part, rebuilt lazily after every change. */
    private @Nullable VoxelShape[] shapes;

    public PalletBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PALLET.get(), pos, state);
    }

    // --- Proportions ----------------------------------------------------------

    /** Rotation snap in degrees. */
    public static final float STEP = 15f;
    /** Maximum rotation wobble in degrees. */
    public static final float WOBBLE = 3f;

    public static float maxTop() {
        return Config.PALLET_MAX_HEIGHT.get().floatValue();
    }

    public static int maxPieces() {
        return Config.PALLET_MAX_PIECES.get();
    }

    /**
     * Size of a good in blocks, or {@code null} for empty stacks, cards and goods without a known size.
     */
    @Nullable
    public static float[] size(ItemStack stack) {
        var product = stack.isEmpty() ? null : Product.ofGoods(stack);
        var dim = product == null || product.isCard() ? null : ShelfFit.sizeCm(product);
        if (dim == null) return null;
        // The factor is 3/76, so 76 cm span three blocks; a 19 cm side becomes 0.75 blocks.
        float k = 0.039473683f;   // cm → blocks
        return new float[] {dim[0] * k, dim[1] * k, dim[2] * k};
    }

    /**
     * Booster packs are always placed lying.
     */
    public static boolean mustLie(ItemStack stack) {
        return stack.getItem() instanceof BoosterPackItem;
    }

    /**
     * The placed box a stack would occupy at the given spot, or {@code null} if no size is known.
     * Standing goods swap depth and height compared to lying ones.
     */
    @Nullable
    public static StackLayout.Piece shape(ItemStack stack, float x, float z, float rot, boolean lying) {
        var size = size(stack);
        if (size == null) return null;
        return lying
                ? new StackLayout.Piece(x, 0f, z, rot, size[0], size[1], size[2])
                : new StackLayout.Piece(x, 0f, z, rot, size[0], size[2], size[1]);
    }

    // --- Laying out goods -----------------------------------------------------

    public List<Entry> entries() {
        // This is the live list. Changes made through it skip changed(), so cached shapes and
        // clients are not updated.
        return entries;
    }

    public List<StackLayout.Piece> pieces() {
        // Piece i belongs to entry i; StackLayout.free relies on that index match.
        var list = new ArrayList<StackLayout.Piece>(entries.size());
        entries.forEach(e -> list.add(e.piece()));
        return list;
    }

    /** Whether an item can be removed without everything covering it having to fall off first. */
    public boolean free(int entry) {
        return StackLayout.free(pieces(), entry);
    }

    /** How many hitbox parts the current stack reaches above the Pallet's own block. */
    public int partsAbove() {
        return partsAbove(StackLayout.top(pieces()));
    }

    /**
     * How many hitbox parts reach up to {@code top}: one per block above the first, with a
     * tiny tolerance so a top lying exactly on a block boundary doesn't claim the next part.
     */
    static int partsAbove(float top) {
        // A top of 1.2 gives ceil(1.2) - 1 = 1 part above. A top of exactly 2.0 stays at 1 because
        // of the tolerance. Anything up to one block, or an empty Pallet with top 0, gives 0.
        return Math.max(0, (int) Math.ceil(top - StackLayout.EPS) - 1);
    }

    // --- Owner ----------------------------------------------------------------

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        changed();
    }

    @Override
    public boolean mayManage(Player player) {
        // Unclaimed Pallets can be managed by anyone. Otherwise only the owner or players with
        // permission level 2.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    // --- Stacking -------------------------------------------------------------

    /**
     * Test drop of the good at the given spot: {@code null} if no size is known for it.
     */
    public StackLayout.Placed tryPlace(ItemStack stack, float x, float z, float rot, boolean lying) {
        // mustLie overrides the flag here and in put(), so the tested and the committed box agree.
        var piece = shape(stack, x, z, rot, lying || mustLie(stack));
        if (piece == null) return null;
        return StackLayout.drop(pieces(), piece, maxTop(), maxPieces());
    }

    /** Takes the good out of the stack and commits the placed box. */
    public void put(ItemStack hand, StackLayout.Placed placed, boolean lying) {
        boolean down = lying || mustLie(hand);
        // Takes exactly one item from the hand stack. The placed box is committed as given, so
        // callers pass a result from tryPlace.
        entries.add(new Entry(hand.split(1), placed.piece(), down));
        changed();
    }

    /**
     * Takes the good out of the Pallet, but only if it is free; otherwise returns an empty stack.
     */
    public ItemStack take(int entry) {
        // Removing an entry shifts every later index down by one.
        if (entry < 0 || entry >= entries.size() || !free(entry)) return ItemStack.EMPTY;
        var stack = entries.remove(entry).stack();
        changed();
        return stack;
    }

    /** Empties the Pallet and returns all stacks in entry order. */
    public List<ItemStack> clear() {
        List<ItemStack> stacks = new ArrayList<>();
        entries.forEach(e -> stacks.add(e.stack()));
        entries.clear();
        changed();
        return stacks;
    }

    /**
     * Yaw turned into a placed rotation: snapped to steps of {@link #STEP} degrees plus a random
     * wobble of up to {@link #WOBBLE} degrees either way.
     */
    public static float turnFor(float yaw, net.minecraft.util.RandomSource random) {
        // Yaw 50 gives round(-3.33) = -3, so -45°, before the wobble is added.
        float rot = Math.round(-yaw / STEP) * STEP;
        return rot + (random.nextFloat() * 2f - 1f) * WOBBLE;   // ±3°
    }

    // --- Stock ----------------------------------------------------------------

    @Override
    public List<Product> products() {
        List<Product> out = new ArrayList<>();
        for (var e : entries) {
            var product = Product.ofGoods(e.stack());
            // Distinct products in first-seen order. Goods without a product are skipped.
            if (product != null && !out.contains(product)) out.add(product);
        }
        return out;
    }

    @Override
    public int count(Product product) {
        int n = 0;
        for (var e : entries) if (product.equals(Product.ofGoods(e.stack()))) n++;
        return n;
    }

    @Override
    public int count() {
        return entries.size();
    }

    @Override
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    @Override
    public ItemStack takeOne(Product product) {
        var pieces = pieces();
        int best = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (!product.equals(Product.ofGoods(entries.get(i).stack())) || !StackLayout.free(pieces, i)) continue;
            // Picks the highest free matching entry. On equal heights the earlier entry wins
            // because the comparison is strict.
            if (best < 0 || pieces.get(i).y() > pieces.get(best).y()) best = i;   // highest up
        }
        if (best < 0) return ItemStack.EMPTY;
        // Cannot come back empty: best is in range and was checked free against the same layout.
        var stack = take(best);
        // re-fit the hitbox parts above after the removal
        if (level != null && !level.isClientSide) PalletBlock.fitTops(level, worldPosition, this);
        return stack;
    }

    @Override
    public boolean accepts(ItemStack stack) {
        if (size(stack) == null) return false;
        float[] d = size(stack);
        boolean lying = mustLie(stack);
        // Test drop anywhere: it must fit, and there must be room above for the resulting parts
        var p = StackLayout.anywhere(pieces(), d[0], lying ? d[1] : d[2], lying ? d[2] : d[1], maxTop(), maxPieces());
        return p.fit() == StackLayout.Fit.OK
                && level != null
                && PalletBlock.roomAbove(level, worldPosition, Math.max(partsAbove(StackLayout.top(pieces())), partsAbove(p.piece().top())));
    }

    @Override
    public int insert(ItemStack stack) {
        int moved = 0;
        // Each pass takes one item with split(1). The loop ends when the stack is empty or no spot
        // fits.
        while (!stack.isEmpty() && accepts(stack)) {
            float[] d = size(stack);
            boolean lying = mustLie(stack);
            // Same inputs as the anywhere call inside accepts(), so this finds the spot that was
            // just approved.
            var p = StackLayout.anywhere(pieces(), d[0], lying ? d[1] : d[2], lying ? d[2] : d[1], maxTop(), maxPieces());
            entries.add(new Entry(stack.split(1), p.piece(), lying));
            moved++;
        }
        // Clients are notified and hitbox parts re-fitted once per batch, not per item.
        if (moved > 0) {
            changed();
            if (level != null && !level.isClientSide) PalletBlock.fitTops(level, worldPosition, this);
        }
        return moved;
    }

    // --- Shape ----------------------------------------------------------------

    /** Hull of the hitbox part {@code part}: the planks (part 0) plus everything crossing this block band. */
    public VoxelShape shape(int part) {
        if (shapes == null) {
            int parts = partsAbove() + 1;
            // Always at least one part, holding the planks.
            VoxelShape[] built = new VoxelShape[Math.max(parts, 1)];
            for (int k = 0; k < built.length; k++) built[k] = k == 0 ? PalletBlock.BOARDS : Shapes.empty();
            for (var e : entries) {
                var p = e.piece();
                float[] half = p.halfBox();     // the box itself, edge to edge → collision as broad as it looks
                for (int k = 0; k < built.length; k++) {
                    // The piece's height clipped to band k, relative to that band's bottom. A
                    // piece from 0.8 to 1.3 gives 0.8–1.0 in part 0 and 0–0.3 in part 1.
                    double y0 = (Math.max(p.y(), k) - k), y1 = (Math.min(p.top(), k + 1) - k);
                    // Slivers thinner than 0.001 are left out.
                    if (y1 - y0 > 0.001) {
                        built[k] = Shapes.or(built[k], Shapes.box(clamp(p.x() - half[0]), y0, clamp(p.z() - half[1]), clamp(p.x() + half[0]), y1, clamp(p.z() + half[1])));
                    }
                }
            }
            for (int k = 0; k < built.length; k++) built[k] = built[k].optimize();
            shapes = built;
        }
        // Parts beyond the current stack height are empty.
        return part < shapes.length ? shapes[part] : Shapes.empty();
    }

    /** Horizontal clamp to the block cell: outlines aren't allowed to hang over the neighbors. */
    private static double clamp(double v) {
        return Math.max(0d, Math.min(1d, v));
    }

    private void changed() {
        shapes = null;
        setChanged();
        // Only the server sends block updates; client-side changes stay local.
        if (level != null && !level.isClientSide) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    // --- Persistence ----------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID(OWNER, owner);
        var list = new ListTag();
        for (var e : entries) {
            var t = new CompoundTag();
            t.put("Item", e.stack().save(registries));
            var p = e.piece();
            t.putFloat("X", p.x());    t.putFloat("Y", p.y());     t.putFloat("Z", p.z());
            t.putFloat("Rot", p.rot());
            t.putFloat("W", p.footW()); t.putFloat("D", p.footD()); t.putFloat("H", p.height());
            // Written only when true; a missing key reads back as false, so the flag survives the
            // round trip.
            if (e.lying()) t.putBoolean("Lying", true);
            list.add(t);
        }
        tag.put(PIECES, list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
        // Cleared first so an update from the server replaces the layout instead of appending to
        // it.
        entries.clear();
        var list = tag.getList(PIECES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            var t = list.getCompound(i);
            var stack = ItemStack.parseOptional(registries, t.getCompound("Item"));
            // Entries whose item cannot be read are dropped along with their box.
            if (stack.isEmpty()) continue;
            entries.add(new Entry(stack, new StackLayout.Piece(
                    t.getFloat("X"), t.getFloat("Y"), t.getFloat("Z"), t.getFloat("Rot"),
                    t.getFloat("W"), t.getFloat("D"), t.getFloat("H")), t.getBoolean("Lying")));
        }
        // The loaded layout may differ from the cached hull, so it is rebuilt on next use.
        shapes = null;
    }

    // Networking: the saved layout goes to the client, passed through SeedSecrecy.strip.

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        saveAdditional(tag, registries);
        // Clients receive the saved layout only after SeedSecrecy.strip.
        return SeedSecrecy.strip(tag);
    }

    @Override
    public Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        // This packet carries the tag from getUpdateTag, so it is stripped as well.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private static final String PIECES = "Pieces";
    private static final String OWNER = "Owner";
}
