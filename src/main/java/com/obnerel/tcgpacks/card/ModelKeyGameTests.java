package com.obnerel.tcgpacks.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The item models' overrides against the keys {@link ModelKeys} computes
 * from a stack.
 *
 * <p>The old card key added the print index times 100000, so a 1st Edition
 * card of set 20 collided with the Unlimited card of the same number in
 * set 120.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ModelKeyGameTests {

    private static final String TEMPLATE = "gametest_platform";

    private ModelKeyGameTests() {
    }

    private static void check(boolean ok, String msg) {
        if (!ok) throw new GameTestAssertException(msg);
    }

    /**
     * The arithmetic: set 120 left the collision range, Unlimited keys keep
     * their old value, and a float still tells neighbouring keys apart.
     */
    @GameTest(template = TEMPLATE)
    public static void setIndex120IsNoPrint(GameTestHelper helper) {
        // The old key: print index * 100000 + set index * 1000 + number.
        int oldFirst20 = Variant.FIRST_EDITION.modelIndex() * 100_000 + 20_000 + 5;
        int oldUnlimited120 = Variant.UNLIMITED.modelIndex() * 100_000 + 120_000 + 5;
        // With 1st Edition at index 1 and Unlimited at 0, both come to 120005.
        check(oldFirst20 == oldUnlimited120, "the old key really collided (the reason for this change)");
        // The new card key leaves the print out.
        check(ModelKeys.card(120, 5) != ModelKeys.card(20, 5), "card key: set 120 differs from set 20");
        // Unlimited's index is 0, so the print part added nothing for it. Set 0, card 4 gives 4 /
        // 100000 = 0.00004 under both formulas.
        check(Math.abs(ModelKeys.card(0, 4) - 0.00004f) < 1e-9f,
                "an Unlimited card keeps its old value (base1 #4 0.00004)");
        // Booster keys step by 0.01 per set: set 0 is 0.01, set 20 is 0.21 and set 120 is 1.21.
        check(ModelKeys.set(120) != ModelKeys.set(20) && Math.abs(ModelKeys.set(0) - 0.01f) < 1e-9f,
                "booster key");
        check(ModelKeys.print((String) null) == 0f && ModelKeys.print("1st") == 1f
                        && ModelKeys.print("no_rarity") == Variant.NO_RARITY.modelIndex(),
                "print = variant index, missing = 0");

        // Overrides as the models list them: the last match wins, so the
        // 1st Edition entries come after the general ones.
        float[][] overrides = {
                {threshold(ModelKeys.card(20, 5)), Float.NEGATIVE_INFINITY}, // set 20, all prints
                {threshold(ModelKeys.card(120, 5)), Float.NEGATIVE_INFINITY}, // set 120, all prints
                {threshold(ModelKeys.card(20, 5)), 0.5f}, // set 20 1st Edition
                {threshold(ModelKeys.card(120, 5)), 0.5f}, // set 120 1st Edition
        };
        // Thresholds are lower bounds only, so set 120's key also passes set 20's entries. It
        // lands on its own entry because that entry comes later. A print of 0 fails the 0.5
        // threshold of the 1st Edition entries.
        check(ModelKeys.pick(overrides, ModelKeys.card(120, 5), 0f) == 1, "set 120 Unlimited shows set 120");
        check(ModelKeys.pick(overrides, ModelKeys.card(20, 5), 1f) == 2, "set 20 1st Edition shows set 20 1st");
        check(ModelKeys.pick(overrides, ModelKeys.card(120, 5), 1f) == 3, "set 120 1st Edition shows set 120 1st");
        check(ModelKeys.pick(overrides, ModelKeys.card(20, 5), 0f) == 0, "set 20 Unlimited shows set 20");

        // A float still separates neighbouring card numbers at set 999.
        check(ModelKeys.card(999, 999) > threshold(ModelKeys.card(999, 999))
                        && ModelKeys.card(999, 998) < threshold(ModelKeys.card(999, 999)),
                "float precision at set 999");
        helper.succeed();
    }

    /**
     * Reads every card override from card.json and checks that the card it
     * names picks it.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void cardModelPicksEveryCard(GameTestHelper helper) {
        List<String> models = new ArrayList<>();
        float[][] overrides = read("card.json", "tcgpacks:card", models);
        check(overrides.length > 1000, "card.json has the overrides of all sets: " + overrides.length);

        int checked = 0;
        for (int i = 0; i < overrides.length; i++) {
            String name = models.get(i).substring(models.get(i).lastIndexOf('/') + 1);
            CardRef ref = refOf(name);
            check(ref != null, "model name " + name + " is a known card");
            // picked equals i only if entry i is the last one the card reaches. So card.json must
            // list entries by ascending key, with a card's 1st Edition entry after its general
            // one. Two entries with the same key and print fail here, since the earlier one is
            // never picked.
            int picked = ModelKeys.pick(overrides, ModelKeys.card(ref), ModelKeys.print(ref));
            check(picked == i, name + " picks " + (picked < 0 ? "nothing" : models.get(picked)));
            checked++;
        }
        check(checked == overrides.length, "all checked");
        helper.succeed();
    }

    /**
     * Every booster model is picked by its own set and print. Entries with a
     * motif are skipped.
     */
    @GameTest(template = TEMPLATE)
    public static void boosterModelPicksEverySet(GameTestHelper helper) {
        List<String> models = new ArrayList<>();
        float[][] overrides = read("booster_pack.json", "tcgpacks:set", models);
        int checked = 0;
        for (int i = 0; i < overrides.length; i++) {
            // Motif entries hold three values. They are skipped here and blocked below.
            if (overrides[i].length > 2) continue; // an entry with a motif
            String name = models.get(i).substring(models.get(i).lastIndexOf('/') + 1);
            Variant print = Variant.UNLIMITED;
            String set = name;
            // Every variant is tried and the last match wins. A suffix is only cut if the rest is
            // a known set id. A name without a print suffix stays Unlimited.
            for (Variant v : Variant.values()) {
                if (!v.suffix().isEmpty() && name.endsWith(v.suffix())
                        && CardSets.index(name.substring(0, name.length() - v.suffix().length())) >= 0) {
                    print = v;
                    set = name.substring(0, name.length() - v.suffix().length());
                }
            }
            check(CardSets.index(set) >= 0, "booster model " + name + " belongs to a set");
            // Entries with a motif get unreachable thresholds so they never match here.
            float[][] plain = new float[overrides.length][];
            for (int j = 0; j < overrides.length; j++) {
                plain[j] = overrides[j].length > 2 ? new float[] {Float.MAX_VALUE, Float.MAX_VALUE} : overrides[j];
            }
            // Blocked motif entries keep their positions, so picked is still compared against the
            // index in the file.
            int picked = ModelKeys.pick(plain, ModelKeys.set(set), print.modelIndex());
            check(picked == i, name + " picks " + (picked < 0 ? "nothing" : models.get(picked)));
            checked++;
        }
        check(checked > 50, "boosters of all sets: " + checked);
        helper.succeed();
    }

    /** Just below the exact key, so float round-off never drops a pick. */
    private static float threshold(float key) {
        // The offset is half the step between neighbouring card keys (0.00001), so a threshold
        // falls between card n-1 and card n. Near set 999 the keys approach 10, where one float
        // step is about 0.00000095, still well under the gap.
        return key - 5.0e-6f;
    }

    private static float[][] read(String file, String keyProperty, List<String> models) {
        String path = "/assets/tcgpacks/models/item/" + file;
        // A missing resource gives null. try-with-resources accepts that, and check fails before
        // anything is read.
        try (InputStream in = ModelKeyGameTests.class.getResourceAsStream(path)) {
            check(in != null, path + " on the class path");
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray list = json.getAsJsonArray("overrides");
            float[][] out = new float[list.size()][];
            for (int i = 0; i < list.size(); i++) {
                JsonObject o = list.get(i).getAsJsonObject();
                JsonObject p = o.getAsJsonObject("predicate");
                // Every entry must carry the key property; without it get returns null and the
                // test ends with a NullPointerException.
                float key = p.get(keyProperty).getAsFloat();
                JsonElement print = p.get("tcgpacks:print");
                // An entry without a print matches every print.
                float pr = print == null ? Float.NEGATIVE_INFINITY : print.getAsFloat();
                // A third value holds the motif.
                out[i] = p.has("tcgpacks:motif")
                        ? new float[] {key, pr, p.get("tcgpacks:motif").getAsFloat()}
                        : new float[] {key, pr};
                // models gets one name per override in the same order, so it must be empty on
                // entry for the indices to line up.
                models.add(o.get("model").getAsString());
            }
            return out;
        } catch (IOException e) {
            // Read and close errors become test failures. A malformed file throws Gson's unchecked
            // parse exception instead.
            throw new GameTestAssertException(path + ": " + e);
        }
    }

    /**
     * A model name back to the card it shows. The suffix is the print, the
     * last underscore separates the set's id from the number.
     */
    private static CardRef refOf(String name) {
        // Variants are tried in declaration order. The first that yields a known set and an
        // all-digit number wins; otherwise the result is null.
        for (Variant v : Variant.values()) {
            String rest = name;
            if (!v.suffix().isEmpty()) {
                if (!name.endsWith(v.suffix())) continue;
                rest = name.substring(0, name.length() - v.suffix().length());
            }
            // The split uses the last underscore because set ids contain underscores themselves:
            // duel_mrd_5 gives set duel_mrd and number 5.
            int cut = rest.lastIndexOf('_');
            if (cut < 0) continue;
            String set = rest.substring(0, cut);
            String nr = rest.substring(cut + 1);
            // allMatch is true on an empty string, hence the isEmpty test; without it parseInt
            // would throw. Digit runs too long for an int still throw.
            if (CardSets.index(set) < 0 || nr.isEmpty() || !nr.chars().allMatch(Character::isDigit)) continue;
            return new CardRef(set, Integer.parseInt(nr), v.id());
        }
        return null;
    }
}
