/*
 * Describes each store fixture's shape and price, read once from a JSON resource on the classpath
 * and cached in static fields, along with the names and price of the stock shelves. Every static
 * accessor triggers the lazy load through all(), which is synchronized and loads only while byId
 * is still null. A compartment is a flat index over faces, boards and columns, and face(), board()
 * and column() split it back into those three parts. Each loaded fixture is checked against the
 * compartment limit and the number of its column centres before it is stored.
 */
package com.obnerel.tcgpacks.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The shape of a store fixture, loaded from tcgpacks/fixtures/fixtures.json
 * together with the names and price of the stock shelves.
 */
public record Fixture(
        /** fixture id */
        String id,
        /** blocks across */
        int width,
        /** blocks high */
        int height,
        /** sides that hold goods */
        int faces,
        /** compartments across every board */
        int columns,
        /** floor of each board */
        float[] floors,
        float[] clearance,
        float front,
        float back,
        /** how objects attach to the boards */
        Fixture.Mode mode,
        boolean displays,
        int layers,
        float inner,
        /** centre of each column, one per column */
        float[] centres,
        /** capacity is "fixed" in the data */
        boolean fixedCapacity,
        /** block names by style */
        Map<String, String> names,
        long price) {

    /**
     * Parsed from the data's mode string upper-cased with Locale.ROOT, so "hang" becomes HANG; any
     * other spelling makes valueOf throw during load.
     */
    public enum Mode { STAND, HANG, TABLE }

    /**
     * A block name that FixtureBlocks.bootstrap skips when it registers fixture blocks.
     */
    public static final String SEALED_SHELF = "sealed_shelf";

    /** the most compartments one fixture may have */
    public static final int MAX_COMPARTMENTS = 12;

    /**
     * One board per [floor, clearance] pair in the data, so floors and clearance always have the
     * same length.
     */
    public int boards() {
        return floors.length;
    }

    /**
     * Compartments are numbered face by face, and within a face by board and then column; 2 faces,
     * 2 columns and 3 boards give 12, the most that load() allows.
     */
    public int compartments() {
        return faces * columns * boards();
    }

    /**
     * Each face holds columns * boards compartments; with 2 columns and 3 boards, compartment 7
     * lies on face 7 / 6 = 1.
     */
    public int face(int compartment) {
        return compartment / (columns * boards());
    }

    /**
     * The first compartments of a face map to the last board index: with 2 columns and 3 boards,
     * compartment 7 gives 7 % 6 = 1, then 1 / 2 = 0, so board 3 - 1 - 0 = 2.
     */
    public int board(int compartment) {
        return boards() - 1 - compartment % (columns * boards()) / columns;
    }

    /**
     * Columns repeat every columns compartments, so compartment 7 with 2 columns is column 1.
     */
    public int column(int compartment) {
        return compartment % columns;
    }

    public float depth() {
        return back - front;
    }

    /**
     * Fixtures by id in file order; null until load() finishes, which is what all() tests for.
     */
    private static Map<String, Fixture> byId;
    private static Map<String, String> shelfNames;
    private static long shelfPrice;

    /**
     * The class lock stops two first callers from both running load(). If load() throws, byId
     * stays null and the next call tries again.
     */
    public static synchronized Map<String, Fixture> all() {
        if (byId == null) {
            load();
        }
        return byId;
    }

    /**
     * An unknown id throws rather than returning null, so callers can use the result directly.
     */
    public static Fixture get(String id) {
        Fixture f = all().get(id);
        if (f == null) {
            throw new IllegalArgumentException("unknown fixture " + id);
        }
        return f;
    }

    /** block names of the stock shelves, by style */
    public static Map<String, String> shelfNames() {
        // Called only so that the data is loaded; load() sets the shelf fields before byId, so
        // they are filled once all() returns.
        all();
        return shelfNames;
    }

    public static long shelfPrice() {
        all();
        return shelfPrice;
    }

    /**
     * Builds into local maps and assigns byId last, so a failure part way through leaves byId
     * null.
     */
    private static void load() {
        try (InputStream in = Fixture.class.getResourceAsStream("/tcgpacks/fixtures/fixtures.json")) {
            if (in == null) {
                throw new IllegalStateException("tcgpacks/fixtures/fixtures.json is missing");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Fixture> out = new LinkedHashMap<>();
            for (JsonElement e : root.getAsJsonArray("fixtures")) {
                JsonObject o = e.getAsJsonObject();
                // Each board entry is a two-element array: the floor first, then the clearance.
                JsonArray boards = o.getAsJsonArray("boards");
                float[] floors = new float[boards.size()];
                float[] clearance = new float[boards.size()];
                for (int i = 0; i < boards.size(); i++) {
                    floors[i] = boards.get(i).getAsJsonArray().get(0).getAsFloat();
                    clearance[i] = boards.get(i).getAsJsonArray().get(1).getAsFloat();
                }
                JsonArray c = o.getAsJsonArray("centres");
                float[] centres = new float[c.size()];
                for (int i = 0; i < c.size(); i++) {
                    centres[i] = c.get(i).getAsFloat();
                }
                Map<String, String> names = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> n : o.getAsJsonObject("names").entrySet()) {
                    names.put(n.getKey(), n.getValue().getAsString());
                }
                // Capacity counts as fixed only when the optional capacity key is exactly "fixed";
                // a missing key gives false. A missing required key makes its get(...) return null
                // and the call on it fail.
                Fixture f = new Fixture(
                        o.get("id").getAsString(),
                        o.get("width").getAsInt(),
                        o.get("height").getAsInt(),
                        o.get("faces").getAsInt(),
                        o.get("columns").getAsInt(),
                        floors, clearance,
                        o.get("front").getAsFloat(),
                        o.get("back").getAsFloat(),
                        Mode.valueOf(o.get("mode").getAsString().toUpperCase(Locale.ROOT)),
                        o.get("displays").getAsBoolean(),
                        o.get("layers").getAsInt(),
                        o.get("inner").getAsFloat(),
                        centres,
                        o.has("capacity") && "fixed".equals(o.get("capacity").getAsString()),
                        names,
                        o.get("price").getAsLong());
                // One fixture with more than MAX_COMPARTMENTS compartments, or with a centre count
                // that differs from its columns, aborts the whole load.
                if (f.compartments() > MAX_COMPARTMENTS || f.columns != centres.length) {
                    throw new IllegalStateException("fixture " + f.id + ": " + f.compartments() + " compartments");
                }
                // A repeated id replaces the earlier fixture but keeps that fixture's place in
                // iteration order.
                out.put(f.id, f);
            }
            JsonObject shelf = root.getAsJsonObject("shelf");
            Map<String, String> sn = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> n : shelf.getAsJsonObject("names").entrySet()) {
                sn.put(n.getKey(), n.getValue().getAsString());
            }
            shelfNames = sn;
            shelfPrice = shelf.get("price").getAsLong();
            byId = out;
        } catch (IOException ex) {
            throw new IllegalStateException("tcgpacks/fixtures/fixtures.json unreadable", ex);
        }
    }

    /** {fixture, style, name} for each fixture block */
    public static List<String[]> blocks() {
        // Flattens every fixture's style-to-name map in load order, one row per block name, so a
        // fixture in three styles gives three rows.
        List<String[]> out = new ArrayList<>();
        for (Fixture f : all().values()) {
            for (Map.Entry<String, String> n : f.names.entrySet()) {
                out.add(new String[] {f.id, n.getKey(), n.getValue()});
            }
        }
        return out;
    }
}
