package com.obnerel.tcgpacks.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.store.Product;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The world's bottleneck. Prints are not infinite: each comes in a finite
 * number of displays, and once those are sold out the shop has none left until
 * the stock is refilled.
 *
 * <h3>Amounts generate out of the data</h3>
 * Each set's quantity is derived from the dates it already carries (between
 * {@code from} and {@code until}), its group, its variant, and whether it is a
 * booster print or a sealed product.
 *
 * <p>The rates and weights come from the bundled {@code tcgpacks/stock.json};
 * its {@code overrides} fix the amount of a single print or product directly.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class DistributorStock {

    public static final String DATA_NAME = "tcgpacks_distributor_stock";
    /** A total or amount left meaning the key is not stock-limited. */
    public static final long UNLIMITED = -1L;

    /** Average length of a month in days. */
    private static final double DAYS_PER_MONTH = 30.4375;
    /** The conventional booster-box count when a set has no Box record. */
    private static final int DEFAULT_PACKS = 36;

    /** Per-piece keys to what the player may still take, arriving via ShopStockPayload. */
    private static final Map<String, Long> CLIENT = new ConcurrentHashMap<>();

    private static Rule rule;
    private static Map<String, Long> baseTotals;

    private DistributorStock() {
    }

    /** The key for one print of one set. Variant ids travel raw, never translated. */
    public static String printKey(CardSet set, Variant variant) {
        return "print:" + set.id() + ":" + variant.id();
    }

    /** The key for a sealed product that is stocked as itself rather than through its boxes. */
    public static String productKey(SealedProduct product) {
        return "product:" + product.id();
    }

    // ───────────────────────────── rule ─────────────────────────────

    /** The rates and weights read from {@code tcgpacks/stock.json}. */
    record Rule(Map<String, Double> displaysPerMonth, Map<String, Double> printFactor, int minDisplays,
                Map<String, Double> productsPerMonth, double importFactor, int minProducts,
                double openEndMonths, Map<String, Long> overrides) {

        static Rule load() {
            try (InputStream in = DistributorStock.class.getResourceAsStream("/tcgpacks/stock.json")) {
                // A missing resource or missing field surfaces through the catch below as an
                // IllegalStateException.
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                Map<String, Long> overrides = new HashMap<>();
                o.getAsJsonObject("overrides").entrySet()
                        .forEach(e -> overrides.put(e.getKey(), e.getValue().getAsLong()));
                return new Rule(doubles(o.getAsJsonObject("displaysPerMonth")),
                        doubles(o.getAsJsonObject("printFactor")), o.get("minDisplays").getAsInt(),
                        doubles(o.getAsJsonObject("productsPerMonth")), o.get("importFactor").getAsDouble(),
                        o.get("minProducts").getAsInt(), o.get("openEndMonths").getAsDouble(), overrides);
            } catch (Exception e) {
                throw new IllegalStateException("tcgpacks/stock.json unreadable", e);
            }
        }

        private static Map<String, Double> doubles(JsonObject o) {
            Map<String, Double> out = new HashMap<>();
            o.entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsDouble()));
            return out;
        }
    }

    static synchronized Rule rule() {
        if (rule == null) {
            // If loading throws, rule stays null and the next call tries again.
            rule = Rule.load();
        }
        return rule;
    }

    /**
     * The stock-relevant product line of a set; non-English sets count as imports.
     * A set belongs to exactly one group.
     */
    public static String group(CardSet set) {
        // The first matching flag wins, so a non-English sport set counts as "sport", not
        // "import".
        return set.sport() ? "sport"
                : set.duel() ? "duel"
                : set.arcane() ? "arcane"
                : set.antique() ? "antique"
                : !set.english() ? "import"
                : set.modern() ? "modern" : "vintage";
    }

    private static double months(LocalDate from, @Nullable LocalDate until) {
        if (until == null) {
            return rule().openEndMonths();
        }
        // Both ends count as days, and anything shorter than a month counts as one. A 61-day span
        // gives 62 / 30.4375 ≈ 2.04 months.
        return Math.max(1.0, (ChronoUnit.DAYS.between(from, until) + 1) / DAYS_PER_MONTH);
    }

    public static long ruleDisplays(CardSet set, Variant variant) {
        Rule r = rule();
        // Print overrides use "set:variant" without the "print:" prefix, unlike product overrides,
        // and they bypass the minDisplays floor.
        Long fixed = r.overrides().get(set.id() + ":" + variant.id());
        if (fixed != null) {
            return fixed;
        }
        CardSet.Print print = set.print(variant);
        if (print == null) {
            // A variant this set never printed gets no displays.
            return 0;
        }
        double perMonth = r.displaysPerMonth().getOrDefault(group(set), 40.0);
        double factor = r.printFactor().getOrDefault(variant.id(), 1.0);
        // With 40 per month, 3 months and factor 0.5, this gives 60 displays, or minDisplays if
        // that is larger.
        return Math.max(r.minDisplays(), Math.round(perMonth * months(print.from(), print.until()) * factor));
    }

    public static long ruleProducts(SealedProduct product) {
        Rule r = rule();
        Long fixed = r.overrides().get(productKey(product));
        if (fixed != null) {
            return fixed;
        }
        double perMonth = r.productsPerMonth().getOrDefault(product.kind(),
                r.productsPerMonth().getOrDefault("_default", 40.0));
        // The import factor applies only to products tied to a non-English set; products without a
        // set are never scaled.
        double factor = product.set() != null && !product.set().english() ? r.importFactor() : 1.0;
        return Math.max(r.minProducts(), Math.round(perMonth * months(product.from(), product.until()) * factor));
    }

    /** The per-piece ceiling for every limited key, before the configured factor. */
    static synchronized Map<String, Long> baseTotals() {
        // Built once and cached, so later changes to sets or stock.json are not picked up. The
        // configured factor is applied per call in total().
        if (baseTotals == null) {
            Map<String, Long> out = new LinkedHashMap<>();
            for (CardSet set : CardSets.all()) {
                if (!set.inShops() || !set.hasBoosters()) {
                    continue;
                }
                for (Variant v : set.variants()) {
                    if (set.print(v) == null) {
                        continue;
                    }
                    // The total is counted in packs, not displays: 60 displays of a 36-pack box
                    // gives 2160.
                    out.put(printKey(set, v), ruleDisplays(set, v) * (long) packs(set));
                }
            }
            for (SealedProduct p : CardSets.products()) {
                // Products with boxes stock through their prints; everything else
                // is stocked as itself, one unit at a time.
                if (p.boxes().isEmpty() && p.inShops()) {
                    out.put(productKey(p), ruleProducts(p));
                }
            }
            baseTotals = Collections.unmodifiableMap(out);
        }
        return baseTotals;
    }

    public static int packs(CardSet set) {
        // A missing box, or one with zero or fewer packs, falls back to 36.
        return set.box() != null && set.box().packs() > 0 ? set.box().packs() : DEFAULT_PACKS;
    }

    // ─────────────────────────── the total ────────────────────────────

    /** The factor applied to the quantities generated from the data. */
    public static double factor() {
        return Config.STOCK_FACTOR.get();
    }

    /** The per-piece ceiling, or UNLIMITED when stock is switched off or the key is not limited. */
    public static long total(String key) {
        double f = factor();
        Long base = baseTotals().get(key);
        // A factor of zero or less switches stock off for every key at once.
        if (f <= 0.0 || base == null) {
            return UNLIMITED;
        }
        // A positive factor never rounds a limited key down to zero. Base 2160 at factor 0.5 gives
        // 1080; at 0.0001 it gives 1, not 0.
        return Math.max(1, Math.round(base * f));
    }

    // ───────────────────────────── reads ──────────────────────────────

    /** {@link #left(MinecraftServer, String)} on the server and the last payload client-side. */
    public static long left(Level level, String key) {
        if (level instanceof ServerLevel server) {
            return left(server.getServer(), key);
        }
        // Client-side, a key absent from the last payload reads as unlimited.
        return CLIENT.getOrDefault(key, UNLIMITED);
    }

    /** What the player may still take from this key (UNLIMITED when ungoverned). */
    public static long left(MinecraftServer server, String key) {
        long total = total(key);
        if (total == UNLIMITED) {
            return UNLIMITED;
        }
        // Sold can exceed the total after setSold or a lowered factor, so the result is floored at
        // zero.
        return Math.max(0, total - data(server).sold(key));
    }

    /** Whole pieces a player can take right now — bounded by the thinnest line in the mix. */
    public static int pieces(Level level, Map<String, Long> perPiece) {
        // Starting at Integer.MAX_VALUE keeps the int cast exact; when every key is unlimited or
        // draws nothing, this maximum is the result.
        long n = Integer.MAX_VALUE;
        for (Map.Entry<String, Long> e : perPiece.entrySet()) {
            long left = left(level, e.getKey());
            if (left != UNLIMITED && e.getValue() > 0) {
                // Whole pieces only: 100 packs left at 36 per display gives 2.
                n = Math.min(n, left / e.getValue());
            }
        }
        return (int) n;
    }

    public static int pieces(Level level, CardSet set, Variant variant, boolean display) {
        return pieces(level, perPiece(set, variant, display));
    }

    /** What one booster or display of a print draws from stock, in packs. */
    public static Map<String, Long> perPiece(CardSet set, Variant variant, boolean display) {
        return Map.of(printKey(set, variant), display ? (long) packs(set) : 1L);
    }

    /** What one sealed product draws: the product itself, or the packs of the boxes it contains. */
    public static Map<String, Long> perPiece(SealedProduct product) {
        if (!product.boxes().isEmpty()) {
            Map<String, Long> out = new LinkedHashMap<>();
            for (SealedProduct.BoxEntry e : product.boxes()) {
                CardSet set = CardSets.get(e.set());
                // Boxes of unknown sets are skipped.
                if (set != null) {
                    // Merging sums entries for the same print: two boxes of a 36-pack set give 72.
                    out.merge(printKey(set, e.variant()), (long) e.count() * packs(set), Long::sum);
                }
            }
            return out;
        }
        return Map.of(productKey(product), 1L);
    }

    /** What one shop product draws; cards and graded slabs draw nothing. */
    public static Map<String, Long> perPiece(Product p) {
        if (p == null || p.isCard() || p.isGraded()) {
            return Map.of();
        }
        if (p.isSealed()) {
            SealedProduct sp = p.sealedProduct();
            return sp == null ? Map.of() : perPiece(sp);
        }
        CardSet set = p.set();
        return set == null ? Map.of() : perPiece(set, p.variant(), p.isDisplay());
    }

    /** Every stock-limited key. */
    public static Set<String> keys() {
        return baseTotals().keySet();
    }

    // ───────────────────────────── writes ─────────────────────────────

    /** Draws count pieces from the distributor if all of them are available. */
    public static boolean take(ServerLevel level, Map<String, Long> perPiece, int count) {
        if (count > 0 && pieces(level, perPiece) >= count) {
            add(level.getServer(), perPiece, count);
            return true;
        }
        // A count of zero or less draws nothing and still reports success.
        return count <= 0;
    }

    /** Draws count pieces, capped at what the distributor still has. */
    public static void takeUpTo(ServerLevel level, Map<String, Long> perPiece, int count) {
        if (count > 0) {
            // No availability check here: Data.add clamps each key at its total, so a larger count
            // just sells the key out.
            add(level.getServer(), perPiece, count);
        }
    }

    private static void add(MinecraftServer server, Map<String, Long> perPiece, int count) {
        Data data = data(server);
        Map<String, Long> changed = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : perPiece.entrySet()) {
            long total = total(e.getKey());
            if (total == UNLIMITED) {
                // Unlimited keys are neither recorded nor sent.
                continue;
            }
            data.add(e.getKey(), e.getValue() * count, total);
            // Read after the draw so the payload carries the post-draw amount.
            changed.put(e.getKey(), left(server, e.getKey()));
        }
        if (!changed.isEmpty()) {
            // Stock is shared by the whole world, so every change goes to every player.
            PacketDistributor.sendToAllPlayers(ShopStockPayload.of(changed, false));
        }
    }

    /** Admin read of how much has left the distributor. */
    public static long sold(MinecraftServer server, String key) {
        return data(server).sold(key);
    }

    /** Set what has left the distributor and tell every player. */
    public static void setSold(MinecraftServer server, String key, long units) {
        data(server).set(key, units);
        long left = left(server, key);
        PacketDistributor.sendToAllPlayers(ShopStockPayload.of(Map.of(key, left), false));
    }

    /** Refills every key and sends the full picture to every player. */
    public static void refillAll(MinecraftServer server) {
        Data data = data(server);
        // Iterates a copy because set(key, 0) removes entries from sold.
        for (String key : new ArrayList<>(data.sold.keySet())) {
            data.set(key, 0);
        }
        Map<String, Long> all = new LinkedHashMap<>();
        for (String key : baseTotals().keySet()) {
            // Only keys that are currently limited are sent; sold entries for keys no longer in
            // the totals are cleared but not reported.
            all.put(key, left(server, key));
        }
        // Marked full so clients drop every stale entry before applying.
        PacketDistributor.sendToAllPlayers(ShopStockPayload.of(all, true));
    }

    // ─────────────────────── client sync + data ───────────────────────

    /** Sends the player the full picture of what every key has left. */
    public static void sendAll(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        Map<String, Long> all = new LinkedHashMap<>();
        for (String key : baseTotals().keySet()) {
            all.put(key, left(server, key));
        }
        PacketDistributor.sendToPlayer(player, ShopStockPayload.of(all, true));
    }

    /** Client received the world's truth; full replaces, a delta only touches what it names. */
    static void receive(ShopStockPayload payload) {
        if (payload.full()) {
            CLIENT.clear();
        }
        List<String> keys = payload.keys();
        for (int i = 0; i < keys.size(); i++) {
            // keys and left are parallel lists, matched by index.
            CLIENT.put(keys.get(i), payload.left().get(i));
        }
    }

    @SubscribeEvent
    static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Stock state persists across a relog; the client's memory of it does not.
            sendAll(player);
        }
    }

    static Data data(MinecraftServer server) {
        // Stored on the overworld, so there is one stock per server, shared by all dimensions.
        return server.overworld().getDataStorage()
                .computeIfAbsent(Data.FACTORY, DATA_NAME);
    }

    /**
     * What has already left the distributor, keyed per piece. With the total
     * generated rather than stored, this is the entire persistent state of
     * stock.
     */
    public static final class Data extends SavedData {

        /**
         * Created empty when the world has no saved stock yet.
         */
        static final SavedData.Factory<Data> FACTORY = new SavedData.Factory<>(Data::new, Data::load, null);

        private final Map<String, Long> sold = new HashMap<>();

        public static Data load(CompoundTag tag, HolderLookup.Provider registries) {
            Data data = new Data();
            CompoundTag s = tag.getCompound("Sold");
            for (String key : s.getAllKeys()) {
                data.sold.put(key, s.getLong(key));
            }
            return data;
        }

        long sold(String key) {
            return sold.getOrDefault(key, 0L);
        }

        void add(String key, long units, long total) {
            // Drawing stock never runs past the total.
            long before = sold(key);
            // Caps the new amount at the total, but never lowers an amount already past it
            // (possible after setSold or a smaller factor). With total 36: before 30 plus 10 gives
            // 36; before 50 stays 50.
            long after = Math.min(Math.max(before, total), before + units);
            set(key, after);
        }

        void set(String key, long units) {
            // Zero or less removes the entry; sold() reads a missing key as 0, so the saved tag
            // holds only nonzero amounts.
            if (units <= 0) {
                sold.remove(key);
            } else {
                sold.put(key, units);
            }
            setDirty();
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag s = new CompoundTag();
            // Sorted so identical state is byte-identical on disk.
            List<String> keys = new ArrayList<>(sold.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                s.putLong(key, sold.get(key));
            }
            tag.put("Sold", s);
            return tag;
        }
    }
}
