package com.obnerel.tcgpacks.card;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * The print run a card was pressed in - or the special print it was stamped as.
 */
public enum Variant {
    /**
     * The third argument is release order: 1st Edition 0, Shadowless 1, then Unlimited 2.
     */
    UNLIMITED("unlimited", "", 2),
    FIRST_EDITION("1st", "_1st", 0),
    SHADOWLESS("shadowless", "_shadowless", 1),
    /** Reverse holofoil print on Unlimited art. */
    REVERSE("reverse", "_reverse", 3),
    /** Refractor print on Unlimited art. */
    REFRACTOR("refractor", "_refractor", 4),
    RETRO("retro", "_retro", 5),
    /** Refractor print on Retro art. */
    RETRO_REFRACTOR("retro_refractor", "_retro_refractor", 6),
    /**
     * Order -1 sorts No Rarity before every other print in RELEASE_ORDER.
     */
    NO_RARITY("no_rarity", "_no_rarity", -1),
    /** Error pressing of the First Edition print. */
    FIRST_EDITION_ERROR("1st_error", "_1st_error", 10),
    /** Error pressing of the Shadowless print. */
    SHADOWLESS_ERROR("shadowless_error", "_shadowless_error", 11),
    /** Error pressing of the Unlimited print. */
    UNLIMITED_ERROR("unlimited_error", "_unlimited_error", 12),
    /** Orb reverse holofoil print on Unlimited art. */
    ORB_REVERSE("orb_reverse", "_orb_reverse", 13),
    /** Master orb reverse holofoil print on Unlimited art. */
    MASTER_ORB_REVERSE("master_orb_reverse", "_master_orb_reverse", 14);

    /** Release order, not enum-declaration order. */
    public static final Comparator<Variant> RELEASE_ORDER = Comparator.comparingInt(variant -> variant.order);

    private final String id;
    /** Image-file suffix: empty for the plain pressing. */
    private final String suffix;
    private final int order;

    Variant(String id, String suffix, int order) {
        this.id = id;
        this.suffix = suffix;
        this.order = order;
    }

    public String id() {
        return id;
    }

    public String suffix() {
        return suffix;
    }

    /**
     * Whether this print exists only as a card: everything except Unlimited, First Edition,
     * Shadowless and No Rarity.
     */
    public boolean cardOnly() {
        // Retro, the shiny prints and all error pressings count as card-only.
        return this != UNLIMITED && this != FIRST_EDITION && this != SHADOWLESS && this != NO_RARITY;
    }

    /**
     * The print draws an image overlay on top of the card: the reverse holo and refractor prints.
     */
    public boolean overlay() {
        return reverseHolo() || refractor();
    }

    public boolean refractor() {
        return this == REFRACTOR || this == RETRO_REFRACTOR;
    }

    /** Any reverse holo or refractor print. */
    public boolean shiny() {
        // This tests the same prints as overlay(). Changing one does not change the other.
        return reverseHolo() || refractor();
    }

    public boolean reverseHolo() {
        return this == REVERSE || this == ORB_REVERSE || this == MASTER_ORB_REVERSE;
    }

    /** Any refractor or retro pressing. */
    public boolean parallel() {
        // Retro is a parallel but neither shiny nor an overlay.
        return this == REFRACTOR || this == RETRO || this == RETRO_REFRACTOR;
    }

    /** The printed art this print carries (reverse and refractor prints reuse Unlimited art, retro refractor Retro art). */
    public Variant picture() {
        return switch (this) {
            // Error pressings fall to the default and keep their own art.
            case REFRACTOR, ORB_REVERSE, MASTER_ORB_REVERSE, REVERSE -> UNLIMITED;
            case RETRO_REFRACTOR -> RETRO;
            default -> this;
        };
    }

    /**
     * The overlay image name for this variant of a set: {@code {set}_refractor} for refractor
     * prints, otherwise {@code {set}_{id}_{category}}.
     */
    public String overlayName(String setId, String category) {
        // All refractor prints of a set share one overlay whatever the category. REVERSE in base1
        // with category "Holo" gives "base1_reverse_holo". Locale.ROOT keeps the lowercasing the
        // same on every system locale.
        return refractor() ? setId + "_refractor" : setId + "_" + id + "_" + category.toLowerCase(Locale.ROOT);
    }

    /** Compact print tag. */
    public String tag() {
        // No default branch, so a new constant fails to compile until it gets a tag here.
        // Unlimited's tag is empty.
        return switch (this) {
            case REVERSE -> "RH";
            case REFRACTOR -> "REF";
            case RETRO -> "R/F";
            case RETRO_REFRACTOR -> "RFR";
            case ORB_REVERSE -> "OR";
            case MASTER_ORB_REVERSE -> "MOR";
            case UNLIMITED -> "";
            case FIRST_EDITION -> "1st";
            case SHADOWLESS -> "SL";
            case NO_RARITY -> "NR";
            case FIRST_EDITION_ERROR -> "1E!";
            case SHADOWLESS_ERROR -> "SL!";
            case UNLIMITED_ERROR -> "ERR";
        };
    }

    /** An error pressing of a regular print. */
    public boolean error() {
        return this == FIRST_EDITION_ERROR || this == SHADOWLESS_ERROR || this == UNLIMITED_ERROR;
    }

    /** The regular pressing this error belongs to. */
    public Variant errorBase() {
        return switch (this) {
            case FIRST_EDITION_ERROR -> FIRST_EDITION;
            case SHADOWLESS_ERROR -> SHADOWLESS;
            case UNLIMITED_ERROR -> UNLIMITED;
            // Prints that are not errors return themselves.
            default -> this;
        };
    }

    /** The error pressing of this print, or null if it has none. */
    public static Variant errorOf(Variant print) {
        return switch (print) {
            case UNLIMITED -> UNLIMITED_ERROR;
            case FIRST_EDITION -> FIRST_EDITION_ERROR;
            case SHADOWLESS -> SHADOWLESS_ERROR;
            // Only the three regular prints have errors. For those, errorOf(p).errorBase() returns
            // p.
            default -> null;
        };
    }

    /** Ordinal for the item model; changes if the constants are reordered. */
    public int modelIndex() {
        // Append new constants at the end so existing items keep their model index.
        return ordinal();
    }

    /** The translation key of the player-facing name. */
    public String translationKey() {
        return "tcgpacks.variant." + id;
    }

    public Component label() {
        return Component.translatable(translationKey());
    }

    /** The label as its own set prints it: sets with no print names call their pressing "Normal". */
    public Component label(CardSet set) {
        // With a null set, or a set with print names, the generic label is used. Only Unlimited
        // and its error are renamed.
        if (set != null && set.plainPrint() && this == UNLIMITED_ERROR) {
            return Component.translatable("tcgpacks.variant.normal_error");
        }
        if (set != null && set.plainPrint() && this == UNLIMITED) {
            return Component.translatable("tcgpacks.variant.normal");
        }
        return label();
    }

    public static Variant byId(String id) {
        for (Variant variant : values()) {
            // Ids match exactly and are case-sensitive. An unknown id returns null.
            if (variant.id.equals(id)) return variant;
        }
        return null;
    }

    /**
     * The print with the given id, or {@link Variant#UNLIMITED} for a missing or unknown id.
     */
    public static Variant orUnlimited(String id) {
        Variant variant = id == null ? null : byId(id);
        // Missing or unknown ids both become Unlimited, so files without a print keep loading.
        return variant == null ? UNLIMITED : variant;
    }
}
