package com.obnerel.tcgpacks.card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.MutableComponent;

/**
 * Static data for one card of a set.
 *
 * <p>{@code prices} is the unlimited price line; {@code variantPrices} holds the lines of the
 * other variants this card has, and always contains the unlimited one as well.
 * {@link #prices(Variant)} falls back to the unlimited line for variants without their own.
 */
public record CardData(CardSet set, int number, String name, Rarity rarity, String category,
        PriceSeries prices, Map<Variant, PriceSeries> variantPrices) {

    /** The category name of critter cards. */
    public static final String CRITTER = "Critter";

    /**
     * Copies into an EnumMap and puts the unlimited line last, so prices replaces any unlimited
     * entry passed in and has(UNLIMITED) is always true. A null variantPrices throws, and an empty
     * one leaves only the unlimited line. The wrapper stops callers from changing the map.
     */
    public CardData {
        EnumMap<Variant, PriceSeries> all = new EnumMap<>(Variant.class);
        all.putAll(variantPrices);
        all.put(Variant.UNLIMITED, prices);
        variantPrices = Collections.unmodifiableMap(all);
    }

    /** The translation key of the card's name. */
    public String nameKey() { return Names.cardKey(name); }

    /** The localized card name. */
    public MutableComponent displayName() { return Names.card(name); }

    /** {@code <set>_<number>} — the card's texture name. */
    public String textureName() { return set.id() + "_" + number; }

    /** The texture name of this variant: the base name plus the variant's suffix. */
    public String textureName(Variant variant) { return textureName() + variant.suffix(); }

    /** The inspection view's picture: the texture of the variant's picture. */
    public String bigTextureName(Variant variant) {
        return textureName(variant.picture());
    }

    /** The holographic overlay: the set's own pattern for this card, else the variant's overlay for set and category. */
    public String overlayName(Variant variant) {
        // A null pattern means the set has no pattern of its own for this card and variant.
        String pattern = set.pattern(number, variant);
        return pattern != null
                ? set.id() + "_" + variant.id() + "_" + pattern
                : variant.overlayName(set.id(), category);
    }

    public boolean holo() { return rarity.foil(); }
    /** Which set this card belongs to, as the set declares it. */
    public String belongsTo() { return set.belongsTo(number); }
    public CardSet.DuelInfo duel() { return set.duelInfo(number); }

    /** The card's arcane info, if any — {@link CardSet.ArcaneInfo}. */
    public CardSet.ArcaneInfo arcane() { return set.arcaneInfo(number); }

    /** The card's antique info, if any — {@link CardSet.AntiqueInfo}. */
    public CardSet.AntiqueInfo antique() { return set.antiqueInfo(number); }

    /** Whether the card's antique info marks it as a grail. */
    public boolean grail() {
        CardSet.AntiqueInfo info = antique();
        return info != null && info.grail();
    }

    /** The card's sport info, if any — {@link CardSet.SportInfo}. */
    public CardSet.SportInfo sport() { return set.sportInfo(number); }

    /**
     * The card's printed number: the sport code if there is one, else the set's printed
     * number ({@code 4/102}), else the card's index.
     */
    public String printedNumber() {
        CardSet.SportInfo s = sport();
        // A sport code takes precedence over the set's printed number. Sport info without a code
        // falls through to the printed number.
        if (s != null && s.code() != null) return s.code();
        String p = set.printed(number);
        return p != null ? p : Integer.toString(number);
    }

    /** Whether this card exists in the given variant. */
    public boolean has(Variant variant) { return variantPrices.containsKey(variant); }

    /** Its printings, oldest first, without error variants. */
    public List<Variant> variants() {
        List<Variant> out = new ArrayList<>();
        // variants() and misprints() split the keys by error(), so together they list every
        // variant the card has exactly once.
        for (Variant v : variantPrices.keySet()) if (!v.error()) out.add(v);
        out.sort(Variant.RELEASE_ORDER);
        return out;
    }

    /** Its error variants, oldest first. */
    public List<Variant> misprints() {
        List<Variant> out = new ArrayList<>();
        for (Variant v : variantPrices.keySet()) if (v.error()) out.add(v);
        out.sort(Variant.RELEASE_ORDER);
        return out;
    }

    /** The pack error of this card for an error variant — see {@link CardSet#packError}. */
    public CardSet.PackError packError(Variant error) {
        return set.packError(number, error);
    }

    /** This card's price line under a variant — its own where it has one, else the unlimited
     * line ({@link #prices}). */
    public PriceSeries prices(Variant variant) {
        // Variants the card lacks still get a price here, although has() is false for them.
        PriceSeries s = variantPrices.get(variant);
        return s == null ? prices : s;
    }
}
