/*
 * Builds the fixed catalogue of furnishings the shop sells: store blocks, fixtures, storage and
 * machines, and the card decorations. The first call to all() builds the list once in a fixed
 * order and caches it as an unmodifiable list. Later calls, and byName, reuse that cache. Each
 * entry holds a supplier, not an item, so the item is only looked up when stack() is called.
 */
package com.obnerel.tcgpacks.shop;

import com.obnerel.tcgpacks.deko.DekoBlocks;
import com.obnerel.tcgpacks.deko.DekoCatalog;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.FixtureBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Alles, was der Shop an Einrichtung verkauft: Laden-Blöcke, Fixtures, Lager und Maschinen sowie die
 * Karten-Deko.
 */
public final class Furnishing {

    /** Art eines Eintrags. */
    public enum Kind {
        /** Laden-Einrichtung. */
        STORE,
        /** Lager und Maschinen. */
        STORAGE,
        /** Karten-Deko. */
        DECO
    }

    /** material ist nur für die Deko gesetzt, sonst null. */
    public record Entry(String name, Supplier<Item> item, Kind kind, String material) {
        /**
         * Each call makes a new stack of one item from the supplier.
         */
        public ItemStack stack() {
            return new ItemStack(item.get());
        }
    }

    /**
     * Synchronized so that concurrent first calls build the list only once; after that, the cached
     * list is returned.
     */
    public static synchronized List<Entry> all() {
        if (entries == null) {
            List<Entry> out = new ArrayList<>();
            // Erst die Laden-Einrichtung …
            out.add(new Entry("tcg_shop", () -> ModBlocks.TCG_SHOP_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("sports_distributor", () -> ModBlocks.SPORTS_DISTRIBUTOR_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("duel_distributor", () -> ModBlocks.DUEL_DISTRIBUTOR_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("arcane_distributor", () -> ModBlocks.ARCANE_DISTRIBUTOR_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("shelf", () -> ModBlocks.SHELF_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("shop_sign", () -> ModBlocks.SHOP_SIGN_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("register", () -> ModBlocks.REGISTER_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("customer_spawn", () -> ModBlocks.CUSTOMER_SPAWN_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("store_manager", () -> ModBlocks.STORE_MANAGER_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("store_rating_terminal", () -> ModBlocks.STORE_RATING_TERMINAL_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("auction_house", () -> ModBlocks.AUCTION_HOUSE_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("showcase", () -> ModBlocks.SHOWCASE_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("sealed_shelf", () -> ModBlocks.SEALED_SHELF_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("pallet", () -> ModBlocks.PALLET_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("glass_cabinet", () -> ModBlocks.GLASS_CABINET_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("slab_wall", () -> ModBlocks.SLAB_WALL_ITEM.get(), Kind.STORE, null));
            // Die Fixtures aus FixtureBlocks.
            for (Map.Entry<String, DeferredItem<BlockItem>> e : FixtureBlocks.items().entrySet()) {
                DeferredItem<BlockItem> item = e.getValue();
                // Each fixture is named by its map key and resolved lazily through the item's
                // method reference.
                out.add(new Entry(e.getKey(), item::get, Kind.STORE, null));
            }
            out.add(new Entry("card_analyzer", () -> ModBlocks.CARD_ANALYZER_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("grading_station", () -> ModBlocks.GRADING_STATION_ITEM.get(), Kind.STORE, null));
            // Boxes, the cabinet, the booster buyer and the pack opener are filed under storage,
            // while the bulk sale box between them counts as store furniture.
            out.add(new Entry("card_box", () -> ModBlocks.CARD_BOX_ITEM.get(), Kind.STORAGE, null));
            out.add(new Entry("bulk_box", () -> ModBlocks.BULK_BOX_ITEM.get(), Kind.STORAGE, null));
            out.add(new Entry("bulk_sale_box", () -> ModBlocks.BULK_SALE_BOX_ITEM.get(), Kind.STORE, null));
            out.add(new Entry("storage_cabinet", () -> ModBlocks.STORAGE_CABINET_ITEM.get(), Kind.STORAGE, null));
            out.add(new Entry("booster_buyer", () -> ModBlocks.BOOSTER_BUYER_ITEM.get(), Kind.STORAGE, null));
            out.add(new Entry("pack_opener", () -> ModBlocks.PACK_OPENER_ITEM.get(), Kind.STORAGE, null));

            // … und dann die Deko.
            List<DekoCatalog.Piece> pieces = DekoCatalog.all();
            List<DeferredItem<BlockItem>> items = DekoBlocks.items();
            // Decoration pieces and their items are paired by index, so both lists must be in the
            // same order, and the item list must be at least as long as the piece list.
            for (int i = 0; i < pieces.size(); i++) {
                DekoCatalog.Piece piece = pieces.get(i);
                DeferredItem<BlockItem> item = items.get(i);
                out.add(new Entry(piece.name(), item::get, Kind.DECO, piece.material()));
            }
            // The copy is unmodifiable, so callers cannot change the cached catalogue.
            entries = List.copyOf(out);
        }
        return entries;
    }

    /**
     * Null until the first call to all(), and only read or written inside that synchronized
     * method.
     */
    private static List<Entry> entries;

    /**
     * A linear search through the catalogue: the first entry with that name wins, and null means
     * there is no such name.
     */
    public static Entry byName(String name) {
        for (Entry e : all()) if (e.name().equals(name)) return e;
        return null;
    }

    /**
     * Static access only.
     */
    private Furnishing() {}
}
