package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModComponents;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds one card mid-scan. The result is rolled at finish from a seed built from the world seed, the
 * position, a stored salt, {@code scans} (the number of finished scans) and the card.
 */
public class AnalyzerBlockEntity extends BlockEntity {
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_CARD = "Card";
    private static final String TAG_UNTIL = "Until";
    private static final String TAG_SCANS = "Scans";
    private static final String TAG_SALT = "Salt";

    @Nullable
    private UUID owner;
    private ItemStack card = ItemStack.EMPTY;
    private long until;
    private long scans;
    private long salt;

    public AnalyzerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CARD_ANALYZER.get(), pos, state);
    }

    /** Per-scan seed from world seed, position, scan number, salt and card; a null card adds nothing. */
    public static long seed(ServerLevel level, BlockPos pos, long salt, long n, @Nullable CardRef card) {
        // Position and scan number are mixed together, so each finished scan on the same block
        // gets a different seed.
        long base = level.getSeed() ^ HashCommon.murmurHash3(pos.asLong() ^ HashCommon.murmurHash3(n + 1));
        // The card enters by the hash of its ref's string, so the same ref always contributes the
        // same value.
        long cardHash = card == null ? 0L : HashCommon.murmurHash3(card.toString().hashCode() * -7046029254386353131L + 1);
        return HashCommon.murmurHash3(base ^ HashCommon.murmurHash3(salt ^ cardHash));
    }

    /** Returns {@code decided} if nonzero, else draws random values until one is nonzero. */
    static long salt(long decided, RandomSource random) {
        // Zero means "not drawn yet", so a random draw of 0 is rejected and drawn again.
        long s = decided;
        while (s == 0) s = random.nextLong();
        return s;
    }

    /** The stored salt; 0 until the first scan draws one. */
    public long salt() {
        return salt;
    }

    /** A card's condition: the one it already carries, else a roll from the seed that is written onto the
     *  card. Null if the stack is not a resolvable card. Antique sets use their own roll. */
    @Nullable
    public static Condition scan(ItemStack card, long seed) {
        return scan(card, seed, true);
    }

    /**
     * As {@link #scan(ItemStack, long)}, passing {@code fresh} on to the roll for non-antique cards.
     */
    @Nullable
    public static Condition scan(ItemStack card, long seed, boolean fresh) {
        // An existing condition is returned as is and never re-rolled.
        Condition have = CardValue.condition(card);
        if (have != null) return have;
        CardRef ref = CardItem.refOf(card);
        CardData data = ref == null ? null : ref.resolve();
        if (data == null) return null;
        Condition c = data.set().antique()
                ? ConditionRoll.rollAntique(seed)
                : ConditionRoll.roll(seed, CardValue.holo(data, ref.variantOrUnlimited()), fresh);
        // This writes onto the stack passed in, not onto a copy.
        card.set(ModComponents.CONDITION.get(), c);
        return c;
    }

    public ItemStack card() {
        return card;
    }

    public boolean busy() {
        return !card.isEmpty();
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /** Whether the held card already has a condition. */
    public boolean done() {
        return busy() && CardValue.condition(card) != null;
    }

    public long until() {
        return until;
    }

    public long scans() {
        return scans;
    }

    public boolean mayTake(Player player) {
        // Owner null (e.g. after a load without an owner tag) lets anyone take. Permission level 2
        // (op) always may.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /** Begin a scan with one (already paid or creative) card. */
    public void start(ItemStack one, @Nullable UUID owner, long until) {
        card = one;
        this.owner = owner;
        this.until = until;
        setChanged();
    }

    /** Complete when due. Returns whether a card is now waiting to be taken. */
    public boolean finishIfDue(long gameTime) {
        if (!busy()) return false;
        // A card that already has a condition is ready at any time. This covers cards finished
        // early by onRemove.
        if (done()) return true;
        if (gameTime < until) return false;
        // Only a server level can roll, so the client never completes a scan.
        if (!(level instanceof ServerLevel server)) return false;
        finishNow(server);
        return true;
    }

    public void finishNow(ServerLevel server) {
        if (!busy() || done()) return;
        // The salt is drawn once, on the first scan, and persisted from then on.
        if (salt == 0L) salt = salt(0L, server.getRandom());
        scan(card, seed(server, worldPosition, salt, scans, CardItem.refOf(card)));
        // Counted only after a roll, so the next card on this block gets a new seed.
        scans += 1;
        setChanged();
    }

    /** Removes and returns the held card, clearing the owner and the timer. */
    public ItemStack take() {
        ItemStack out = card;
        card = ItemStack.EMPTY;
        owner = null;
        // Salt and scans are kept, so later seeds on this block keep changing.
        until = 0;
        setChanged();
        return out;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A null owner writes no tag; on load its absence becomes null again.
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
        if (!card.isEmpty()) {
            tag.put(TAG_CARD, card.save(registries));
        }
        tag.putLong(TAG_UNTIL, until);
        tag.putLong(TAG_SCANS, scans);
        // A zero salt is not written; on load, getLong gives 0 for the missing tag, which again
        // means "not drawn".
        if (salt != 0) tag.putLong(TAG_SALT, salt);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        card = tag.contains(TAG_CARD)
                ? ItemStack.parseOptional(registries, tag.getCompound(TAG_CARD))
                : ItemStack.EMPTY;
        until = tag.getLong(TAG_UNTIL);
        scans = tag.getLong(TAG_SCANS);
        salt = tag.getLong(TAG_SALT);
    }

}
