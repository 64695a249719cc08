package com.obnerel.tcgpacks.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.deko.DekoCatalog;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.store.Fixture;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The data files under tcgpacks/: every listed set, fixture and deco piece and the stock
 * rule load, and the sets' pack rules hold.
 */
class DataFilesTest {

    /** The set ids as sets.json lists them, read here without the mod. */
    private static List<String> listedIds() throws IOException {
        // getResourceAsStream gives null when the file is missing, so the assert names the file
        // instead of failing on a null.
        try (InputStream in = DataFilesTest.class.getResourceAsStream("/tcgpacks/sets.json")) {
            assertNotNull(in, "sets.json on the classpath");
            List<String> ids = new ArrayList<>();
            // The file must be an object whose "ids" array holds strings.
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("ids")) {
                ids.add(e.getAsString());
            }
            return ids;
        }
    }

    /** Every listed set loads under its id, one for each stock group; products name known
     *  goods, the aliases point at shipped ids, and the stock rule sizes every print and
     *  product (Base Set 1st Edition 27 displays, Unlimited 920). */
    @Test
    void setsAliasesAndStockLoad() throws IOException {
        List<String> ids = listedIds();
        // List equality checks order too: sets load in the order sets.json lists them, none
        // missing and none extra.
        assertEquals(ids, CardSets.all().stream().map(CardSet::id).toList(), "sets that loaded");

        Set<String> groups = new HashSet<>();
        for (CardSet set : CardSets.all()) {
            groups.add(DistributorStock.group(set));
            for (Variant v : set.variants()) {
                // Every variant of every set is stocked at no fewer than six displays.
                assertTrue(DistributorStock.ruleDisplays(set, v) >= 6, set.id() + " " + v.id() + " displays");
            }
        }
        // Set equality: every group is used by some set, and no set falls outside these seven.
        assertEquals(Set.of("vintage", "modern", "import", "duel", "arcane", "antique", "sport"), groups);

        Set<String> kinds = new HashSet<>();
        for (SealedProduct p : CardSets.products()) {
            kinds.add(p.kind());
            assertTrue(DistributorStock.ruleProducts(p) > 0, p.id() + " stock");
            // Every booster, box and card a product names must resolve to a loaded set, print or
            // card.
            p.boosters().forEach(b -> assertTrue(CardSets.get(b.set()).has(b.variant()), p.id() + " boosters"));
            p.boxes().forEach(b -> assertNotNull(CardSets.get(b.set()).print(b.variant()).box(), p.id() + " boxes"));
            p.cards().forEach(c -> assertNotNull(CardSets.card(c.set(), c.number()), p.id() + " card " + c.number()));
        }
        // containsAll allows more kinds than these five.
        assertTrue(kinds.containsAll(List.of("theme_deck", "case", "etb", "premium_collection", "collection")),
                "product kinds " + kinds);

        CardSet base = CardSets.get("base1");
        assertEquals(27, DistributorStock.ruleDisplays(base, Variant.FIRST_EDITION));
        assertEquals(920, DistributorStock.ruleDisplays(base, Variant.UNLIMITED));

        // Old product ids must still resolve, so the lookup goes through the alias table.
        IdAliases.table(IdAliases.PRODUCT).forEach((old, now) -> assertNotNull(CardSets.product(old), old));
        IdAliases.table(IdAliases.COIN).values().forEach(d -> assertTrue(CardSets.coinDesigns().contains(d), d));
        IdAliases.registry().values().forEach(name -> assertTrue(
                DekoCatalog.all().stream().anyMatch(p -> p.name().equals(name)), name));
        // An empty table would let the loops above pass without checking anything.
        assertFalse(IdAliases.table(IdAliases.PRODUCT).isEmpty() || IdAliases.table(IdAliases.COIN).isEmpty()
                || IdAliases.registry().isEmpty(), "all three alias tables");
    }

    /** Every fixture and stock shelf block the fixture hall names exists, and every deco
     *  piece stands or hangs in a known material, the five the store rating counts among them. */
    @Test
    void fixturesAndDecoLoad() {
        Set<String> blocks = new HashSet<>(Fixture.shelfNames().values());
        // The third element of each fixture block entry is a block name.
        Fixture.blocks().forEach(b -> blocks.add(b[2]));
        for (String fixture : List.of("tall_shelf", "sealed_shelf", "blister_wall", "gondola", "display_table")) {
            assertNotNull(Fixture.get(fixture));
        }
        assertTrue(blocks.containsAll(List.of("sealed_shelf", "tall_shelf", "tall_shelf_metal", "tall_shelf_white",
                "sealed_shelf_metal", "sealed_shelf_white", "shelf_metal", "shelf_white", "blister_wall",
                "blister_wall_metal", "blister_wall_white", "gondola", "gondola_wood", "gondola_white",
                "display_table", "display_table_metal", "display_table_white")), "fixture blocks " + blocks);

        Set<String> materials = Set.of("holz", "stein", "metall", "ton", "stoff", "pappe", "papier", "pflanze", "glas");
        Set<String> pieces = new HashSet<>();
        for (DekoCatalog.Piece p : DekoCatalog.all()) {
            pieces.add(p.name());
            // Each piece needs a listed material and must stand, hang or both.
            assertTrue(materials.contains(p.material()) && (p.stands() || p.hangs()), p.name());
        }
        assertTrue(pieces.containsAll(List.of("play_table", "play_mat", "dice_tray", "stool", "bean_bag")),
                "deco pieces " + pieces);
        // At least one piece hangs, so the hanging case is covered by the data.
        assertTrue(DekoCatalog.all().stream().anyMatch(DekoCatalog.Piece::hangs), "a hanging piece");
    }

    /** Every set with boosters opens a full pack, every box keeps its
     *  holo split, and the promo set has no boosters but base1's promos. */
    @Test
    void packsFollowTheirRules() {
        for (CardSet set : CardSets.all()) {
            if (!set.hasBoosters()) {
                continue;
            }
            // A full pack holds the sum of its slot counts.
            int full = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
            // Opened with seed 0 in the set's first variant.
            assertEquals(full, set.openPack(0, set.variants().get(0)).size(), set.id());
            if (set.box() != null) {
                for (long seed = 0; seed < 5; seed++) {
                    // Across seeds 0 to 4, the holo packs in each box must match the box's holo
                    // count every time.
                    long holos = set.boxPacks(seed).stream().filter(set::holoPack).count();
                    assertEquals(set.box().holos(), holos, set.id() + " box " + seed);
                }
            }
        }
        assertTrue(CardSets.get("base1").hasPackErrors(), "base1 has a misprint");
        CardSet promos = CardSets.get("basep");
        assertFalse(promos.hasBoosters(), "no basep boosters");
        // The promo set holds exactly base1's promos.
        assertEquals(promos.cards(), CardSets.promosOf("base1"));
    }
}
