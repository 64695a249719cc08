package com.obnerel.tcgpacks.shop;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.binder.BinderItem;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;

import java.time.LocalDate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** The trades of the shops: the wholesale prices of boosters, boxes and
 * sealed products out of the daily market ({@link com.obnerel.tcgpacks.card.Market}),
 * what each counter sells, and the handling of the purchase requests the shop
 * screens send. */
public final class ShopTrade {
    /** Biggest order of one thing at a time. */
    public static final int MAX_COUNT = 2304;

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ShopTrade() {
    }

    // ------------------------------------------------------------------
    // Prices

    /** The wholesale price of one pack of a set and variant on today's
     * market, {@code -1} when the set is not in shops or the variant is not
     * in stores today. */
    public static long boosterPrice(Level level, CardSet set, Variant variant) {
        return boosterPrice(level, set, variant, false);
    }

    /** {@linkplain #boosterPrice(Level, CardSet, Variant) The same}, through
     * the flags of the counter asking: an unlimited counter also sells what is
     * not in stores on the day. */
    public static long boosterPrice(Level level, CardSet set, Variant variant, boolean unlimitedStock) {
        return boosterPrice(Market.today(level), set, variant, unlimitedStock);
    }

    /**
     * Prices a given day without a level, as availability() and the game tests do.
     */
    public static long boosterPrice(LocalDate day, CardSet set, Variant variant, boolean unlimitedStock) {
        CardSet.Print print = set.print(variant);
        // A set out of shops is -1 even at an unlimited counter. An unlimited counter skips the
        // print check entirely, so it prices a variant that has no print or is not in stores
        // today.
        return !set.inShops() || !unlimitedStock && (print == null || !print.inStores(day)) ? -1
                : positive(Market.wholesale(Market.boosterPrice(day, set, variant)));
    }

    /** The wholesale price of one of a set's booster boxes, else like
     * {@link #boosterPrice(Level, CardSet, Variant)}. */
    public static long boxPrice(Level level, CardSet set, Variant variant) {
        return boxPrice(level, set, variant, false);
    }

    public static long boxPrice(Level level, CardSet set, Variant variant, boolean unlimitedStock) {
        return boxPrice(Market.today(level), set, variant, unlimitedStock);
    }

    public static long boxPrice(LocalDate day, CardSet set, Variant variant, boolean unlimitedStock) {
        CardSet.Print print = set.print(variant);
        return !set.inShops() || !unlimitedStock && (print == null || !print.inStores(day)) ? -1
                : positive(Market.wholesale(Market.boxPrice(day, set, variant)));
    }

    // ------------------------------------------------------------------
    // What the counters sell

    /** Whether the sports counter ({@code true}) or the critter counter
     * ({@code false}) sells a set. */
    public static boolean sells(boolean sportCounter, CardSet set) {
        return sells(sportCounter ? TcgShopBlock.Counter.SPORT : TcgShopBlock.Counter.CRITTERS, set);
    }

    /** Whether a set is sold at the given counter: only sets in shops, and
     * each counter only the sets of its own kind. */
    public static boolean sells(TcgShopBlock.Counter counter, CardSet set) {
        // Null arguments and sets out of shops answer false before the switch. The switch covers
        // every counter, so adding a counter requires a new case here.
        if (set == null || !set.inShops() || counter == null) return false;
        return switch (counter) {
            case CRITTERS -> set.critters();
            case SPORT -> set.sport();
            case DUEL -> set.duel();
            case ARCANE -> set.arcane();
        };
    }

    /** The day the next thing opens its doors at this counter after {@code
     * today} - a new set's packs on the shelf, a sealed product back in - for
     * the help line of a shop with nothing up right now; {@code null} when
     * nothing is ever due. */
    public static @Nullable LocalDate nextGoods(TcgShopBlock.Counter counter, LocalDate today) {
        LocalDate next = null;
        for (CardSet set : CardSets.all()) {
            if (!sells(counter, set)) continue;
            for (Variant variant : set.variants()) {
                CardSet.Print print = set.print(variant);
                // Only dates strictly after today count, and prints without a start date are
                // skipped. The earliest date across sets and products wins.
                if (print != null && print.from() != null && print.from().isAfter(today)
                        && (next == null || print.from().isBefore(next)))
                    next = print.from();
            }
        }
        // Products need their own inShops flag as well as their set being sold at this counter.
        for (SealedProduct product : CardSets.products())
            if (product.inShops() && sells(counter, product.set()) && product.from() != null
                    && product.from().isAfter(today) && (next == null || product.from().isBefore(next)))
                next = product.from();
        return next;
    }

    /** The wholesale price of one copy of a sealed product, read like a
     * booster's, {@code -1} when not to be had in a shop. */
    public static long productPrice(Level level, SealedProduct product) {
        return productPrice(level, product, false);
    }

    public static long productPrice(Level level, SealedProduct product, boolean unlimitedStock) {
        return productPrice(Market.today(level), product, unlimitedStock);
    }

    public static long productPrice(LocalDate day, SealedProduct product, boolean unlimitedStock) {
        // Out of shops is -1 even at an unlimited counter; the in-stores test is skipped only when
        // unlimited.
        return !product.inShops() ? -1
                : !unlimitedStock && !product.inStores(day) ? -1
                : positive(Market.wholesale(Market.productPrice(day, product)));
    }

    /** Where a thing stands with the distributors. */
    public enum Availability {
        /** Sold at a price on the day. */
        AVAILABLE,
        /** No longer sold. */
        GONE,
        /** Not sold by the distributors, only by sellers. */
        SELLERS_ONLY
    }

    /** The standing of a thing at the distributors as of the in-game {@code
     * day}, through the same prices the counters trade at. Single cards only
     * answer {@link Availability#SELLERS_ONLY} when their set has no boosters
     * in shops. {@code null} when the thing is not known at all, or not even
     * released yet. */
    public static @Nullable Availability availability(LocalDate day, com.obnerel.tcgpacks.store.Product product) {
        if (product == null) return null;
        CardSet set = product.set();
        if (product.isCard()) {
            // Cards are never AVAILABLE or GONE: they are SELLERS_ONLY unless their set has
            // boosters in shops, and a card without a set is null.
            return set == null || set.inShops() && set.hasBoosters() ? null : Availability.SELLERS_ONLY;
        }
        if (product.isSealed()) {
            SealedProduct sealed = product.sealedProduct();
            if (sealed == null || day.isBefore(sealed.from())) return null;
            // Checked before the price, so a product never in shops reads SELLERS_ONLY rather than
            // GONE.
            if (!sealed.inShops()) return Availability.SELLERS_ONLY;
            // Always priced as a limited counter, so the standing does not depend on which counter
            // asks.
            return productPrice(day, sealed, false) > 0 ? Availability.AVAILABLE : Availability.GONE;
        }
        if (set == null) return null;
        if (!set.inShops()) return Availability.SELLERS_ONLY;
        CardSet.Print print = set.print(product.variant());
        if (print == null || day.isBefore(print.from())) return null;
        // A display is priced as a booster box, anything else as a pack.
        long price = product.isDisplay() ? boxPrice(day, set, product.variant(), false)
                : boosterPrice(day, set, product.variant(), false);
        return price > 0 ? Availability.AVAILABLE : Availability.GONE;
    }

    /** The availability line of a thing for its tooltip: the distributor's
     * stock reading for what still sells, a plain "available" where the stock
     * is unlimited, and the other standings in their own colors; {@code null}
     * where nothing is known or nothing yet released. */
    public static @Nullable Component availabilityLine(Level level, com.obnerel.tcgpacks.store.Product product) {
        if (level == null) return null;
        Availability standing = availability(Market.today(level), product);
        if (standing == null) return null;
        if (standing == Availability.AVAILABLE) {
            int pieces = DistributorStock.pieces(level, DistributorStock.perPiece(product));
            // Stock can run out while the price still says AVAILABLE; the sold-out line then wins.
            if (pieces <= 0)
                return Component.translatable("tcgpacks.tooltip.distributor.sold_out")
                        .withStyle(net.minecraft.ChatFormatting.RED);
            // Integer.MAX_VALUE stands for unlimited stock, which gets the plain line below.
            if (pieces != Integer.MAX_VALUE)
                return Component.translatable("tcgpacks.tooltip.distributor.left", pieces)
                        .withStyle(net.minecraft.ChatFormatting.GREEN);
        }
        // AVAILABLE only reaches this switch with unlimited stock, after the lines above.
        return switch (standing) {
            case AVAILABLE -> Component.translatable("tcgpacks.tooltip.distributor.available")
                    .withStyle(net.minecraft.ChatFormatting.GREEN);
            case GONE -> Component.translatable("tcgpacks.tooltip.distributor.gone")
                    .withStyle(net.minecraft.ChatFormatting.RED);
            case SELLERS_ONLY -> Component.translatable("tcgpacks.tooltip.distributor.sellers_only")
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
        };
    }

    /**
     * Folds zero and negative prices into -1, so callers only test > 0 or <= 0. For example, a
     * wholesale of 0 becomes -1.
     */
    private static long positive(long price) {
        return price > 0 ? price : -1;
    }

    // ------------------------------------------------------------------
    // Trades

    /** Trades one request out of an open shop. The player's valid menu and
     * its counter decide what may be bought; anything else is ignored. */
    public static void handle(ServerPlayer player, ShopRequestPayload request) {
        // The menu must be open and still valid, so a request for a shop the player has left is
        // dropped.
        if (!(player.containerMenu instanceof ShopMenu menu) || !menu.stillValid(player)) return;
        ShopRequestPayload.Action action = request.actionEnum();
        // Binders and furnishings are sold only through a critter menu; other counters drop these
        // requests.
        if (!menu.critters() && (action == ShopRequestPayload.Action.BUY_BINDER
                || action == ShopRequestPayload.Action.BUY_FURNISHING)) return;
        if (action == ShopRequestPayload.Action.BUY_BINDER) {
            buyBinder(player, request.number());
            return;
        }
        if (action == ShopRequestPayload.Action.BUY_PRODUCT) {
            SealedProduct product = CardSets.product(request.set());
            if (product == null || !sells(menu.counter(), product.set())) return;
            // Counts outside 1..MAX_COUNT are dropped whole, and in-range counts are clamped. For
            // example, a request for 100 products buys at most 16.
            if (request.count() < 1 || request.count() > MAX_COUNT) return;
            buyProduct(player, product, Math.min(request.count(), 16), menu.unlimited());
            return;
        }
        if (action == ShopRequestPayload.Action.BUY_FURNISHING) {
            if (request.count() < 1 || request.count() > MAX_COUNT) return;
            buyFurnishing(player, request.set(), Math.min(request.count(), 64));
            return;
        }
        // Any action not handled above, including an unknown one (null), reaches this point. It
        // needs a known set and variant that this counter sells.
        CardSet set = CardSets.get(request.set());
        Variant variant = Variant.byId(request.variant());
        if (action == null || set == null || variant == null || !set.has(variant)
                || !sells(menu.counter(), set)) return;
        if (request.count() < 1 || request.count() > MAX_COUNT) return;
        switch (action) {
            // Packs are capped at 64 per request and boxes at 16; a request for 200 packs buys at
            // most 64.
            case BUY_BOOSTER -> buyBooster(player, set, variant, Math.min(request.count(), 64), menu.unlimited());
            case BUY_BOX -> buyBox(player, set, variant, Math.min(request.count(), 16), menu.unlimited());
            // Other actions do nothing here.
            default -> {
            }
        }
    }

    /** Sells booster packs at their wholesale price. */
    private static void buyBooster(ServerPlayer player, CardSet set, Variant variant, int count, boolean unlimitedStock) {
        long price = boosterPrice(player.level(), set, variant, unlimitedStock);
        Component what = Component.translatable("tcgpacks.shop.count", count,
                Component.translatable("item.tcgpacks.booster_pack.of", BoosterPackItem.kindName(set, variant)));
        // The price is checked before the stock, so goods not on sale get "not available" rather
        // than "sold out".
        if (price <= 0) {
            reply(player, Component.translatable("tcgpacks.shop.result.not_available", what), false);
            return;
        }
        // An unlimited counter draws on no distributor stock and passes an empty map.
        java.util.Map<String, Long> perPiece =
                unlimitedStock ? java.util.Map.of() : DistributorStock.perPiece(set, variant, false);
        // The count can shrink to the stock left; zero means a sold-out reply has already been
        // sent.
        count = inStock(player, perPiece, count, what);
        if (count <= 0) return;
        // Rebuilt so the payment and confirmation messages name the count actually sold.
        what = Component.translatable("tcgpacks.shop.count", count,
                Component.translatable("item.tcgpacks.booster_pack.of", BoosterPackItem.kindName(set, variant)));
        // The total is computed in long: at most 64 times the unit price.
        ShopPayment.Paid paid = pay(player, price * count, what);
        // Payment comes first, then the stock withdrawal; goods are handed over only when both
        // succeed.
        if (paid == null || !DistributorStock.take(player.serverLevel(), perPiece, count)) return;
        // Each pack is its own stack, rolled separately with the player's random.
        for (int i = 0; i < count; i++) give(player, BoosterPackItem.stack(set, variant, player.getRandom()));
        bought(player, what, paid);
    }

    /** Sells booster boxes at their wholesale price, each box rolled at
     * purchase like the booster itself. */
    private static void buyBox(ServerPlayer player, CardSet set, Variant variant, int count, boolean unlimitedStock) {
        long price = boxPrice(player.level(), set, variant, unlimitedStock);
        Component what = Component.translatable("tcgpacks.shop.count", count,
                Component.translatable("item.tcgpacks.booster_box.of", BoosterPackItem.kindName(set, variant)));
        if (price <= 0) {
            reply(player, Component.translatable("tcgpacks.shop.result.not_available", what), false);
            return;
        }
        java.util.Map<String, Long> perPiece =
                unlimitedStock ? java.util.Map.of() : DistributorStock.perPiece(set, variant, true);
        count = inStock(player, perPiece, count, what);
        if (count <= 0) return;
        what = Component.translatable("tcgpacks.shop.count", count,
                Component.translatable("item.tcgpacks.booster_box.of", BoosterPackItem.kindName(set, variant)));
        ShopPayment.Paid paid = pay(player, price * count, what);
        if (paid == null || !DistributorStock.take(player.serverLevel(), perPiece, count)) return;
        // Each box is rolled separately at purchase.
        for (int i = 0; i < count; i++) give(player, BoosterBoxItem.stack(set, variant, player.getRandom()));
        bought(player, what, paid);
    }

    /** The count the stock allows: all of it, capped by what the counter has. */
    private static int inStock(ServerPlayer player, java.util.Map<String, Long> perPiece, int count, Component what) {
        int pieces = DistributorStock.pieces(player.level(), perPiece);
        // A sold-out counter replies here and returns 0 so that the caller stops.
        if (pieces <= 0) {
            reply(player, Component.translatable("tcgpacks.shop.result.sold_out", what), false);
            return 0;
        }
        // For example, 64 asked with 10 pieces left sells 10.
        return Math.min(count, pieces);
    }

    /** Takes the payment for a trade; when the player cannot pay, replies with
     * the total and what is available, and returns {@code null}. */
    private static ShopPayment.Paid pay(ServerPlayer player, long total, Component what) {
        // A null result means nothing was taken; the reply quotes the total due against what the
        // player has.
        ShopPayment.Paid paid = ShopPayment.take(player, total);
        if (paid == null) {
            reply(player, Component.translatable("tcgpacks.shop.result.no_money",
                    what, MoneyAPI.format(total), MoneyAPI.format(ShopPayment.available(player))), false);
        }
        return paid;
    }

    /** The confirmation of a paid trade, naming the cash share when cash was
     * used. */
    private static void bought(ServerPlayer player, Component what, ShopPayment.Paid paid) {
        // The total is the account and cash shares together. For example, 500 from the account and
        // 200 in cash reads 700, with 200 named as cash.
        String total = MoneyAPI.format(paid.account() + paid.cash());
        Component message = paid.cash() > 0
                ? Component.translatable("tcgpacks.shop.result.bought_cash", what, total,
                        MoneyAPI.format(paid.cash()))
                : Component.translatable("tcgpacks.shop.result.bought", what, total);
        reply(player, message, true);
    }

    /** Puts a stack in the player's hands, dropping whatever does not fit. */
    private static void give(ServerPlayer player, net.minecraft.world.item.ItemStack stack) {
        // When the inventory cannot take the whole stack, what remains of it is dropped at the
        // player.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    private static void reply(ServerPlayer player, Component message, boolean success) {
        // The sound plays only on success; the result packet is always sent.
        if (success)
            player.playNotifySound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 1.3f);
        PacketDistributor.sendToPlayer(player, new ShopResultPayload(message, success));
    }

    /** Sells a sealed product at its wholesale price and draws the stock the
     * way a booster's is drawn. */
    private static void buyProduct(ServerPlayer player, SealedProduct product, int count, boolean unlimitedStock) {
        long price = productPrice(player.level(), product, unlimitedStock);
        Component what = Component.translatable("tcgpacks.shop.count", count,
                SealedProductItem.displayName(product));
        if (price <= 0) {
            reply(player, Component.translatable("tcgpacks.shop.result.not_available", what), false);
            return;
        }
        java.util.Map<String, Long> perPiece =
                unlimitedStock ? java.util.Map.of() : DistributorStock.perPiece(product);
        count = inStock(player, perPiece, count, what);
        if (count <= 0) return;
        what = Component.translatable("tcgpacks.shop.count", count, SealedProductItem.displayName(product));
        ShopPayment.Paid paid = pay(player, price * count, what);
        // Sealed products follow the same order as boosters: pay, take stock, then give.
        if (paid == null || !DistributorStock.take(player.serverLevel(), perPiece, count)) return;
        for (int i = 0; i < count; i++)
            give(player, SealedProductItem.stack(product, player.getRandom()));
        bought(player, what, paid);
    }

    /** Sells a furnishing at the price {@code FurnishingPrices} gives it, and
     * hands it over for nothing where it is free; without a price it is not
     * on this counter. */
    private static void buyFurnishing(ServerPlayer player, String name, int count) {
        Furnishing.Entry entry = Furnishing.byName(name);
        Component what = Component.translatable("tcgpacks.shop.count", count,
                entry == null ? Component.literal(name) : entry.stack().getHoverName());
        // An unknown name is given price -1, so it falls to the "not available" reply below.
        long price = entry == null ? -1 : FurnishingPrices.priceCents(entry);
        // The free check comes before the price check, so a free entry is handed out whatever its
        // price.
        if (entry != null && FurnishingPrices.free(entry)) {
            // Free furnishings are handed over without payment.
            for (int i = 0; i < count; i++) give(player, entry.stack());
            reply(player, Component.translatable("tcgpacks.shop.result.taken", what), true);
            return;
        }
        if (entry == null || price <= 0) {
            reply(player, Component.translatable("tcgpacks.shop.result.not_available", what), false);
            return;
        }
        // Furnishings draw on no distributor stock; only payment is needed.
        ShopPayment.Paid paid = pay(player, price * count, what);
        if (paid == null) return;
        for (int i = 0; i < count; i++) give(player, entry.stack());
        bought(player, what, paid);
    }

    /** Sells one binder at its price - {@code sizeOrdinal} is the size's enum
     * ordinal; only sizes marked {@code sold} are sold. */
    private static void buyBinder(ServerPlayer player, int sizeOrdinal) {
        BinderItem.Size[] sizes = BinderItem.Size.values();
        // An ordinal out of range is dropped without a reply, as is a size not marked sold.
        if (sizeOrdinal < 0 || sizeOrdinal >= sizes.length) return;
        BinderItem.Size size = sizes[sizeOrdinal];
        if (!size.sold()) return;
        net.minecraft.world.item.ItemStack binder = new net.minecraft.world.item.ItemStack(size.item());
        Component what = Component.translatable("tcgpacks.shop.count", 1, binder.getHoverName());
        // A binder is always bought one at a time.
        ShopPayment.Paid paid = pay(player, size.priceCents(), what);
        if (paid == null) return;
        give(player, binder);
        bought(player, what, paid);
    }

}
