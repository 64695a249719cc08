/*
 * Game tests that check customer speech shows up as bubbles over the citizen, not as chat, and
 * that every spoken line of both mods is translated. The two store scenarios share one setup:
 * build the test store, stock the shelf, price a product relative to the market, open the sign,
 * and add an Ear fake player to the level's players so it captures every message sent to it. A
 * per-tick hook records each new bubble key the customer shows, and the succeedWhen block is
 * retried every tick until all its checks pass or the timeout hits. The translation test reads
 * language and line JSON straight from the loaded mod files, gathers every problem, and fails once
 * with the full list.
 */
package com.obnerel.tcgpacks.store;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforgespi.language.IModFileInfo;

/**
 * Who says what: customers speak in bubbles, not in the chat, and every
 * spoken line of both mods has its translations.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CustomerSpeechGameTests {
    private CustomerSpeechGameTests() {
    }

    /**
     * Throws instead of returning. Inside succeedWhen, the throw means "not yet" and the check
     * runs again next tick; in a plain test it fails the test.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** A player that collects what it is told. */
    static final class Ear extends FakePlayer {
        /**
         * Every message sent to this player, in arrival order; never cleared, so checks see
         * everything heard since it joined.
         */
        final List<Component> heard = new ArrayList<>();

        Ear(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
        }

        @Override
        public void sendSystemMessage(Component message) {
            // Records the message instead of delivering it, so nothing reaches a real client.
            heard.add(message);
        }

        /**
         * An overload carrying the overlay flag records the same way, whatever the flag says.
         */
        public void sendSystemMessage(Component message, boolean overlay) {
            heard.add(message);
        }

        @Override
        public void displayClientMessage(Component message, boolean actionBar) {
            // Action-bar and chat messages sent this way also land in the same list.
            heard.add(message);
        }
    }

    /** What a player heard that counts as customer speech in the chat. */
    static List<Component> chatter(Ear ear) {
        // A message counts as customer chatter if its translation key is under either mod's line
        // prefix, or is the queue notice, or its plain text starts with "<". A till message such
        // as tcgpacks.store.register.paid_rich matches none of these and is not counted.
        return ear.heard.stream()
                .filter(m -> key(m).startsWith("tcgpacks.line.")
                        || key(m).startsWith("tycooncitizens.line.")
                        || key(m).equals("tcgpacks.store.customer.in_line")
                        // Plain chat in the "<name> text" form.
                        || m.getString().startsWith("<"))
                .toList();
    }

    static String key(Component text) {
        // Yields the empty string for null or untranslated text, so callers can use startsWith or
        // isEmpty without a null check.
        return text != null && text.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    // ---- The grumbling ----

    /**
     * A customer who finds the price too dear leaves unhappy, and says so in a
     * bubble rather than in the chat.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void grumbleIsABubbleNotChat(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();

        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        net.minecraft.world.item.ItemStack packs =
                BoosterPackItem.stack(StoreGameTests.set(), net.minecraft.util.RandomSource.create(8));
        packs.setCount(5);
        // Five boosters of the test set go on the shelf for her to consider.
        shelf.insert(packs);

        // Three times the market price, so she finds it too dear.
        Player owner = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setPrice(new Product(StoreGameTests.set().id(), Variant.UNLIMITED),
                Market.boosterPrice(level, StoreGameTests.set()) * 3);
        // Opens the store, which must be trading before a customer will shop; the check reports
        // the scan status if it is not.
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());
        // A listener in the store.
        Ear ear = new Ear(level, "Zuhoerer");
        // Stands the listener inside the store, using coordinates relative to the test structure.
        ear.moveTo(helper.absoluteVec(new Vec3(6.5, 2.0, 8.5)));
        // Added by hand to the level's player list so that anything broadcast to nearby players
        // reaches the Ear.
        level.players().add(ear);
        CitizenEntity c = Customer.spawn(level,
                helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(c != null, "customer role missing");

        // Every new bubble she shows, in order.
        List<String> said = new ArrayList<>();
        // Appends a key only when it differs from the last one recorded. A bubble held for forty
        // ticks is logged once, while A, B, A is logged as three entries.
        helper.onEachTick(() -> {
            String k = key(CitizenAPI.lastBubble(c));
            if (!k.isEmpty() && (said.isEmpty() || !said.get(said.size() - 1).equals(k))) {
                said.add(k);
            }
        });
        helper.succeedWhen(() -> {
            check("leave".equals(Customer.state(c)),
                    "waiting for her to leave, state " + Customer.state(c));
            // Takes the listener back out of the player list it was added to by hand; chatter is
            // then checked on what it already heard.
            level.players().remove(ear);
            check(chatter(ear).isEmpty(),
                    "nothing from her in the chat, heard " + chatter(ear));
            // The Grumbled flag in the customer's data marks that she judged the price too high.
            check(Customer.data(c).getBoolean("Grumbled"), "she found it too dear");
            check(said.stream().anyMatch(k -> k.startsWith("tcgpacks.line.leave_unhappy.")),
                    "leaving unhappy in a bubble, said " + said);
            // Removes the customer so she does not stay in the level once the test has passed.
            c.discard();
        });
    }

    // ---- The checkout ----

    /**
     * A rich customer buys cheap dear boosters and pays at the register: the
     * cashier hears only the till's line, her own words stay in bubbles.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void checkoutTalksInABubble(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();

        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        Product dear = CustomerKindGameTests.dearBooster(level);
        ItemStack packs = BoosterPackItem.stack(CardSets.get(dear.setId()), dear.variant(), RandomSource.create(9));
        packs.setCount(10);
        shelf.insert(packs);

        // A quarter of the market price, so she is glad to buy.
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // Unlike the grumble test, the sign gets an owner here, so its account exists to receive
        // the payment.
        sign.setOwner(owner);
        // Integer division by four, floored at 1. A market price of 3 gives 0, which becomes 1, so
        // the price is never zero.
        sign.setPrice(dear, Math.max(1L, Market.boosterPrice(level, CardSets.get(dear.setId()), dear.variant()) / 4));
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());
        // The one who serves her at the register.
        Ear cashier = new Ear(level, "Kassierer");
        cashier.moveTo(helper.absoluteVec(new Vec3(5.5, 2.0, 9.5)));
        level.players().add(cashier);
        CitizenEntity c = Customer.spawn(level,
                helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN),
                Shopper.Kind.RICH);
        check(c != null, "customer role missing");
        // Balance before the sale; a higher balance afterwards is the proof that she paid.
        long before = MoneyAPI.balance(level.getServer(), sign.account());

        // A one-element array so the lambda can change it. It ensures register.serve runs only on
        // the first retry that finds her ready, never again.
        boolean[] served = {false};
        List<String> said = new ArrayList<>();
        helper.onEachTick(() -> {
            String k = key(CitizenAPI.lastBubble(c));
            if (!k.isEmpty() && (said.isEmpty() || !said.get(said.size() - 1).equals(k))) {
                said.add(k);
            }
        });
        helper.succeedWhen(() -> {
            RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
            if (!served[0]) {
                // Until she is queuing and able to pay, the throw makes succeedWhen try again next
                // tick; the message shows her state, bubbles and cart size for diagnosis.
                if (!"queue".equals(Customer.state(c)) || !Customer.readyToPay(level, c, register)) {
                    throw new GameTestAssertException("waiting for her at the register, state "
                            + Customer.state(c) + ", said " + said + ", cart " + Customer.cart(level, c).size());
                }
                check(said.stream().anyMatch(k -> k.startsWith("tcgpacks.line.rich_enter.")),
                        "she came in with a bubble: " + said);
                check(chatter(cashier).isEmpty(),
                        "nothing from her in the chat while she shopped, heard " + chatter(cashier));
                // The cashier serves her. From now on only the payment and message checks below
                // run on each retry.
                register.serve(cashier);
                served[0] = true;
            }
            level.players().remove(cashier);
            check(MoneyAPI.balance(level.getServer(), sign.account()) > before, "paid");
            // Every tcgpacks message the cashier heard. There must be exactly one, and it must be
            // the rich customer's till line.
            List<Component> store = cashier.heard.stream().filter(m -> key(m).startsWith("tcgpacks.")).toList();
            check(store.size() == 1 && key(store.get(0)).equals("tcgpacks.store.register.paid_rich"),
                    "only the till's line for the cashier, heard " + store);
            check(chatter(cashier).isEmpty(),
                    "nothing from her in the chat, heard " + chatter(cashier));
            // After paying, her latest bubble must be a happy-haul line.
            check(key(CitizenAPI.lastBubble(c)).startsWith("tcgpacks.line.rich_haul."),
                    "her joy is a bubble: " + String.valueOf(CitizenAPI.lastBubble(c)));
            c.discard();
        });
    }

    /**
     * Matches positional placeholders such as %2$s and captures the index. Plain %s or %d is not
     * matched, so "%2$s gave %1$s" yields {1, 2}.
     */
    private static final java.util.regex.Pattern PLACEHOLDER =
            java.util.regex.Pattern.compile("%(\\d+)\\$s");

    /**
     * Every keyed line in the line files of both mods has a German and an
     * English translation with the same placeholders, and no broken text.
     * Lines of tcgpacks must all be keyed.
     */
    @GameTest(template = "gametest_platform")
    public static void everyLineIsTranslated(GameTestHelper helper) throws IOException {
        List<String> problems = new ArrayList<>();
        int keys = 0;
        for (String mod : List.of("tcgpacks", "tycooncitizens")) {
            // Language maps of the mod being scanned. A missing file gives an empty map, which the
            // next check turns into a failure.
            Map<String, String> de = lang(mod, "de_de");
            Map<String, String> en = lang(mod, "en_us");
            check(!de.isEmpty() && !en.isEmpty(), mod + ": language files found");
            for (Path file : lineFiles(mod)) {
                JsonObject root;
                try (Reader reader = Files.newBufferedReader(file)) {
                    root = JsonParser.parseReader(reader).getAsJsonObject();
                }
                // Line files without a lines object are skipped rather than reported.
                if (!root.has("lines")) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> occasion
                        : root.getAsJsonObject("lines").entrySet()) {
                    if (occasion.getKey().startsWith("_")) {
                        continue; // Notes, not occasions.
                    }
                    for (JsonElement line : occasion.getValue().getAsJsonArray()) {
                        // Bare strings and objects without a key are plain text lines. Only
                        // tcgpacks counts them as problems; the other mod may use them.
                        if (!line.isJsonObject() || !line.getAsJsonObject().has("key")) {
                            if (mod.equals("tcgpacks")) {
                                problems.add(file.getFileName() + ": a plain text line in "
                                        + occasion.getKey());
                            }
                            continue;
                        }
                        keys++;
                        String key = line.getAsJsonObject().get("key").getAsString();
                        // The namespace is the text before the first dot. Keys from the other mod
                        // are looked up in that mod's own language files.
                        String ns = key.substring(0, key.indexOf('.'));
                        Map<String, String> deHere = ns.equals(mod) ? de : lang(ns, "de_de");
                        Map<String, String> enHere = ns.equals(mod) ? en : lang(ns, "en_us");
                        if (!deHere.containsKey(key) || !enHere.containsKey(key)) {
                            // Names en_us when de_de has the key and de_de otherwise, so a key
                            // missing from both is reported as missing in de_de.
                            problems.add(key + " missing in "
                                    + (deHere.containsKey(key) ? "en_us" : "de_de"));
                            continue;
                        }
                        Set<String> pd = placeholders(deHere.get(key));
                        Set<String> pe = placeholders(enHere.get(key));
                        if (!pd.equals(pe)) {
                            problems.add(key + ": placeholders de " + pd + " en " + pe);
                        }
                        // %1$s names the player; the line's "player" flag must say so.
                        boolean player = line.getAsJsonObject().has("player")
                                && line.getAsJsonObject().get("player").getAsBoolean();
                        // For example, a text with %1$s whose line lacks "player": true, or a line
                        // flagged true whose text has no %1$s, is reported.
                        if (pd.contains("1") != player) {
                            problems.add(key + ": names the player = "
                                    + pd.contains("1") + ", \"player\" = " + player);
                        }
                        // Mis-decoded UTF-8, replacement characters or empty text.
                        for (String text : List.of(deHere.get(key), enHere.get(key))) {
                            if (text.contains("\u00c3") || text.contains("\ufffd") || text.isBlank()) {
                                problems.add(key + ": broken text \"" + text + "\"");
                            }
                        }
                    }
                }
            }
        }
        TCGPacks.LOGGER.info("Speech: {} line keys checked, {} problems", keys, problems.size());
        check(problems.isEmpty(), problems.size() + " problems: " + problems);
        // Guards against a vacuous pass: if no line files were found, problems would be empty, but
        // keys would stay below 200.
        check(keys >= 200, "all lines of both mods found, only " + keys);
        helper.succeed();
    }

    private static Set<String> placeholders(String text) {
        Set<String> out = new HashSet<>();
        Matcher m = PLACEHOLDER.matcher(text);
        // Collects every placeholder index found; a repeated index collapses into one set entry.
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }

    private static Path resource(String mod, String path) {
        // Fails with a clear message if the mod is not loaded, before findResource resolves the
        // path inside its mod file.
        IModFileInfo file = ModList.get().getModFileById(mod);
        check(file != null, "mod " + mod + " loaded");
        return file.getFile().findResource(path);
    }

    /** One mod's translations for one language, read from its mod file. */
    static Map<String, String> lang(String mod, String lang) throws IOException {
        Path path = resource(mod, "assets/" + mod + "/lang/" + lang + ".json");
        Map<String, String> out = new HashMap<>();
        // An absent file yields an empty map. For a foreign namespace, every key is then reported
        // as missing.
        if (!Files.exists(path)) {
            return out;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            for (var e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                // Each value is read as a string, so a nested object or array in the language file
                // throws and fails the test.
                out.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return out;
    }

    /** The mod's line files from both data folders. */
    private static List<Path> lineFiles(String mod) throws IOException {
        List<Path> out = new ArrayList<>();
        // Both data folders are scanned, and any folder that is not a directory is skipped; only
        // .json files are kept, in the order Files.list returns them.
        for (String dir : List.of("citizen_lines", "citizens")) {
            Path path = resource(mod, "data/" + mod + "/" + dir);
            if (Files.isDirectory(path)) {
                try (Stream<Path> files = Files.list(path)) {
                    files.filter(p -> p.toString().endsWith(".json")).forEach(out::add);
                }
            }
        }
        return out;
    }

}
