package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A bus stop on the service street.
 *
 * It looks for the nearest store sign within {@link Config#BUS_STOP_RANGE}
 * and, while that store is trading and it is daytime, rolls for whether a
 * customer turns up beside the stop. Sellers and traders only come to stores
 * with a good enough rating; otherwise a patron or a plain customer comes.
 */
public class CustomerSpawnBlockEntity extends BlockEntity {
    public CustomerSpawnBlockEntity(BlockPos pos, BlockState state) {
        super(com.obnerel.tcgpacks.registry.ModBlockEntities.CUSTOMER_SPAWN.get(), pos, state);
    }

    public static final String TAG_OWNER = "Owner";

    /** The owner whose stores this stop serves. */
    @Nullable
    private UUID owner;

    /** The store the last lookup found. */
    @Nullable
    private BlockPos shop;

    /** Server game time the lookup holds until. */
    private long nextLookup;

    /** Cheap counter for the once-a-second tick. */
    private int ticker;

    public static int range() {
        return Config.BUS_STOP_RANGE.get();
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    /** Tell this stop whose store to look for. */
    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        // A new owner can match different signs, so a zero lookup time makes the next active tick
        // search again.
        nextLookup = 0L;
        setChanged();
    }

    // ---- The timetable ----

    /** Called by the block's ticker; acts on every twentieth call. */
    void serverTick() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Acts on calls 20, 40, 60 and so on, so the work below runs about once a second at 20
        // ticks per second.
        if (++ticker % 20 != 0) {
            return;
        }
        long now = server.getGameTime();
        if (now >= nextLookup) {
            shop = findShop(server);
            nextLookup = now + ShopSignBlockEntity.rescanTicks();
        }
        ShopSignBlockEntity sign = shop == null ? null : ShopSignBlockEntity.at(server, shop);
        if (sign == null || !sign.trading() || !server.isDay()) {
            return;
        }
        StoreTraffic traffic = StoreTraffic.of(server, sign);
        // A store with no traffic never draws a customer, whatever its chance per second.
        if (traffic.perMinute() <= 0 || server.getRandom().nextDouble() >= traffic.chancePerSecond()) {
            return;
        }
        // The store is already full.
        if (Customer.countFor(server, shop) >= traffic.capacity()) {
            return;
        }
        BlockPos spot = spawnSpot(server);
        int stars = sign.rating();
        // Sellers and traders only come to well-rated stores; if none turns up,
        // the next kind gets its roll.
        if (server.getRandom().nextDouble() < com.obnerel.tcgpacks.Config.SELLER_SHARE.get()
                && StoreRating.sellersCome(stars)) {
            if (Seller.spawn(server, spot, shop, stars) != null) {
                return;
            }
        }
        // Traders pass the same rating check as sellers.
        if (server.getRandom().nextDouble() < com.obnerel.tcgpacks.Config.TRADER_SHARE.get()
                && StoreRating.sellersCome(stars)) {
            if (Trader.spawn(server, spot, shop) != null) {
                return;
            }
        }
        if (server.getRandom().nextDouble() < com.obnerel.tcgpacks.Config.PATRON_SHARE.get()
                && Patron.spawn(server, spot, shop, sign) != null) {
            return;
        }
        // The plain customer is the last fallback and always gets a spawn attempt, so every roll
        // that passes the checks above tries to bring someone.
        Shopper.Kind kind = StoreRating.unlock(Shopper.Kind.roll(server.getRandom()), stars);
        Customer.spawn(server, spot, shop, kind, StoreRating.collectorsCome(stars));
    }

    // ---- Who belongs here ----

    /**
     * The nearest store sign within {@link #range} that belongs to {@code owner}
     * or has no owner; any sign if {@code owner} is null.
     */
    @Nullable
    public static BlockPos nearestShop(ServerLevel level, BlockPos origin, @Nullable UUID owner) {
        BlockPos best = null;
        // The search starts at the range squared, so only signs within the range, edge included,
        // can win. Because ties use "<=", the last equal sign scanned wins.
        double bestDistance = range() * (double) range();
        int cx = origin.getX() >> 4;
        int cz = origin.getZ() >> 4;
        // Range 24 gives 24 >> 4 = 1, plus 1 = 2, so a 5 by 5 chunk square is scanned. The extra
        // chunk covers a stop that is not at its chunk's centre.
        int chunkRadius = (range() >> 4) + 1;
        for (int x = cx - chunkRadius; x <= cx + chunkRadius; x++) {
            for (int z = cz - chunkRadius; z <= cz + chunkRadius; z++) {
                // Only loaded chunks are looked at, and none is loaded by this search, so a store
                // in an unloaded chunk is not found.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof ShopSignBlockEntity sign) || be.isRemoved()) {
                        continue;
                    }
                    if (owner != null && sign.owner() != null && !owner.equals(sign.owner())) {
                        continue;
                    }
                    double dist = be.getBlockPos().distSqr(origin);
                    if (dist <= bestDistance) {
                        bestDistance = dist;
                        best = be.getBlockPos();
                    }
                }
            }
        }
        return best;
    }

    /** A spot beside the stop with room to stand and solid ground below, else the block above the stop. */
    private BlockPos spawnSpot(ServerLevel level) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = worldPosition.relative(dir);
            // The first side in horizontal order where both the spot and the block above are free
            // and the ground is solid is used.
            if (level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                    && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()
                    && !level.getBlockState(candidate.below()).getCollisionShape(level, candidate.below()).isEmpty()) {
                return candidate;
            }
        }
        // This fallback spot is not checked for room.
        return worldPosition.above();
    }

    @Nullable
    BlockPos findShop(ServerLevel level) {
        BlockPos found = nearestShop(level, worldPosition, owner);
        // A stop without an owner takes on the owner of the store it finds.
        if (owner == null && found != null && ShopSignBlockEntity.at(level, found) instanceof ShopSignBlockEntity sign
                && sign.owner() != null) {
            owner = sign.owner();
            setChanged();
        }
        return found;
    }

    // ---- Persistence ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID(TAG_OWNER, owner);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        // The lookup time is not saved, so the first active tick after loading always searches for
        // the store again.
        nextLookup = 0L;
    }

    /** What the stop reports about the store it serves. */
    @Nullable
    Component status() {
        if (!(level instanceof ServerLevel level)) {
            return null;
        }
        // This search replaces the cached store without moving the lookup time, so the timetable
        // may use this result until its own rescan.
        shop = findShop(level);
        ShopSignBlockEntity sign = shop == null ? null : ShopSignBlockEntity.at(level, shop);
        if (sign == null) {
            return null;
        }
        // Closed comes before night, so a closed store shows as closed at any time of day.
        String state = !sign.isOpen() ? "closed"
                : !level.isDay() ? "night"
                : "open";
        return Component.translatable("tcgpacks.store.stop." + state,
                shop.getX(), shop.getY(), shop.getZ(),
                Customer.countFor(level, shop),
                StoreTraffic.capacity(sign.scan().floor()));
    }
}
