package com.obnerel.tcgpacks.open;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;

/** Hit tier of a card, weighted on what a booster costs. */
public enum HitTier {
    // ordinal = importance of the hit: lets us take the max of two tiers
    NONE,    // nothing to show off
    /**
     * Declaration order is load-bearing: of() compares ordinals and indexes values()[i + 1], so
     * adding or reordering tiers changes results.
     */
    NICE,    // Rare, Reverse Holo
    HOLO,    // holo rare, or a comfortable value
    BIG,     // ultra / secret / illustration rares, V, VMAX, LV.X...
    HUGE;    // special illustration / hyper / rainbow rares, or a big value

    /** Tiers that keep the player waiting before the reveal. */
    public boolean suspense() {
        return this == BIG || this == HUGE;
    }

    public boolean hit() {
        return ordinal() >= HOLO.ordinal();
    }

    /** Reference price used when the booster price is unknown. */
    public static final long DEFAULT_REFERENCE = 500;

    public static long reference(long boosterPrice) {
        // A price of zero or below means unknown and falls back to 500. Otherwise it is clamped to
        // [300, 1000]: 100 gives 300, 99999 gives 1000.
        return boosterPrice <= 0 ? DEFAULT_REFERENCE : Math.max(300, Math.min(1000, boosterPrice));
    }

    /**
     * VALUE_STEPS[i] is the multiple of the reference needed for tier i + 1: 1× NICE, 2.5× HOLO,
     * 8× BIG, 25× HUGE. Length must stay values().length - 1.
     */
    public static final double[] VALUE_STEPS = {1, 2.5, 8, 25};

    public static HitTier of(CardData card, Variant variant, long value, long boosterPrice) {
        HitTier byRarity = byRarity(card.rarity(), variant);
        // Without a known price: the rarity alone decides.
        if (value <= 0) {
            return byRarity;
        }
        long reference = reference(boosterPrice);
        HitTier byValue = NONE;
        // Scans from the highest step down, so the first match is the best tier reached. Example:
        // reference 329, value 9870 ≥ 25 × 329 = 8225 gives HUGE.
        for (int i = VALUE_STEPS.length - 1; i >= 0; i--) {
            if (value >= VALUE_STEPS[i] * reference) {
                byValue = HitTier.values()[i + 1];
                break;
            }
        }
        // The higher of the two tiers wins.
        return byRarity.ordinal() >= byValue.ordinal() ? byRarity : byValue;
    }

    public static HitTier byRarity(Rarity rarity, Variant variant) {
        return switch (rarity) {
            case HYPER_RARE, SPECIAL_ILLUSTRATION_RARE, RARE_RAINBOW, RARE_RAINBOW_ALT,
                 RARE_ULTRA_ALT, TRAINER_GALLERY_SECRET,
                 MEGA_ATTACK_RARE, MEGA_HYPER_RARE, FUTURISTIC_RARE, RGB_RARE,
                 ONYX_IVORY_RARE -> HUGE;
            case ULTRA_RARE, SHINY_ULTRA_RARE, ACE_SPEC_RARE, DOUBLE_RARE,
                 ILLUSTRATION_RARE,
                 CLASSIC_COLLECTION, SUBSET_ULTRA, RARE_HOLO_GX, RARE_HOLO_EX, RARE_HOLO_V,
                 RARE_HOLO_VSTAR, RARE_HOLO_VMAX, RARE_HOLO_LVX, RARE_HOLO_STAR,
                 RARE_HOLO_LEGEND, SHINY_LEGEND, RUNIC_LITHOGRAPH,
                 WHITE_STAR, RARE_PRISM_STAR, RARE_RADIANT,
                 TRAINER_GALLERY, TRAINER_GALLERY_ULTRA, RARE_SECRET, RARE_SECRET_PLAIN,
                 RARE_BREAK, RARE_PRIME, WHITE_DIAMOND, SHINY_RARE, AMAZING_RARE,
                 CHARACTER_RARE -> BIG;
            case SUPER_RARE, RARE_HOLO, RARE_HOLO_SPECIAL, ZAPPIKU_RARE -> HOLO;
            case RARE -> NICE;
            // Inserts jump to BIG only in refractor variants.
            case SPORT_INSERT -> variant.refractor() ? BIG : NICE;
            case SPORT_BASE, SPORT_ROOKIE -> switch (variant) {
                case RETRO_REFRACTOR -> BIG;
                // A plain refractor is BIG for rookies and HOLO for base cards.
                case REFRACTOR -> rarity == Rarity.SPORT_ROOKIE ? BIG : HOLO;
                case RETRO -> NICE;
                default -> NONE;
            };
            // Only this branch tolerates a null variant; the sport cases call or switch on it and
            // need one.
            default -> variant == Variant.MASTER_ORB_REVERSE ? BIG
                    : (variant != null && variant.reverseHolo()) ? NICE : NONE;
        };
    }
}
