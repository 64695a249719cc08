package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;

import java.time.LocalDate;

/**
 * Stored prices are the raw card's list price ({@link Market#cardPrice}); a slabbed or scanned copy
 * lists for raw × factor. Grades 1..6 come from a fixed low band, 7, 8, 9, 9.5 and 10 from the set's
 * row, the half-points between are blended, and the table never falls as the grade rises.
 */
public final class GradePrices {
    /** Fallbacks per grade: 7, 8, 9, 9.5, 10. */
    public static final double[] DEFAULT_ROW = { 2.5, 4.1, 9.3, 10.9, 69.0 };

    /** Factors for grades 1 to 6, the same for every set. */
    private static final double[] LOW = { 0.70, 0.85, 0.95, 1.10, 1.40, 1.70 };

    /** Factors for grades 1 to 6 on antique sets. */
    private static final double[] ANTIQUE_LOW = { 0.55, 0.78, 1.00, 1.35, 1.90, 3.20 };

    /** Row used for antique sets in place of the set's own row. */
    public static final double[] ANTIQUE_ROW = { 6.00, 16.00, 70.0, 120.0, 400.0 };

    /** Multiplier on the grade 10 factor for a black label. */
    public static final double BLACK_FACTOR = 6.5;

    private GradePrices() {
    }

    /** Half-point factor table (index = half-points, 2..20) from a row for grades 7, 8, 9, 9.5, 10. */
    public static double[] factors(double[] row) {
        return factors(row, LOW);
    }

    /** The factor table for antique sets. */
    public static double[] antiqueFactors() {
        return factors(ANTIQUE_ROW, ANTIQUE_LOW);
    }

    private static double[] factors(double[] row, double[] low) {
        double[] f = new double[21];
        for (int p = 1; p <= 6; p++) f[2 * p] = low[p - 1];        // 1..6, identical everywhere
        f[14] = pick(row, 0);                                       // 7
        f[16] = pick(row, 1);                                       // 8
        f[18] = pick(row, 2);                                       // 9
        f[19] = pick(row, 3);                                       // 9.5
        f[20] = pick(row, 4);                                       // 10
        for (int h = 3; h <= 17; h += 2) {                          // fill odd holes geometrically
            f[h] = Math.pow(f[h - 1], 0.7) * Math.pow(f[h + 1], 0.3);
        }
        for (int h = 3; h <= 20; h++) f[h] = Math.max(f[h], f[h - 1]);
        return f;
    }

    private static double pick(double[] row, int i) {
        return row != null && i < row.length && row[i] > 0 ? row[i] : DEFAULT_ROW[i];
    }

    /** Factor for a slab grade on this card, from its set's row or the antique table. */
    public static double slabFactor(CardData card, Variant variant, int grade, boolean black) {
        double[] f = card.set().antique()
                ? antiqueFactors()
                : factors(card.set().gradeRow(card.number(), variant));
        int g = Math.max(2, Math.min(20, grade));
        return black && g >= 20 ? f[20] * BLACK_FACTOR : f[g];
    }

    /** A slab's list price, or -1 if the card has no price. */
    public static long slab(LocalDate today, CardData card, Variant variant, int grade, boolean black) {
        long raw = Market.cardPrice(today, card, variant);
        return raw <= 0 ? -1 : Math.max(1, Math.round(raw * slabFactor(card, variant, grade, black)));
    }

    /** A scanned tier's list price; antique sets use the tier's antique factor. */
    public static long scanned(LocalDate today, CardData card, Variant variant, Grades.Tier tier) {
        long raw = Market.cardPrice(today, card, variant);
        double factor = card.set().antique() ? tier.antiqueFactor() : tier.factor();
        return raw <= 0 ? -1 : Math.max(1, Math.round(raw * factor));
    }

    /** {@link #slab(LocalDate, CardData, Variant, int, boolean)} × the misprint's factor for the card. */
    public static long slab(LocalDate today, CardData card, Variant variant, int grade, boolean black,
                            Misprint misprint) {
        long p = slab(today, card, variant, grade, black);
        return misprint == null || p <= 0 ? p : Math.max(1, Math.round(p * misprint.factor(card)));
    }

    /** {@link #scanned} × the misprint's factor for the card. */
    public static long scanned(LocalDate today, CardData card, Variant variant, Grades.Tier tier,
                               Misprint misprint) {
        long p = scanned(today, card, variant, tier);
        return misprint == null || p <= 0 ? p : Math.max(1, Math.round(p * misprint.factor(card)));
    }
}
