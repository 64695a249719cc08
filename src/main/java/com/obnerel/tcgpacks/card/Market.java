package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.LocalDate;

import net.minecraft.world.level.Level;

/** What every shelf of the mod should charge, as of this very day. */
public final class Market {

    private Market() {
    }

    /** The in-game date, from the calendar. */
    public static LocalDate today(Level level) {
        // This is the in-game calendar date, not the real-world date.
        return CalendarAPI.today(level);
    }

    // === Booster packs ===

    public static long boosterPrice(Level level, CardSet set) {
        // Without a variant, prices are for the Unlimited print.
        return boosterPrice(level, set, Variant.UNLIMITED);
    }

    public static long boosterPrice(Level level, CardSet set, Variant variant) {
        return boosterPrice(today(level), set, variant);
    }

    /** -1 when no booster of this print exists on that day. */
    public static long boosterPrice(LocalDate today, CardSet set, Variant variant) {
        CardSet.Print print = set.print(variant);
        // Only the start of the print is checked. Prices keep running after the print's end date,
        // which is why the tests can price 2026.
        return print != null && !today.isBefore(print.from()) ? print.booster().at(today) : -1;
    }

    // === Booster displays ===

    public static long boxPrice(Level level, CardSet set) {
        return boxPrice(level, set, Variant.UNLIMITED);
    }

    public static long boxPrice(Level level, CardSet set, Variant variant) {
        return boxPrice(today(level), set, variant);
    }

    /** -1 when the print has no display, or none yet. */
    public static long boxPrice(LocalDate today, CardSet set, Variant variant) {
        CardSet.Print print = set.print(variant);
        // A price needs both the set's display and a display on this print. If either is missing,
        // the result is -1.
        return set.box() != null && print != null && print.box() != null
                && !today.isBefore(print.from()) ? print.box().at(today) : -1;
    }

    /** Whether this print of the set is in stores today. */
    public static boolean inStores(Level level, CardSet set, Variant variant) {
        CardSet.Print print = set.print(variant);
        return set.inShops() && print != null && print.inStores(today(level));
    }

    /** The day this print came out, null when it never has. */
    public static LocalDate release(CardSet set, Variant variant) {
        CardSet.Print print = set.print(variant);
        return print == null ? null : print.from();
    }

    // === Single cards ===

    public static long cardPrice(Level level, CardData card) {
        return cardPrice(level, card, Variant.UNLIMITED);
    }

    public static long cardPrice(Level level, CardData card, Variant variant) {
        return cardPrice(today(level), card, variant);
    }

    /** -1 when the card has no such print or its set is not out yet. */
    public static long cardPrice(LocalDate today, CardData card, Variant variant) {
        // The gate is the set's release, not this print's own start date.
        return card.has(variant) && !today.isBefore(card.set().release())
                ? card.prices(variant).at(today) : -1;
    }

    // === Sealed products ===

    /**
     * What an unopened product goes for now. A product either carries its
     * own prices or is priced by its displays plus a markup.
     */
    public static long productPrice(Level level, SealedProduct product) {
        return productPrice(today(level), product);
    }

    /** -1 when there is no product yet, or one of its displays has no price. */
    public static long productPrice(LocalDate today, SealedProduct product) {
        // A null product returns -1 in the same way as one not yet released.
        if (product == null || today.isBefore(product.from())) {
            return -1;
        }
        if (!product.pricedByBoxes()) {
            return product.prices().at(today);
        }
        long sum = 0;
        for (SealedProduct.BoxEntry b : product.boxes()) {
            CardSet set = CardSets.get(b.set());
            long box = set == null ? -1 : boxPrice(today, set, b.variant());
            // One unpriced display, including a zero price, makes the whole product -1. A partial
            // sum is never returned.
            if (box <= 0) {
                return -1;
            }
            sum += box * b.count();
        }
        // Rounds to the nearest cent. For example, 60,000 with a markup of 0.15 gives 69,000.
        return Math.round(sum * (1.0 + product.markup()));
    }

    /** Whether the product is in stores today. */
    public static boolean inStores(Level level, SealedProduct product) {
        return product != null && product.inShops() && product.inStores(today(level));
    }

    /** What a shop pays: the configured wholesale factor times the market price, at least 1 cent. */
    public static long wholesale(long marketCents) {
        // Prices of zero or below give 0. Any positive price gives at least 1 cent, so with a
        // factor of 0.5, 299 gives round(149.5) = 150, and 1 gives 1.
        return marketCents <= 0 ? 0
                : Math.max(1, Math.round(marketCents * Config.WHOLESALE_FACTOR.get()));
    }
}
