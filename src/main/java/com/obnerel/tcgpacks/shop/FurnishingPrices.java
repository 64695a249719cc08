package com.obnerel.tcgpacks.shop;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.store.Fixture;

import java.util.Map;

/**
 * What the distributor asks for a furnishing: a fixed base price per block,
 * the fixture's own price from fixtures.json, or the deco piece's material
 * price, times the configured furnishing factor. The bulk box is free.
 */
public final class FurnishingPrices {
    /** Base prices of the fixed store and storage blocks, in dollars. */
    private static final Map<String, Long> BASE = Map.ofEntries(
            Map.entry("tcg_shop", 2500L),
            Map.entry("sports_distributor", 2500L),
            Map.entry("duel_distributor", 2500L),
            Map.entry("arcane_distributor", 2500L),
            Map.entry("shop_sign", 150L),
            Map.entry("register", 400L),
            Map.entry("customer_spawn", 600L),
            Map.entry("store_manager", 300L),
            Map.entry("store_rating_terminal", 250L),
            Map.entry("auction_house", 1500L),
            Map.entry("showcase", 350L),
            Map.entry("pallet", 60L),
            Map.entry("glass_cabinet", 450L),
            Map.entry("slab_wall", 120L),
            Map.entry("card_analyzer", 800L),
            Map.entry("grading_station", 1200L),
            Map.entry("card_box", 40L),
            Map.entry("bulk_box", 0L),
            Map.entry("bulk_sale_box", 80L),
            Map.entry("storage_cabinet", 200L),
            Map.entry("booster_buyer", 1500L),
            Map.entry("pack_opener", 1000L));

    /** Base prices of deco pieces by material, in dollars. */
    private static final Map<String, Long> MATERIAL = Map.of(
            "holz", 40L, "stein", 60L, "metall", 80L, "ton", 30L, "stoff", 25L,
            "pappe", 10L, "papier", 5L, "pflanze", 20L, "glas", 50L);

    private FurnishingPrices() {}

    /** The price in cents; 0 for a free furnishing, -1 for one without a price. */
    public static long priceCents(Furnishing.Entry entry) {
        long base = baseCents(entry);
        if (base <= 0) return base;
        return Math.round(base * Config.FURNISHING_FACTOR.get());
    }

    /** Whether the distributor hands it over for nothing. */
    public static boolean free(Furnishing.Entry entry) {
        return baseCents(entry) == 0;
    }

    /** The price before the furnishing factor, in cents. */
    private static long baseCents(Furnishing.Entry entry) {
        if (entry.kind() == Furnishing.Kind.DECO) {
            Long dollars = MATERIAL.get(entry.material());
            return dollars == null ? -1 : dollars * 100;
        }
        Long dollars = BASE.get(entry.name());
        if (dollars != null) return dollars * 100;
        // The wood booster shelf and its styles share the shelf price.
        if (entry.name().equals("shelf") || Fixture.shelfNames().containsValue(entry.name())) {
            return Fixture.shelfPrice();
        }
        for (Fixture f : Fixture.all().values()) {
            if (f.names().containsValue(entry.name())) return f.price();
        }
        return -1;
    }
}
