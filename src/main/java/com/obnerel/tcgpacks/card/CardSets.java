package com.obnerel.tcgpacks.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.TCGPacks;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The set list file, and every set file behind it.
 *
 * <p>A set's <i>index</i> is only its place in this list: add a set, and
 * let it be appended at the end.
 */
public final class CardSets {

    /** The set ids, by index — in the file's order. */
    private static final List<String> IDS = readIds();
    /** The sets; all read together on first use. */
    private static Map<String, CardSet> sets;

    private CardSets() {}

    private static List<String> readIds() {
        try (InputStream in = CardSets.class.getResourceAsStream("/tcgpacks/sets.json")) {
            if (in == null) {
                TCGPacks.LOGGER.error("Set list missing: /tcgpacks/sets.json");
                return List.of();
            }
            List<String> ids = new ArrayList<>();
            for (JsonElement e : JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("ids")) {
                ids.add(e.getAsString());
            }
            return List.copyOf(ids);
        } catch (Exception e) {
            TCGPacks.LOGGER.error("Set list /tcgpacks/sets.json could not be read", e);
            return List.of();
        }
    }

    /** The set ids, in index order. */
    public static List<String> ids() {
        return IDS;
    }

    /** Reads every listed set file on first use; missing or broken ones are logged and skipped. */
    private static synchronized Map<String, CardSet> sets() {
        if (sets == null) {
            Map<String, CardSet> loaded = new LinkedHashMap<>();
            for (String id : IDS) {
                String path = "/tcgpacks/sets/" + id + ".json";
                try (InputStream in = CardSets.class.getResourceAsStream(path)) {
                    if (in == null) {
                        TCGPacks.LOGGER.error("Card set file missing: {}", path);
                        continue;
                    }
                    loaded.put(id, new CardSet(JsonParser
                            .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject()));
                } catch (Exception e) {
                    // A broken or missing set is left out of the map but keeps its place in IDS.
                    // Products of later sets then move down in productIndex().
                    TCGPacks.LOGGER.error("Card set {} could not be read", id, e);
                }
            }
            // Assigned only after the loop, so no caller ever sees a half-filled map.
            sets = loaded;
        }
        return sets;
    }

    /** A set id's index, or -1. */
    public static int index(String id) {
        return IDS.indexOf(id);
    }

    /** The set id at an index, or null. */
    public static String idAt(int index) {
        // Out of range, including negative, gives null instead of an exception.
        return index >= 0 && index < IDS.size() ? IDS.get(index) : null;
    }

    /** Every set. */
    public static Collection<CardSet> all() {
        return sets().values();
    }

    /** A set by id, or null. */
    public static CardSet get(String id) {
        return sets().get(id);
    }

    /** Every product of every set. */
    public static List<SealedProduct> products() {
        List<SealedProduct> out = new ArrayList<>();
        for (CardSet set : all()) out.addAll(set.products());
        return out;
    }

    /** A product by id, or null. */
    public static SealedProduct product(String id) {
        // An aliased id is mapped to its current one first.
        if (id == null) return null;
        id = IdAliases.product(id);
        for (CardSet set : all()) {
            for (SealedProduct p : set.products()) {
                if (p.id().equals(id)) return p;
            }
        }
        return null;
    }

    /** A product id's index, or -1. */
    public static int productIndex(String id) {
        // An aliased id is mapped to its current one first.
        id = IdAliases.product(id);
        List<SealedProduct> all = products();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    /** Every coin design a product with coins carries — in product order, without duplicates. */
    public static List<String> coinDesigns() {
        List<String> out = new ArrayList<>();
        for (SealedProduct p : products()) {
            // A product with no coins adds none of its designs, even if it lists some.
            for (String design : p.coins() > 0 ? p.coinDesigns() : List.<String>of()) {
                if (!out.contains(design)) out.add(design);
            }
        }
        return out;
    }

    private static final Map<String, List<CardData>> PROMOS =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** The cards of other sets that {@link CardData#belongsTo() belong to} the given set,
     *  in number order within each set. Empty if there are none. */
    public static List<CardData> promosOf(String setId) {
        // A null id is cached under "". Results are never evicted, so each id is worked out only
        // once, even when it has no promos.
        return PROMOS.computeIfAbsent(setId == null ? "" : setId, id -> {
            List<CardData> out = new ArrayList<>();
            for (CardSet set : all()) {
                // A set's own cards never count as its promos, even if they name it.
                if (set.id().equals(id)) continue;
                List<CardData> own = new ArrayList<>();
                for (CardData c : set.cards()) {
                    if (id.equals(c.belongsTo())) own.add(c);
                }
                // Sorted within each set only; the sets stay in index order.
                own.sort(java.util.Comparator.comparingInt(CardData::number));
                out.addAll(own);
            }
            return List.copyOf(out);
        });
    }

    /** A card by set id and number — or null. */
    public static CardData card(String set, int number) {
        CardSet s = get(set);
        return s == null ? null : s.card(number);
    }
}
