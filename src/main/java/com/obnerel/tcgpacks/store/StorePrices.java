package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.card.Variant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/**
 * The shop's price sheet: what a sign charges for each product it knows how to price.
 *
 * Prices live here in cents and persist with the sign. Cards and extensions
 * are priced from their market value at the owner's markup; other products
 * use their explicit price, falling back to the market value when unset.
 */
public final class StorePrices {
    /**
     * The key of the price list inside the sign's saved compound.
     */
    static final String TAG = "Prices";
    private static final String SET = "Set";
    private static final String VARIANT = "Variant";
    private static final String PRICE = "Price";
    private static final String PRODUCT = "Product";
    private static final String CARD = "Card";
    private static final String BOX = "Box";
    private static final String GRADE = "Grade";

    /** The sanity ceiling a typed price is clamped to (cents), also for saved values. */
    public static final long MAX_PRICE = 10_000_000L;

    /**
     * Insertion-ordered, so save() writes entries in the order they were set or loaded.
     */
    private final Map<Product, Long> prices = new LinkedHashMap<>();

    public long get(Product product) {
        // Zero means no explicit price; set() never stores zero.
        return prices.getOrDefault(product, 0L);
    }

    /** Whether this product has an explicit price (vs. a market fallback). */
    public boolean has(Product product) {
        return prices.containsKey(product);
    }

    /** Sets or clears (zero) a price; singles don't get prices. */
    public void set(Product product, long cents) {
        // Singles are never stored, including ones read back by load().
        if (product.isSingle()) {
            prices.remove(product);
            return;
        }
        // Zero or negative clears the entry; a positive price is capped at MAX_PRICE.
        if (cents <= 0) {
            prices.remove(product);
        } else {
            prices.put(product, Math.min(MAX_PRICE, cents));
        }
    }

    public Map<Product, Long> all() {
        return Collections.unmodifiableMap(prices);
    }

    /**
     * A product's effective price: for extensions and cards the market value
     * scaled by the owner's markup percent (negative when unknown); otherwise
     * the explicit price if set, else the market value.
     */
    public long price(Level level, Product product, int markupPercent) {
        // Extensions and cards ignore any explicit price and always follow market value and
        // markup.
        if (product.isExt()) {
            return extPrice(product.market(level), markupPercent);
        }
        if (product.isCard()) {
            return cardPrice(product.market(level), markupPercent);
        }
        long own = get(product);
        // Falls back to the market value, which may itself be zero or negative when unknown.
        return own > 0 ? own : product.market(level);
    }

    /** What to charge for a card at the shop's markup (percent); negative when unknown. */
    public static long cardPrice(long market, int percent) {
        // Market 250 at +20% gives 300. At -100% the result rounds to 0 and is raised to 1. The
        // result is capped at MAX_PRICE.
        return market <= 0 ? -1 : Math.max(1, Math.min(MAX_PRICE, Math.round(market * (100.0 + percent) / 100.0)));
    }

    /** What to charge for an extension at the shop's markup (percent); negative when unknown. */
    public static long extPrice(long market, int percent) {
        // Unlike cardPrice there is no MAX_PRICE cap. Market 999 at -90% gives 99.9, rounded to
        // 100.
        return market <= 0 ? -1 : Math.max(1, Math.round(market * (100.0 + percent) / 100.0));
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (Map.Entry<Product, Long> e : prices.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putString(SET, e.getKey().setId());
            t.putString(VARIANT, e.getKey().variant().id());
            t.putLong(PRICE, e.getValue());
            // Optional fields are written only when present; load() reads absent keys back as the
            // tag defaults.
            if (e.getKey().isSealed()) {
                t.putString(PRODUCT, e.getKey().sealed());
            }
            if (e.getKey().isCard()) {
                t.putInt(CARD, e.getKey().card());
            }
            if (e.getKey().isDisplay()) {
                t.putBoolean(BOX, true);
            }
            if (e.getKey().isGraded()) {
                t.putString(GRADE, e.getKey().grade());
            }
            list.add(t);
        }
        return list;
    }

    public void load(CompoundTag parent) {
        // Cleared first, so a load replaces the sheet rather than merging into it.
        prices.clear();
        ListTag list = parent.getList(TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Goes through set(), so saved values get the same clamping and single removal as
            // typed ones.
            CompoundTag t = list.getCompound(i);
            set(new Product(t.getString(SET), Variant.orUnlimited(t.getString(VARIANT)),
                            t.getString(PRODUCT), t.getInt(CARD), t.getBoolean(BOX), t.getString(GRADE)),
                    t.getLong(PRICE));
        }
    }
}
