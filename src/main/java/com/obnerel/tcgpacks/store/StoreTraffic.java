package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;

/**
 * A shop's worth to the passing street: how many kinds and how much stock the
 * shelves show, how many customers the floor hosts, and the rate they add up
 * to (customers per minute).
 *
 * Variety and stock are separate signals: an empty shop attracts nobody, and
 * past a point more stock adds nothing. Singles count as a configured
 * fraction of a kind.
 */
public record StoreTraffic(int kinds, int stock, int floor, int capacity, double reputation,
                           double perMinute, int stars) {
    /**
     * The writer and reader must keep the same field order and types.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StoreTraffic> STREAM_CODEC = StreamCodec.of(
            (buf, t) -> {
                buf.writeVarInt(t.kinds());
                buf.writeVarInt(t.stock());
                buf.writeVarInt(t.floor());
                buf.writeVarInt(t.capacity());
                buf.writeDouble(t.reputation());
                buf.writeDouble(t.perMinute());
                buf.writeVarInt(t.stars());
            },
            buf -> new StoreTraffic(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readVarInt()));

    /** The floor on the stock factor for a barely stocked shop. */
    public static double lowStockFactor() {
        return Config.LOW_STOCK_FACTOR.get();
    }

    /** The shop's current reading, gathered over its loaded shelves. */
    public static StoreTraffic of(ServerLevel level, ShopSignBlockEntity sign) {
        ShopScan scan = sign.scan();
        Set<Product> kinds = new HashSet<>();
        int stock = 0;
        int bulk = 0;
        for (BlockPos pos : scan.shelves()) {
            // Unloaded or non-stock positions are skipped, so a reading taken with shelf chunks
            // unloaded counts less.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof Stock shelf)) {
                continue;
            }
            // A bulk display adds one kind only when it holds something.
            if (shelf.bulk()) {
                // A bulk display counts as one kind, with everything it holds as its stock.
                if (!shelf.isEmpty()) {
                    bulk++;
                    stock += shelf.count();
                }
            } else {
                for (Product product : shelf.products()) {
                    int count = shelf.count(product);
                    // Products with no market value add neither a kind nor stock.
                    if (count > 0 && product.market(level) > 0) {
                        kinds.add(product);
                        stock += count;
                    }
                }
            }
        }

        double reputation = sign.reputation().value();
        int stars = sign.rating();
        // The reported kinds are a raw count, while the rate uses the weighted count with singles
        // counted fractionally.
        return new StoreTraffic(kinds.size() + bulk, stock, scan.floor(), capacity(scan.floor()),
                reputation, perMinute(weighted(kinds) + bulk, stock, reputation, stars), stars);
    }

    /** The number of kinds, singles counted at the configured fraction of a kind. */
    static double weighted(Set<Product> kinds) {
        double w = 0;
        for (Product product : kinds) {
            w += product.isSingle() ? Config.CARD_KIND_WEIGHT.get() : 1.0;
        }
        return w;
    }

    /**
     * The shop's customers per minute: variety saturates as a power law, stock
     * grows as a floored linear ramp up to the full-stock mark, and reputation
     * scales either.
     */
    public static double perMinute(double kinds, int stock, double reputation) {
        // No variety or no stock means no customers, whatever the reputation.
        if (kinds <= 0 || stock <= 0) {
            return 0;
        }
        double variety = Math.pow(kinds, Config.VARIETY_EXPONENT.get());
        double full = Config.FULL_STOCK.get();
        // With FULL_STOCK 200, a stock of 50 gives fill 0.25. With a low-stock factor of 0.4,
        // stocked = 0.4 + 0.6 × 0.25 = 0.55.
        double fill = Math.min(1.0, stock / full);
        double stocked = lowStockFactor() + (1.0 - lowStockFactor()) * fill;
        return Config.CUSTOMERS_PER_MINUTE.get() * variety * stocked * reputation;
    }

    /** The full reading, with the rating's traffic factor. */
    public static double perMinute(double kinds, int stock, double reputation, int stars) {
        return perMinute(kinds, stock, reputation) * StoreRating.trafficFactor(stars);
    }

    /** How many customers the shop hosts at once, from its floor area. */
    public static int capacity(int floor) {
        int min = Config.CAPACITY_MIN.get();
        // If the configured max is below min, min wins.
        int max = Math.max(min, Config.CAPACITY_MAX.get());
        // Integer division: floor 50 at 10 per customer hosts 5, then clamped into min..max.
        return Math.max(min, Math.min(max, floor / Config.FLOOR_PER_CUSTOMER.get()));
    }

    /** Per-second spawn chance, capped at 0.95. */
    public double chancePerSecond() {
        // 30 per minute gives 0.5 per second; the cap keeps a spawn from ever being certain.
        return Math.min(0.95, perMinute / 60.0);
    }
}
