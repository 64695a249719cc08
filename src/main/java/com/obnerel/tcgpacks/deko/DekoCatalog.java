/*
 * Loads the deko.json resource on the first call to all() and keeps an immutable list of pieces
 * for the rest of the run. Each non-item entry becomes a Piece with a name, kind, material,
 * optional light and a map from form name to boxes. Whether the floor form and the wall form are
 * present decides if a piece can stand, hang or both. Piece.shape turns the north-facing boxes
 * into a VoxelShape rotated for the requested direction.
 */
package com.obnerel.tcgpacks.deko;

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
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Liest deko.json einmal ein und hält die Deko-Stücke fest; Einträge der Art "item" werden
 *  übersprungen. */
public final class DekoCatalog {

    /**
     * Form keys read from each entry's form object; other keys are kept, but only these two decide
     * standing and hanging.
     */
    public static final String FLOOR = "boden";
    public static final String WALL = "wand";

    /** 6er-Quader wie im json: x0,y0,z0,x1,y1,z1, ganze Bloecke auf 16. */
    public record Piece(String name, String kind, String material, int light,
            Map<String, List<double[]>> forms) {

        public boolean stands() {
            return forms.containsKey(FLOOR);
        }

        public boolean hangs() {
            return forms.containsKey(WALL);
        }

        /** Die Boxen gelten für Norden und werden für die anderen Richtungen gedreht; fehlt die
         *  gewünschte Form, wird die vorhandene Boden- bzw. Wandform genommen. */
        public VoxelShape shape(String form, Direction facing) {
            List<double[]> boxes = forms.get(form);
            if (boxes == null) {
                // E.g. a floor-only piece asked for its wall shape gets its floor boxes.
                boxes = forms.get(stands() ? FLOOR : WALL);
            }
            VoxelShape shape = Shapes.empty();
            for (double[] b : boxes) {
                double x0 = b[0], y0 = b[1], z0 = b[2], x1 = b[3], y1 = b[4], z1 = b[5];
                shape = Shapes.or(shape, switch (facing) {
                    // Boxes turn clockwise about the block centre. For EAST, x becomes 16 minus z
                    // and z becomes x, so a north box spanning 2..14 in x and 0..4 in z becomes
                    // 12..16 in x and 2..14 in z.
                    case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
                    case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
                    case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
                    default -> Block.box(x0, y0, z0, x1, y1, z1);
                });
            }
            // Merging the union into fewer boxes keeps outline and collision checks cheap.
            return shape.optimize();
        }
    }

    private DekoCatalog() {}

    private static List<Piece> pieces;

    /**
     * Synchronized so that concurrent first calls parse the file only once.
     */
    public static synchronized List<Piece> all() {
        if (pieces == null) {
            pieces = List.copyOf(load());
        }
        return pieces;
    }

    private static List<Piece> load() {
        try (InputStream in = DekoCatalog.class.getResourceAsStream("/tcgpacks/deko/deko.json")) {
            // getResourceAsStream returns null, not an exception, when the file is absent from the
            // classpath.
            if (in == null) {
                throw new IllegalStateException("tcgpacks/deko/deko.json is missing");
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<Piece> out = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("deko")) {
                JsonObject o = e.getAsJsonObject();
                // Item entries are skipped before their form is read, so they need none.
                if ("item".equals(o.get("art").getAsString())) {
                    continue;
                }
                Map<String, List<double[]>> forms = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> form : o.getAsJsonObject("form").entrySet()) {
                    List<double[]> boxes = new ArrayList<>();
                    for (JsonElement box : form.getValue().getAsJsonArray()) {
                        JsonArray a = box.getAsJsonArray();
                        double[] b = new double[6];
                        // Only the first six numbers of each box are read, and an array with fewer
                        // throws here.
                        for (int i = 0; i < 6; i++) {
                            b[i] = a.get(i).getAsDouble();
                        }
                        boxes.add(b);
                    }
                    forms.put(form.getKey(), List.copyOf(boxes));
                }
                out.add(new Piece(o.get("name").getAsString(), o.get("art").getAsString(),
                        o.get("material").getAsString(),
                        o.has("licht") ? o.get("licht").getAsInt() : 0,
                        Map.copyOf(forms)));
            }
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read tcgpacks/deko/deko.json", e);
        }
    }
}
