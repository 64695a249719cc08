/*
 * GameTests that run /tcgstock through the server's own dispatcher from a source that captures
 * every message, and check return values, message keys and sold counters. Each test saves the
 * STOCK_FACTOR config and the sold counts it touches, sets the factor to 1.0 so the stock is live,
 * and puts both back in finally. The first test walks show, refill and set on one print, then a
 * sealed product, a whole-set refill, unknown names and factor 0. The second checks refill all,
 * and the third checks that levels 0 and 1 are refused without changing anything.
 */
package com.obnerel.tcgpacks.shop;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The {@code /tcgstock} contract — lookups by set and print, sealed products separate, and
 * operator levels enforced. "set" and "refill" amount to moving the sold counter; a level-0/1
 * source is refused.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class StockCommandGameTests {

    /**
     * Every test runs in this one structure template.
     */
    private static final String TEMPLATE = "gametest_platform";

    private StockCommandGameTests() {}

    private static void check(boolean condition, String message) {
        // Throwing GameTestAssertException fails the running test with the message.
        if (!condition) throw new GameTestAssertException(message);
    }

    /** Receives everything the command reports. */
    private static final class Listener implements CommandSource {
        /**
         * Successes and failures both arrive through sendSystemMessage, in order.
         */
        final List<Component> messages = new ArrayList<>();

        @Override
        public void sendSystemMessage(Component component) {
            messages.add(component);
        }

        @Override
        public boolean acceptsSuccess() {
            // Both kinds of message are accepted, so failure keys can be checked as well.
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            // Returning false keeps logged replies from being relayed to admins, so only this
            // listener receives them.
            return false;
        }

        /** The translation key of the last message — unwrapping it from its first sibling if needed. */
        String lastKey() {
            // An empty string is the answer when nothing was received, and when no translation key
            // is found.
            if (messages.isEmpty()) return "";
            Component c = messages.get(messages.size() - 1);
            // A message whose own contents are not translatable but that has children is read
            // through its first sibling, where the translatable part sits.
            if (!(c.getContents() instanceof TranslatableContents) && !c.getSiblings().isEmpty()) {
                c = c.getSiblings().get(0);
            }
            return c.getContents() instanceof TranslatableContents t ? t.getKey() : "";
        }
    }

    /** A command source at {@code permission} level, speaking into {@code listener}. */
    private static CommandSourceStack source(GameTestHelper helper, Listener listener, int permission) {
        // The source sits at the origin with the given permission level, a fixed name, the test
        // level's server and no entity.
        return new CommandSourceStack(listener, Vec3.ZERO, Vec2.ZERO, helper.getLevel(), permission,
                "stock_test", Component.literal("stock_test"), helper.getLevel().getServer(), null);
    }

    private static int run(MinecraftServer server, CommandSourceStack source, String command) {
        try {
            // The command's int result is returned; a syntax exception, including a failed
            // permission check, fails the test instead.
            return server.getCommands().getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            throw new GameTestAssertException("/" + command + " failed: " + e.getMessage());
        }
    }

    private static Map<String, Long> soldNow(MinecraftServer server) {
        // Only nonzero counts are recorded; restore treats any key missing from the map as 0.
        Map<String, Long> out = new HashMap<>();
        for (String key : DistributorStock.keys()) {
            long sold = DistributorStock.sold(server, key);
            if (sold != 0) out.put(key, sold);
        }
        return out;
    }

    private static void restore(MinecraftServer server, Map<String, Long> before) {
        for (String key : DistributorStock.keys()) {
            // Only keys whose counter differs are written back.
            long want = before.getOrDefault(key, 0L);
            if (DistributorStock.sold(server, key) != want) DistributorStock.setSold(server, key, want);
        }
    }

    @GameTest(template = TEMPLATE)
    public static void showSetAndRefill(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        CardSet base = CardSets.get("base1");
        String print = DistributorStock.printKey(base, Variant.FIRST_EDITION);
        SealedProduct deck = CardSets.product("base1_theme_brushfire");
        String product = DistributorStock.productKey(deck);
        Map<String, Long> before = soldNow(server);
        // The configured factor is saved so finally can put it back.
        double factor = Config.STOCK_FACTOR.get();
        try {
            Config.STOCK_FACTOR.set(1.0);
            Listener out = new Listener();
            CommandSourceStack op = source(helper, out, 2);

            long total = DistributorStock.total(print);
            // With 100 sold, show must report total - 100.
            DistributorStock.setSold(server, print, 100);

            check(run(server, op, "tcgstock show base1 1st") == total - 100, "show = units left");
            check("tcgpacks.command.stock.print".equals(out.lastKey()), "show says the print line: " + out.messages);
            // Indices 4, 5 and 7 are left, total and sold in printLine's order. They are boxed
            // Longs, so they must be compared with long values; 100L matters because an Integer
            // 100 would not equal Long 100.
            Object[] args = ((TranslatableContents) out.messages.get(out.messages.size() - 1)
                    .getContents()).getArgs();
            // Set name, print label, set id, print id, left, total, packs, sold.
            check(args[4].equals(total - 100) && args[5].equals(total) && args[7].equals(100L),
                    "left/total/sold in the line: " + Arrays.toString(args));

            // The whole-set show adds the left of every other base1 print on top of this one,
            // hence >= rather than ==.
            check(run(server, op, "tcgstock show base1") >= total - 100, "show of the whole set lists every print");

            // Refill sets sold to 0, so left is the full total.
            check(run(server, op, "tcgstock refill base1 1st") == total, "refill returns the full stock");
            check(DistributorStock.sold(server, print) == 0, "refill: nothing sold");
            check("tcgpacks.command.stock.refilled".equals(out.lastKey()), "refill says so");

            // Asking for 50 left sets sold to total - 50.
            check(run(server, op, "tcgstock set base1 1st 50") == 50, "set returns what is left");
            check(DistributorStock.left(server, print) == 50 && DistributorStock.sold(server, print) == total - 50,
                    "set leaves 50");
            check("tcgpacks.command.stock.changed".equals(out.lastKey()), "set says so");

            // 0 left means sold equals total; a count above the total is capped, so sold becomes
            // 0.
            run(server, op, "tcgstock set base1 1st 0");
            check(DistributorStock.left(server, print) == 0, "set 0 = sold out");
            run(server, op, "tcgstock set base1 1st 99999999");
            check(DistributorStock.left(server, print) == total && DistributorStock.sold(server, print) == 0,
                    "more than the total = full");

            // A sealed product stocks separately from any of its cards.
            long productTotal = DistributorStock.total(product);
            // The product key is written on its own; no print key is involved.
            check(run(server, op, "tcgstock set product " + deck.id() + " 7") == 7
                    && DistributorStock.left(server, product) == 7, "set product leaves 7");
            check(run(server, op, "tcgstock show product " + deck.id()) == 7, "show product = 7");
            check("tcgpacks.command.stock.product".equals(out.lastKey()), "show product says the product line");
            run(server, op, "tcgstock refill product " + deck.id());
            check(DistributorStock.left(server, product) == productTotal, "refill product = full");

            // Whole set in one go, and unknown things are answered, not guessed at.
            for (Variant v : StockCommand.prints(base)) DistributorStock.setSold(server, DistributorStock.printKey(base, v), 5);
            run(server, op, "tcgstock refill base1");
            for (Variant v : StockCommand.prints(base)) {
                check(DistributorStock.sold(server, DistributorStock.printKey(base, v)) == 0,
                        "refill set: " + v.id());
            }
            // The message count is taken here so the unknown-set case can be shown to send exactly
            // one message.
            int before0 = out.messages.size();
            check(run(server, op, "tcgstock show no_such_set") == 0, "unknown set: 0");
            check("tcgpacks.command.stock.unknown_set".equals(out.lastKey())
                    && out.messages.size() == before0 + 1, "unknown set says so");
            check(run(server, op, "tcgstock set base1 no_such_print 5") == 0
                    && "tcgpacks.command.stock.unknown_print".equals(out.lastKey()), "unknown print says so");
            check(run(server, op, "tcgstock refill product no_such_product") == 0
                    && "tcgpacks.command.stock.unknown_product".equals(out.lastKey()), "unknown product says so");

            // A factor of 0 switches the stock off and the command refuses to change it.
            Config.STOCK_FACTOR.set(0.0);
            // The counter is set directly while the factor is 0; the refill below must then leave
            // it at 3.
            DistributorStock.setSold(server, print, 3);
            check(run(server, op, "tcgstock refill base1 1st") == 0
                    && "tcgpacks.command.stock.unlimited".equals(out.lastKey()), "factor 0: unlimited");
            check(DistributorStock.sold(server, print) == 3, "factor 0: nothing changed");
        } finally {
            // The factor is restored first, then every counter the test may have moved.
            Config.STOCK_FACTOR.set(factor);
            restore(server, before);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void refillAllEmptiesEveryKey(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        String print = DistributorStock.printKey(CardSets.get("base1"), Variant.UNLIMITED);
        String product = DistributorStock.productKey(CardSets.product("base1_theme_brushfire"));
        Map<String, Long> before = soldNow(server);
        double factor = Config.STOCK_FACTOR.get();
        try {
            Config.STOCK_FACTOR.set(1.0);
            DistributorStock.setSold(server, print, 40);
            DistributorStock.setSold(server, product, 2);
            Listener out = new Listener();
            // Refill all returns the number of stock keys, which must match keys().size().
            int n = run(server, source(helper, out, 2), "tcgstock refill all");
            check(n == DistributorStock.keys().size(), "refill all names every key: " + n);
            // An empty map means every sold counter is back to 0.
            check(soldNow(server).isEmpty(), "nothing sold anywhere");
            check("tcgpacks.command.stock.refilled_all".equals(out.lastKey()), "refill all says so");
        } finally {
            Config.STOCK_FACTOR.set(factor);
            restore(server, before);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void refusedWithoutOperator(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        String print = DistributorStock.printKey(CardSets.get("base1"), Variant.FIRST_EDITION);
        long soldBefore = DistributorStock.sold(server, print);
        double factor = Config.STOCK_FACTOR.get();
        try {
            Config.STOCK_FACTOR.set(1.0);
            DistributorStock.setSold(server, print, 10);
            // Each command is tried at levels 0 and 1, and show is included: the requires check
            // blocks reading as well as writing.
            for (int level : new int[]{0, 1}) {
                CommandSourceStack player = source(helper, new Listener(), level);
                for (String cmd : new String[]{"tcgstock refill all", "tcgstock refill base1 1st",
                        "tcgstock set base1 1st 1", "tcgstock show base1 1st"}) {
                    boolean refused = false;
                    try {
                        // A refused source makes the dispatcher throw a syntax exception, which
                        // counts as the expected outcome here.
                        server.getCommands().getDispatcher().execute(cmd, player);
                    } catch (CommandSyntaxException e) {
                        refused = true;
                    }
                    check(refused, "level " + level + " may not run /" + cmd);
                }
            }
            check(DistributorStock.sold(server, print) == 10, "nothing changed");
        } finally {
            Config.STOCK_FACTOR.set(factor);
            // This test writes only this one key, so only its counter is put back.
            DistributorStock.setSold(server, print, soldBefore);
        }
        helper.succeed();
    }
}
