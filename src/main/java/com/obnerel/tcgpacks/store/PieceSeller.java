package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.auction.AuctionHouse;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.seller.SellerAPI;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Sellers who bring one collectible of a sport, drawn from the {@link SellerAPI}
 * sources: only to a store with goods of that sport, and the more of them, the
 * dearer the pieces that can come. A drawn piece stays reserved at its source
 * until it is sold or released.
 */
public final class PieceSeller {

    private PieceSeller() {}

    /** A piece drawn from a source for one seller. */
    public record Drawn(ResourceLocation source, UUID token, ItemStack item, long value, double level,
                        String sport) {}

    /** The level goods give: goods / full, at most 1. */
    public static double level(int units, int full) {
        if (units <= 0) return 0.0;
        return Math.min(1.0, units / (double) full);
    }

    /** How many goods of its sport a product counts: a display its packs, anything else one; 0 for no sport. */
    public static int units(Product product) {
        CardSet set = product.set();
        if (set == null || !set.sport()) return 0;
        if (product.box() && set.box() != null) return set.box().packs();
        return 1;
    }

    /** The sports goods on the store's shelves, by sport. */
    public static Map<String, Integer> stock(ServerLevel level, ShopSignBlockEntity sign) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (BlockPos pos : sign.scan().shelves()) {
            if (!(level.getBlockEntity(pos) instanceof Stock stock)) continue;
            for (Product p : stock.products()) {
                int units = units(p);
                if (units > 0) out.merge(p.set().game(), units * stock.count(p), Integer::sum);
            }
        }
        return out;
    }

    /** What a store can pay for a piece: its share of the store account, at most the configured value. */
    public static long budget(ServerLevel level, ShopSignBlockEntity sign) {
        if (sign.account() == null) return 0;
        long share = Math.round(MoneyAPI.balance(level.getServer(), sign.account())
                * Config.SELLER_BALANCE_SHARE.get());
        return Math.min(share, Math.round(Config.PIECE_SELLER_MAX_VALUE.get() * 100));
    }

    /**
     * A piece for a seller walking into the store, or null: only with a source
     * online, enough stars, sports goods on the shelves and at the configured share.
     */
    @Nullable
    public static Drawn forStore(ServerLevel level, BlockPos shop, RandomSource random, int stars) {
        if (SellerAPI.isEmpty() || stars < Config.PIECE_SELLER_STARS.get()) return null;
        ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, shop);
        if (sign == null) return null;
        Map<String, Integer> stock = stock(level, sign);
        if (stock.values().stream().noneMatch(n -> n > 0)) return null;
        if (random.nextDouble() >= Config.PIECE_SELLER_SHARE.get()) return null;
        MinecraftServer server = level.getServer();
        return draw(server, Market.today(level), random, stock, Config.PIECE_SELLER_FULL_STOCK.get(),
                budget(level, sign), taken(server));
    }

    @Nullable
    public static Drawn draw(MinecraftServer server, LocalDate day, RandomSource random,
                             Map<String, Integer> stock, int full, long budget) {
        return draw(server, day, random, stock, full, budget, taken(server));
    }

    /**
     * Draws a sport by its share of the goods and asks the sources for a piece
     * of it within reach and budget; a sport no source answers for gives way
     * to the others.
     */
    @Nullable
    public static Drawn draw(MinecraftServer server, LocalDate day, RandomSource random,
                             Map<String, Integer> stock, int full, long budget, Set<String> taken) {
        if (SellerAPI.isEmpty()) return null;
        Map<String, Integer> left = new LinkedHashMap<>();
        stock.forEach((sport, units) -> {
            if (units > 0) left.put(sport, units);
        });
        long maxValue = Math.min(budget, Math.round(Config.PIECE_SELLER_MAX_VALUE.get() * 100));
        while (!left.isEmpty()) {
            String sport = pick(left, random);
            int units = left.remove(sport);
            double level = level(units, full);
            UUID token = new UUID(random.nextLong(), random.nextLong());
            for (SellerAPI.Registered r : SellerAPI.sources()) {
                SellerAPI.Request request = new SellerAPI.Request(server, sport, day, level, maxValue, random,
                        token, ownKeys(r.id(), taken));
                SellerAPI.Offer offer = r.source().offer(request);
                if (offer == null) continue;
                if (offer.value() > maxValue) {
                    r.source().released(server, token, offer.item());
                    continue;
                }
                return new Drawn(r.id(), token, offer.item(), offer.value(), level, sport);
            }
        }
        return null;
    }

    /** A sport at random, weighted by its goods. */
    private static String pick(Map<String, Integer> stock, RandomSource random) {
        long total = 0;
        for (int n : stock.values()) total += n;
        long at = (long) (random.nextDouble() * total);
        for (Map.Entry<String, Integer> e : stock.entrySet()) {
            at -= e.getValue();
            if (at < 0) return e.getKey();
        }
        return stock.keySet().iterator().next();
    }

    /** The source's own keys among the taken ones. */
    private static Set<String> ownKeys(ResourceLocation source, Set<String> taken) {
        String prefix = source + "|";
        Set<String> out = new HashSet<>();
        for (String t : taken) {
            if (t.startsWith(prefix)) out.add(t.substring(prefix.length()));
        }
        return out;
    }

    /** Hands pieces back to their source. */
    public static void release(ServerLevel level, ResourceLocation source, UUID token, List<ItemStack> goods) {
        SellerAPI.Registered r = SellerAPI.source(source);
        if (r == null) return;
        for (ItemStack item : goods) r.source().released(level.getServer(), token, item);
    }

    @Nullable
    public static List<ItemStack> sold(ServerLevel level, ResourceLocation source, UUID token,
                                       List<ItemStack> goods, @Nullable ServerPlayer player) {
        return sold(level, source, token, goods, player, taken(level.getServer()));
    }

    /**
     * Takes the pieces from their source for the buyer: what it hands out, or
     * null when the source refuses or a piece is held elsewhere meanwhile (then
     * it is released).
     */
    @Nullable
    public static List<ItemStack> sold(ServerLevel level, ResourceLocation source, UUID token,
                                       List<ItemStack> goods, @Nullable ServerPlayer player, Set<String> taken) {
        SellerAPI.Registered r = SellerAPI.source(source);
        if (r == null) return null;
        for (ItemStack item : goods) {
            String key = key(item);
            if (key != null && taken.contains(key)) {
                release(level, source, token, goods);
                return null;
            }
        }
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack item : goods) {
            ItemStack given = r.source().sold(level.getServer(), token, item, player);
            if (given.isEmpty()) return null;
            out.add(given);
        }
        return out;
    }

    /** What a source says a piece is worth; -1 for no piece. */
    public static long worth(LocalDate day, ItemStack stack) {
        for (SellerAPI.Registered r : SellerAPI.sources()) {
            if (r.source().key(stack) != null) return r.source().value(day, stack);
        }
        return -1;
    }

    public static boolean isPiece(ItemStack stack) {
        return key(stack) != null;
    }

    /** "source|key" of a piece, or null for any other item. */
    @Nullable
    public static String key(ItemStack stack) {
        for (SellerAPI.Registered r : SellerAPI.sources()) {
            String key = r.source().key(stack);
            if (key != null) return r.id() + "|" + key;
        }
        return null;
    }

    /** The pieces among the items, by key. */
    public static Set<String> taken(List<ItemStack> items) {
        Set<String> out = new HashSet<>();
        for (ItemStack item : items) {
            String key = key(item);
            if (key != null) out.add(key);
        }
        return out;
    }

    /** The pieces the auction house holds. */
    public static Set<String> taken(MinecraftServer server) {
        if (SellerAPI.isEmpty()) return Set.of();
        return taken(AuctionHouse.get(server).held());
    }
}
