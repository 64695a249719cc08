/*
 * Registers the operator-only /tcgstock command tree and sends each branch to a handler that reads
 * or rewrites counters held by DistributorStock. Sets, prints and products resolve only if
 * DistributorStock lists a key for them; an unknown name sends a failure and returns 0. After a
 * name resolves, every handler except refill all also refuses when the stock factor is zero or
 * below, and refill all checks that alone. Writes only ever move the sold counter: setLeft turns a
 * wanted "left" into a sold count, then the handler rereads left, total and sold to build its
 * reply. Counts go back to Brigadier clamped into an int.
 */
package com.obnerel.tcgpacks.shop;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /tcgstock}: watch and set the distributor's stock. Operators only.
 *
 * <p>{@code <set>} names a set ({@code base1}), {@code <print>} a variant within it
 * ({@code 1st}), {@code <id>} a sealed product ({@code base1_theme_brushfire}).
 *
 * <ul>
 *   <li>{@code show <set>} / {@code show <set> <print>} / {@code show product <id>} — left / total
 *       and how many packs that buys;</li>
 *   <li>{@code refill <set>} / {@code refill <set> <print>} / {@code refill product <id>} — back to
 *       the full total;</li>
 *   <li>{@code refill all} — every stocked key, in one go;</li>
 *   <li>{@code set <set> <print> <n>} / {@code set product <id> <n>} — exactly {@code n} left.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class StockCommand {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private StockCommand() {}

    /** Every set the stock knows — prints are keyed {@code print:<set>:<variant>}. */
    private static final SuggestionProvider<CommandSourceStack> SETS = (ctx, b) ->
            SharedSuggestionProvider.suggest(setIds(), b);

    /** The prints of the {@code set} typed so far. */
    private static final SuggestionProvider<CommandSourceStack> PRINTS = (ctx, b) -> {
        // This provider is attached only under the set argument, so "set" has already been parsed;
        // an unknown set code gives no suggestions.
        CardSet set = CardSets.get(StringArgumentType.getString(ctx, "set"));
        List<String> out = new ArrayList<>();
        if (set != null) for (Variant v : prints(set)) out.add(v.id());
        return SharedSuggestionProvider.suggest(out, b);
    };

    /** Every sealed product the stock knows — keyed {@code product:<id>}. */
    private static final SuggestionProvider<CommandSourceStack> PRODUCTS = (ctx, b) -> {
        List<String> out = new ArrayList<>();
        // Only product keys are offered, with their prefix stripped; print keys are skipped.
        for (String k : DistributorStock.keys()) {
            if (k.startsWith("product:")) out.add(k.substring("product:".length()));
        }
        return SharedSuggestionProvider.suggest(out, b);
    };

    @SubscribeEvent
    static void registerCommands(RegisterCommandsEvent event) {
        // The tree is built in register so it can be applied to any dispatcher, not only the one
        // this event carries.
        register(event.getDispatcher());
    }

    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Sources below level 2 fail the requires check, so dispatching throws a syntax exception
        // rather than running a handler. The refill branches pass -1 as the wanted count, which
        // setLeft reads as "full"; the n argument is bounded at 0, so a typed count can never
        // reach that case.
        dispatcher.register(Commands.literal("tcgstock").requires(source -> source.hasPermission(2))

                .then(Commands.literal("show")
                        .then(Commands.literal("product")
                                .then(idArg().executes(ctx -> showProduct(ctx.getSource(), product(ctx)))))
                        .then(setArg().executes(ctx -> showSet(ctx.getSource(), set(ctx)))
                                .then(printArg().executes(ctx -> showPrint(ctx.getSource(), set(ctx), print(ctx))))))

                .then(Commands.literal("refill")
                        .then(Commands.literal("all").executes(ctx -> refillAll(ctx.getSource())))
                        .then(Commands.literal("product")
                                .then(idArg().executes(ctx -> setProduct(ctx.getSource(), product(ctx), -1))))
                        .then(setArg().executes(ctx -> refillSet(ctx.getSource(), set(ctx)))
                                .then(printArg().executes(ctx -> setPrint(ctx.getSource(), set(ctx), print(ctx), -1)))))

                .then(Commands.literal("set")
                        .then(Commands.literal("product")
                                .then(idArg().then(Commands.argument("n", LongArgumentType.longArg(0))
                                        .executes(ctx -> setProduct(ctx.getSource(), product(ctx), n(ctx))))))
                        .then(setArg().then(printArg()
                                .then(Commands.argument("n", LongArgumentType.longArg(0))
                                        .executes(ctx -> setPrint(ctx.getSource(), set(ctx), print(ctx), n(ctx))))))));
    }

    /**
     * word() reads a single token with no spaces, so set, print and product ids cannot contain
     * spaces.
     */
    private static ArgumentBuilder<CommandSourceStack, ?> setArg() {
        return Commands.argument("set", StringArgumentType.word()).suggests(SETS);
    }

    private static ArgumentBuilder<CommandSourceStack, ?> printArg() {
        return Commands.argument("print", StringArgumentType.word()).suggests(PRINTS);
    }

    private static ArgumentBuilder<CommandSourceStack, ?> idArg() {
        return Commands.argument("id", StringArgumentType.word()).suggests(PRODUCTS);
    }

    private static String set(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "set");
    }

    private static String print(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "print");
    }

    private static String product(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "id");
    }

    /**
     * longArg(0) rejects negatives at parse time, so n is always 0 or more.
     */
    private static long n(CommandContext<CommandSourceStack> ctx) {
        return LongArgumentType.getLong(ctx, "n");
    }

    // ---------------------------------------------------------------------------------------------
    // What may be named
    // ---------------------------------------------------------------------------------------------

    /** The set codes the stock knows, in first-print-key order. */
    static List<String> setIds() {
        // Several prints share one set, so a LinkedHashSet drops repeats and keeps the order in
        // which each set code first appears.
        Set<String> out = new LinkedHashSet<>();
        for (String k : DistributorStock.keys()) {
            if (k.startsWith("print:")) {
                String rest = k.substring("print:".length());
                // The set code runs up to the last colon; for example "print:base1:1st" leaves
                // "base1:1st" and then "base1".
                out.add(rest.substring(0, rest.lastIndexOf(':')));
            }
        }
        return new ArrayList<>(out);
    }

    /** The prints {@linkplain DistributorStock stocks} of {@code set}, in set order. */
    static List<Variant> prints(CardSet set) {
        List<Variant> out = new ArrayList<>();
        // Order follows set.variants(); a variant is kept only when its print key is one
        // DistributorStock reports.
        for (Variant v : set.variants()) {
            if (DistributorStock.keys().contains(DistributorStock.printKey(set, v))) out.add(v);
        }
        return out;
    }

    private static CardSet findSet(CommandSourceStack source, String id) {
        CardSet set = CardSets.get(id);
        // A set that exists but has no stocked prints is reported as unknown too.
        if (set != null && !prints(set).isEmpty()) return set;
        source.sendFailure(Component.translatable("tcgpacks.command.stock.unknown_set", id));
        return null;
    }

    private static Variant findPrint(CommandSourceStack source, CardSet set, String id) {
        // An id that names a real variant still fails unless this set stocks it; the failure lists
        // the stocked print ids, joined by ", ".
        Variant v = Variant.byId(id);
        if (v != null && prints(set).contains(v)) return v;
        List<String> ids = new ArrayList<>();
        prints(set).forEach(p -> ids.add(p.id()));
        source.sendFailure(Component.translatable("tcgpacks.command.stock.unknown_print",
                set.id(), id, String.join(", ", ids)));
        return null;
    }

    private static SealedProduct findProduct(CommandSourceStack source, String id) {
        SealedProduct p = CardSets.product(id);
        // The product must both exist and have a stock key.
        if (p != null && DistributorStock.keys().contains(DistributorStock.productKey(p))) return p;
        source.sendFailure(Component.translatable("tcgpacks.command.stock.unknown_product", id));
        return null;
    }

    /** A factor of {@code 0} or less switches the stock off — there is nothing to show or set. */
    private static boolean limited(CommandSourceStack source) {
        // Written as a negation so that a NaN factor still counts as limited; only a real value of
        // 0 or below switches the stock off.
        if (!(DistributorStock.factor() <= 0.0)) return true;
        source.sendFailure(Component.translatable("tcgpacks.command.stock.unlimited"));
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // Messages
    // ---------------------------------------------------------------------------------------------

    private static Component printLine(MinecraftServer server, CardSet set, Variant v) {
        // The arguments are set name, print label, set id, print id, left, total, packs, sold.
        // Packs is integer division of left by packs(set), so 95 left at 10 per pack shows 9.
        String key = DistributorStock.printKey(set, v);
        long total = DistributorStock.total(key);
        long left = DistributorStock.left(server, key);
        return Component.translatable("tcgpacks.command.stock.print",
                set.displayName(), v.label(set), set.id(), v.id(),
                left, total, left / DistributorStock.packs(set), DistributorStock.sold(server, key));
    }

    // ---------------------------------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------------------------------

    private static int showPrint(CommandSourceStack source, String setId, String printId) {
        CardSet set = findSet(source, setId);
        // The print is looked up only once the set is found, so at most one failure message is
        // sent.
        Variant v = set == null ? null : findPrint(source, set, printId);
        // Unknown names are reported before the factor is checked, so the off-state message
        // appears only for valid names.
        if (v == null || !limited(source)) return 0;
        // The line is built before the lambda, so the supplier hands back a finished component.
        Component line = printLine(source.getServer(), set, v);
        source.sendSuccess(() -> line, false);
        // The return value is the units left, read again from DistributorStock.
        return clamp(DistributorStock.left(source.getServer(), DistributorStock.printKey(set, v)));
    }

    /** Every print of the set. */
    private static int showSet(CommandSourceStack source, String setId) {
        CardSet set = findSet(source, setId);
        if (set == null || !limited(source)) return 0;
        // The return value is the sum of units left over every stocked print, clamped to int.
        long sum = 0;
        for (Variant v : prints(set)) {
            Component line = printLine(source.getServer(), set, v);
            source.sendSuccess(() -> line, false);
            sum += DistributorStock.left(source.getServer(), DistributorStock.printKey(set, v));
        }
        return clamp(sum);
    }

    private static int showProduct(CommandSourceStack source, String id) {
        SealedProduct p = findProduct(source, id);
        if (p == null || !limited(source)) return 0;
        String key = DistributorStock.productKey(p);
        MinecraftServer server = source.getServer();
        long left = DistributorStock.left(server, key);
        Component line = Component.translatable("tcgpacks.command.stock.product",
                p.displayName(), p.id(), left, DistributorStock.total(key), DistributorStock.sold(server, key));
        source.sendSuccess(() -> line, false);
        return clamp(left);
    }

    // ---------------------------------------------------------------------------------------------
    // Setting
    // ---------------------------------------------------------------------------------------------

    /** Left {@code < 0} refills; otherwise exactly {@code left} remain (clamped to the total). */
    private static long setLeft(MinecraftServer server, String key, long left) {
        long total = DistributorStock.total(key);
        // A negative left means refill, so sold becomes 0. Otherwise sold is total minus the
        // wanted count, capped at total: with total 120, asking for 50 gives sold 70, asking for 0
        // gives 120 and asking for 99999999 gives 0. max(0, …) keeps sold from going negative if
        // total is negative.
        long sold = left < 0 ? 0 : Math.max(0, total - Math.min(left, total));
        DistributorStock.setSold(server, key, sold);
        // What is returned is the left DistributorStock now reports, not the value that was asked
        // for.
        return DistributorStock.left(server, key);
    }

    private static int setPrint(CommandSourceStack source, String setId, String printId, long left) {
        CardSet set = findSet(source, setId);
        Variant v = set == null ? null : findPrint(source, set, printId);
        if (v == null || !limited(source)) return 0;
        // The write comes before printLine, so the reply shows the new numbers.
        long now = setLeft(source.getServer(), DistributorStock.printKey(set, v), left);
        Component line = printLine(source.getServer(), set, v);
        // The sign of left picks "refilled" or "changed", and true lets the change be logged to
        // admins.
        source.sendSuccess(() -> Component.translatable(left < 0
                ? "tcgpacks.command.stock.refilled" : "tcgpacks.command.stock.changed", line), true);
        return clamp(now);
    }

    /** Every print of the set. */
    private static int refillSet(CommandSourceStack source, String setId) {
        CardSet set = findSet(source, setId);
        if (set == null || !limited(source)) return 0;
        long sum = 0;
        for (Variant v : prints(set)) {
            // Each print is refilled in turn, and the new left of each is added to the returned
            // sum.
            sum += setLeft(source.getServer(), DistributorStock.printKey(set, v), -1);
            Component line = printLine(source.getServer(), set, v);
            source.sendSuccess(() -> Component.translatable("tcgpacks.command.stock.refilled", line), true);
        }
        return clamp(sum);
    }

    private static int setProduct(CommandSourceStack source, String id, long left) {
        SealedProduct p = findProduct(source, id);
        if (p == null || !limited(source)) return 0;
        MinecraftServer server = source.getServer();
        String key = DistributorStock.productKey(p);
        long now = setLeft(server, key, left);
        // The reply uses the left that setLeft returned, but reads total and sold fresh.
        Component line = Component.translatable("tcgpacks.command.stock.product",
                p.displayName(), p.id(), now, DistributorStock.total(key), DistributorStock.sold(server, key));
        source.sendSuccess(() -> Component.translatable(left < 0
                ? "tcgpacks.command.stock.refilled" : "tcgpacks.command.stock.changed", line), true);
        return clamp(now);
    }

    private static int refillAll(CommandSourceStack source) {
        if (!limited(source)) return 0;
        // The count returned is the number of stock keys, not the number that actually changed.
        DistributorStock.refillAll(source.getServer());
        int n = DistributorStock.keys().size();
        source.sendSuccess(() -> Component.translatable("tcgpacks.command.stock.refilled_all", n), true);
        return n;
    }

    private static int clamp(long n) {
        // Negatives become 0 and large values stop at Integer.MAX_VALUE; for example 3000000000
        // becomes 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, n));
    }
}
