package com.obnerel.tcgpacks.grading;

/**
 * Combines the four subgrades into an overall grade.
 *
 * <p>Grades are held as half-points (16 = 8, 19 = 9½, 20 = 10). The overall
 * starts at the lowest subgrade and rises by one or two half-points when the
 * other three are well above it, capped at 9 unless the subgrades are near
 * perfect.
 */
public final class Grades {

    /** Grade 1 through grade 10, in half-points. */
    public static final int MIN = 2, MAX = 20;

    /** Subgrades at or above 9½. */
    public static final int GEM = 19;

    /** The subgrade names, index-aligned with {@link Condition#subs()}. */
    public static final String[] SUBS = {"centering", "corners", "edges", "surface"};

    private Grades() { }

    /**
     * The lowest subgrade, raised by two half-points if the other three sum to
     * at least 3 * (low + 4), or by one if twice their sum reaches
     * 3 * (2 * low + 3). A 10 needs every sub at 9½ or better and three 10s;
     * a 9½ needs three subs at 9½ or better and none below 9. Everything else
     * is capped at 9.
     */
    public static int overall(int[] subs) {
        // Assumes exactly four subgrades, each within MIN..MAX.
        int low = MAX, sum = 0, gems = 0, tens = 0;
        for (int s : subs) {
            low = Math.min(low, s);
            sum += s;
            if (s >= GEM) gems++;
            if (s >= MAX) tens++;
        }
        // The sum of the three subgrades above the lowest.
        int others = sum - low;
        // With subs 16, 18, 18, 17: low 16, others 53. 53 is below 60, but 106 reaches 105, so the
        // grade is 17 (8½).
        int grade = others >= 3 * (low + 4) ? low + 2
                : 2 * others >= (2 * low + 3) * 3 ? low + 1
                        : low;
        // The computed grade is ignored here: 19, 20, 20, 20 gives a 10 whatever the bump rule
        // says.
        if (low >= GEM && tens >= 3) return MAX;            // all 9½+, three 10s
        // This always yields 19, even when the bump rule gave less. For example, 18, 19, 19, 19
        // computes 18 but returns 9½.
        if (gems >= 3 && low >= GEM - 1) return Math.max(GEM, Math.min(grade, GEM)); // three 9½+, none below 9
        // Never below grade 1, and never above 9 on this path.
        return Math.min(Math.max(MIN, grade), MAX - 2);   // 9 max otherwise
    }

    /** All four subgrades at 10. */
    public static boolean black(int[] subs) {
        for (int s : subs) if (s < MAX) return false;
        return true;
    }

    /** "9", "9.5", "10". */
    public static String format(int half) {
        // Integer division drops the half: 19 gives "9" plus ".5".
        return half % 2 == 0 ? Integer.toString(half / 2) : (half / 2) + ".5";
    }

    /** Translation key of the grade's descriptor, clamped to the scale. */
    public static String nameKey(int half) {
        // Out-of-scale values reuse the nearest end key: 0 gives ...2, 25 gives ...20.
        return "tcgpacks.grade.name." + Math.max(MIN, Math.min(MAX, half));
    }

    /** The label colour: black for four 10s, gold from 9½, silver below. */
    public static String label(int grade, boolean black) {
        return black ? "black" : grade >= GEM ? "gold" : "silver";
    }

    /**
     * Condition tiers for ungraded cards, each covering a band of grades,
     * with a price factor and a separate factor for antique cards.
     */
    public enum Tier {
        /**
         * Bands must stay in descending order of from, since of() returns the first tier whose
         * from the grade reaches.
         */
        NM("nm", 14, 1.59, 8.0),   // grade 7
        LP("lp", 10, 1.0, 2.4),    // grade 5
        MP("mp", 6, 0.8, 1.15),    // grade 3
        HP("hp", 4, 0.67, 0.75),   // grade 2
        DMG("dmg", 2, 0.46, 0.50); // grade 1

        private final String id;
        private final int from;           // the lowest half-grade this tier covers (inclusive)
        private final double factor;      // price factor
        private final double antiqueFactor; // price factor for antique cards

        Tier(String id, int from, double factor, double antiqueFactor) {
            this.id = id;
            this.from = from;
            this.factor = factor;
            this.antiqueFactor = antiqueFactor;
        }

        public String id() { return id; }

        public double factor() { return factor; }

        public double antiqueFactor() { return antiqueFactor; }

        public String translationKey() { return "tcgpacks.condition.tier." + id; }

        /** The tier a grade falls in; anything below every band reads DMG. */
        public static Tier of(int grade) {
            // 12 falls in LP, because 12 is below NM's 14 and at least LP's 10.
            for (Tier t : values()) if (grade >= t.from) return t;
            return DMG;
        }

        public static Tier byId(String id) {
            for (Tier t : values()) if (t.id.equals(id)) return t;
            // Unlike Grader.Tier.byId, an unknown id gives null here, not a default.
            return null;
        }
    }
}
