package com.obnerel.tcgpacks.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.store.Product;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The mod's name translation, end to end. The keys {@link Names} makes have to match the ones
 * {@code tools/gen_name_keys.py} writes. When the tool has been run, its output in
 * {@code build/name_keys.json} is compared with every key the mod uses; without that file the
 * comparison is skipped with a warning and the test passes.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class NameKeyGameTests {

    private static final String TEMPLATE = "gametest_platform";

    /** Name, and the key tools/gen_name_keys.py writes for it. */
    private static final String[][] CASES = {
            {"Crème Brûlée", "creme_brulee"},
            {"Snatch'd", "snatchd"},
            {"Spinelet♀", "spinelet_f"},
            {"Spinelet♂", "spinelet_m"},
            {"Mr. Pantomo", "mr_pantomo"},
            {"Hi-Ho", "hi_ho"},
            {"Polybyte-Z", "polybyte_z"},
            {"Café Orb", "cafe_orb"},
            {"Charzodon δ", "charzodon_delta"},
            {"Ragewyrm ☆", "ragewyrm_star"},
            {"Scriptling !", "scriptling_exclamation"},
            {"Scriptling ?", "scriptling_question"},
            {"Kookamaru?'s Twinrunner (JP)", "kookamaru_question_s_twinrunner_jp"},
            {"_____'s Eggnurse", "s_eggnurse"},
            {"Charzodon EX", "charzodon_ex_caps"},  // upper-case EX keeps its own key
            {"Charzodon ex", "charzodon_ex"},
            {"EXP. ALL", "exp_all"},
            {"Mack McGuinness (HR 5)", "mack_mcguinness_hr_5"},
            {"Renée Arnaud", "renee_arnaud"},
            {"Tomás Ibáñez", "tomas_ibanez"},
            // Several names joined by slashes.
            {"Johan Sneedham / Pip Welland / Max Blanchard", "johan_sneedham_pip_welland_max_blanchard"},
    };

    /**
     * This path is resolved against the game's working directory. If the run directory moves, the
     * file is not found and the comparison is skipped.
     */
    private static final Path TOOL_OUTPUT = Path.of("..", "..", "build", "name_keys.json");

    private NameKeyGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** The translatable behind a {@link Component}. */
    private static TranslatableContents translatable(Component c, String what) {
        // Checked before the cast, so a literal name fails with a message rather than a
        // ClassCastException.
        check(c.getContents() instanceof TranslatableContents, what + " is a translatable, not " + c.getContents());
        return (TranslatableContents) c.getContents();
    }

    /** Checks a translatable's key and fallback, and what it reads without a language entry. */
    private static void key(Component c, String key, String fallback, String what) {
        TranslatableContents t = translatable(c, what);
        check(key.equals(t.getKey()), what + ": key " + t.getKey() + ", expected " + key);
        check(fallback.equals(t.getFallback()), what + ": fallback " + t.getFallback() + ", expected " + fallback);
        // Without a language entry it reads the fallback.
        check(fallback.equals(c.getString()), what + " reads " + c.getString() + " without a language entry");
    }

    private static CardData card(String set, int number) {
        // CardSets.card gives null for an unknown set or number.
        CardData c = CardSets.card(set, number);
        check(c != null, set + " #" + number + " loaded");
        return c;
    }

    @GameTest(template = TEMPLATE)
    public static void slugMatchesTheTool(GameTestHelper helper) {
        for (String[] c : CASES) {
            // Every case has to match the tool's key character for character.
            String slug = Names.slug(c[0]);
            check(c[1].equals(slug), "slug(" + c[0] + ") = " + slug + ", expected " + c[1]);
        }
        // Thousands of real names in, and every one comes out a legal key segment.
        Set<String> seen = new HashSet<>();
        for (CardSet set : CardSets.all()) {
            for (CardData c : set.cards()) {
                String slug = Names.slug(c.name());
                // matches() tests the whole slug, so a single stray character fails the test.
                check(!slug.isEmpty() && slug.matches("[a-z0-9_]+"), c.name() + " gives slug '" + slug + "'");
                seen.add(slug);
            }
        }
        // Equal slugs collapse in the set, so this counts distinct names.
        check(seen.size() > 3000, "slugs of all cards: " + seen.size());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void keysMatchTheToolOutput(GameTestHelper helper) throws Exception {
        // Without the tool's output the test passes with only a warning.
        if (!Files.isRegularFile(TOOL_OUTPUT)) {
            // Nothing to compare without the tool's output.
            TCGPacks.LOGGER.warn("NameKeyGameTests: {} missing - run tools/gen_name_keys.py to compare every name",
                    TOOL_OUTPUT.toAbsolutePath().normalize());
            helper.succeed();
            return;
        }
        JsonObject tool;
        // The tool's file is read as UTF-8 because names contain accents and symbols. Its top
        // level must be a JSON object.
        try (Reader r = Files.newBufferedReader(TOOL_OUTPUT, StandardCharsets.UTF_8)) {
            tool = JsonParser.parseReader(r).getAsJsonObject();
        }

        // Every name the mod can show: sets, cards, players, teams and products.
        Set<String> names = new HashSet<>();
        int checked = 0;
        for (CardSet set : CardSets.all()) {
            // Set, team and product keys are only checked to exist in the tool's output. Only card
            // and player keys go into names for the two-way comparison.
            check(tool.has(set.nameKey()), "tool lists " + set.nameKey());
            for (CardData c : set.cards()) {
                check(tool.has(c.nameKey()), "tool lists " + c.nameKey() + " (" + c.name() + ")");
                names.add(c.nameKey());
                // The player of a sports card, and each of its teams.
                CardSet.SportInfo sport = c.sport();
                if (sport != null) {
                    names.add(Names.cardKey(sport.player()));
                    if (sport.team() != null) {
                        // Teams are split on " / " with spaces, so a bare slash stays inside one
                        // team name.
                        for (String team : sport.team().split(" / ")) {
                            check(tool.has(Names.teamKey(team)), "tool lists " + Names.teamKey(team));
                        }
                    }
                }
                // This counts cards, not keys.
                checked++;
            }
            for (SealedProduct p : set.products()) {
                check(tool.has(p.translationKey()), "tool lists " + p.translationKey());
            }
        }
        // And the tool lists no name key that the mod does not use.
        Set<String> toolNames = new HashSet<>();
        for (String k : tool.keySet()) {
            // Only tool keys under tcgpacks.name. take part in the two-way comparison.
            if (k.startsWith("tcgpacks.name.")) toolNames.add(k);
        }
        // Set equality fails both on a key the tool lacks and on one the mod never uses.
        check(toolNames.equals(names),
                "card/player keys: tool " + toolNames.size() + ", mod " + names.size());
        TCGPacks.LOGGER.info("NameKeyGameTests: {} cards, {} name keys agree with {}", checked, names.size(), TOOL_OUTPUT);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void shownNamesAreTranslatable(GameTestHelper helper) {
        // A holo card says what it is, around the card's own name.
        CardData holo = card("base1", 4);
        Component name = CardItem.stack(holo).getHoverName();
        // The card name is an argument of the outer translatable and must carry the tool's key.
        TranslatableContents outer = translatable(name, "base1 #4 name");
        // A holo card's hover name wraps the card name as argument 0 of tcgpacks.variant.named.
        check("tcgpacks.variant.named".equals(outer.getKey()), "base1 #4 name key " + outer.getKey());
        check(outer.getArgs()[0] instanceof Component, "card name argument is a component");
        // The cast is safe because the check above passed.
        key((Component) outer.getArgs()[0], Names.cardKey(holo.name()), holo.name(), "base1 #4 card name");

        CardData first = card("sv3pt5", 1);
        // A plain card's hover name is the card key itself, with no wrapper.
        key(CardItem.stack(first).getHoverName(), Names.cardKey(first.name()), first.name(), "sv3pt5 #1 name");
        // The price list line uses the same key.
        key(Product.card(first, Variant.UNLIMITED).name(), Names.cardKey(first.name()), first.name(), "price list line of sv3pt5 #1");

        // A set's own booster shows the set and what it is.
        CardSet sv = CardSets.get("sv3pt5");
        // A booster in the set's own print uses the set key directly.
        key(BoosterPackItem.kindName(sv, Variant.UNLIMITED), "tcgpacks.set.sv3pt5", sv.name(), "151 booster kind");
        key(sv.displayName(), "tcgpacks.set.sv3pt5", sv.name(), "151 set name");
        // A variant booster is a key around the translatable set name, not a concatenated string.
        TranslatableContents base = translatable(
                BoosterPackItem.kindName(CardSets.get("base1"), Variant.FIRST_EDITION), "base1 1st Edition booster");
        // A variant booster wraps the translatable set name as argument 0.
        key((Component) base.getArgs()[0], "tcgpacks.set.base1", CardSets.get("base1").name(), "set in the booster name");

        SealedProduct etb = CardSets.product("sv3pt5_etb");
        check(etb != null, "sv3pt5_etb loaded");
        key(SealedProductItem.displayName(etb), "tcgpacks.product.sv3pt5_etb", etb.name(), "151 ETB");

        // A card with several teams: one translatable per team.
        CardData trade = card("bb1999tc1", 205);
        CardSet.SportInfo sport = trade.sport();
        check(sport != null && sport.team() != null && sport.team().contains(" / "), "bb1999tc1 #205 has several teams");
        Component teams = sport.teamName();
        // Joined together, the siblings must read exactly like the raw team string, including the
        // " / " separators.
        check(sport.team().equals(teams.getString()), "teams read " + teams.getString());
        // The separators are not translatable, so filtering them out leaves one part per team.
        List<Component> parts = teams.getSiblings().stream()
                .filter(s -> s.getContents() instanceof TranslatableContents).toList();
        String[] names = sport.team().split(" / ");
        check(parts.size() == names.length, "one translatable per team: " + parts.size());
        for (int i = 0; i < names.length; i++) {
            key(parts.get(i), Names.teamKey(names[i]), names[i], "team " + names[i]);
        }
        key(sport.playerName(), Names.cardKey(sport.player()), sport.player(), "player " + sport.player());
        helper.succeed();
    }
}
