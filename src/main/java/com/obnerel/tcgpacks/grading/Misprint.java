package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Variant;

import net.minecraft.util.RandomSource;

/**
 * Print-run errors. Each has a price factor for vintage and for modern cards
 * and a roll weight; some only exist on holo or stamped cards.
 */
public enum Misprint {
    /**
     * With every error fitting, the weights sum to 100. For example, MISCUT then rolls 40 in 100.
     */
    MISCUT("miscut", 2.0, 1.4, 40, false, false),
    HOLO_BLEED("holo_bleed", 1.8, 1.3, 15, true, false),
    MISSING_STAMP("missing_stamp", 1.5, 1.0, 6, false, true),
    DOUBLE_STAMP("double_stamp", 3.0, 1.0, 4, false, true),
    CRIMP("crimp", 1.2, 1.1, 20, false, false),
    WRONG_BACK("wrong_back", 8.0, 4.0, 2, false, false),
    INK_ERROR("ink_error", 1.6, 1.2, 13, false, false);

    private final String id;
    private final double vintage;
    private final double modern;
    private final int weight;
    private final boolean holoOnly;
    private final boolean stampOnly;

    /** Cards released this year or earlier price the vintage factor. */
    public static final int VINTAGE_UNTIL = 2003;

    /** Separator between base kind and errata id ("common+wrong_back"). */
    public static final char SEPARATOR = '+';

    Misprint(String id, double vintage, double modern, int weight, boolean holoOnly, boolean stampOnly) {
        this.id = id;
        this.vintage = vintage;
        this.modern = modern;
        this.weight = weight;
        this.holoOnly = holoOnly;
        this.stampOnly = stampOnly;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "tcgpacks.misprint." + id;
    }

    public double factor(CardData card) {
        // The cutoff year is inclusive: a 2003 release takes the vintage factor, and 2004 takes
        // the modern one.
        return card.set().release().getYear() <= VINTAGE_UNTIL ? vintage : modern;
    }

    /** Can this error exist on that card, given how it prints. */
    public boolean fits(CardData card, Variant variant) {
        if (holoOnly && !CardValue.holo(card, variant)) {
            return false;
        }
        // Stamp-only errors fit only cards whose error base is the first-edition variant.
        return !stampOnly || variant.errorBase() == Variant.FIRST_EDITION;
    }

    public static Misprint byId(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Misprint m : values()) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Rolls a weighted error among those that fit the card; null if none fits.
     */
    public static Misprint roll(CardData card, Variant variant, RandomSource random) {
        int total = 0;
        for (Misprint m : values()) {
            if (m.fits(card, variant)) {
                total += m.weight;
            }
        }
        if (total <= 0) {
            return null;
        }
        // Picks are walked in declaration order. For a card that is neither holo nor stamped, the
        // total is 75: picks 0–39 give MISCUT, 40–59 CRIMP, 60–61 WRONG_BACK and 62–74 INK_ERROR.
        // Reordering the constants changes the outcome for the same random value.
        int pick = random.nextInt(total);
        for (Misprint m : values()) {
            if (!m.fits(card, variant)) {
                continue;
            }
            if ((pick -= m.weight) < 0) {
                return m;
            }
        }
        // Pick is always below the fitting total, so the loop returns before reaching this line.
        return null;
    }

    public static String kind(String base, Misprint m) {
        // For example, "common" with WRONG_BACK gives "common+wrong_back", and a null misprint
        // leaves "common" unchanged.
        return m == null ? base : base + SEPARATOR + m.id;
    }

    public static String baseKind(String kind) {
        if (kind == null) {
            return null;
        }
        int i = kind.indexOf(SEPARATOR);
        // The split happens at the first separator, so everything before it is the base.
        return i < 0 ? kind : kind.substring(0, i);
    }

    public static Misprint ofKind(String kind) {
        if (kind == null) {
            return null;
        }
        int i = kind.indexOf(SEPARATOR);
        // An unknown id after the separator yields null, just as a kind without a separator does.
        return i < 0 ? null : byId(kind.substring(i + 1));
    }
}
