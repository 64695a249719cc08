package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.Config;

import net.minecraft.util.RandomSource;

/**
 * Rolls a card's condition: a grade class from weighted target tables, then four subgrades whose
 * overall matches it, then the scanner's window.
 */
public final class ConditionRoll {
    public static final String FRESH = "fresh";
    public static final String BOUGHT = "bought";
    /** Origin of conditions rolled by {@link #rollAntique}. */
    public static final String ANTIQUE = "antique";

    /** Class 1..10 percentages per {@link #table} row; sum to 100. */
    static final double[][] TARGET = {
            //   class:   1,   2,   3,   4,   5,    6,    7,    8,    9,    10
            { 4,   4,    6,  10,  16,  18,  17,  16,  8.5,  0.5 },    // bought, holo
            { 3,   3,    5,   8,  13,  16,  17,  18, 13,  4 },        // bought, non-holo
            { 0,  0.5,   1,   3,   8,  13,  18,  26, 28,  2.5 },      // fresh, holo
            { 0,   0,   0.5,   1,   3,   6,  11,  22, 42, 14.5 },     // fresh, non-holo
            { 13, 23,  25,    18,  11, 7.2,  1.8, 0.7, 0.25, 0.05 },  // antique
    };

    /** Row of {@link #TARGET} used for antique conditions. */
    static final int ANTIQUE_TABLE = 4;

    /** Odds a rolled class lands on a half rather than a whole grade. */
    static double halfShare() {
        return Config.GRADING_HALF_SHARE.get();
    }

    /** Odds a class-10 rolls the black label. */
    static double blackShare() {
        return Config.GRADING_BLACK_LABEL_SHARE.get();
    }

    /** Relative chance of each subgrade being the weakest, per table. */
    private static final double[][] WEAKEST = {
            { 0.20, 0.25, 0.20, 0.35 },
            { 0.25, 0.30, 0.25, 0.20 },
            { 0.30, 0.10, 0.10, 0.50 },
            { 0.50, 0.15, 0.15, 0.20 },
            { 0.15, 0.35, 0.30, 0.20 },
    };

    /** Relative chance of the weakest subgrade sitting 0, 1 or 2 half-points below the grade. */
    private static final double[] BUMP = { 0.45, 0.35, 0.20 };

    /** {min, max} half-point bump the non-weakest subgrades get, per bump. */
    private static final int[][] SPREAD = { { 0, 2 }, { 1, 5 }, { 4, 9 } };

    private ConditionRoll() {
    }

    /** Row in {@link #TARGET}: bought in the first pair, fresh in the second; holo first in each. */
    static int table(boolean holo, boolean fresh) {
        return (fresh ? 2 : 0) + (holo ? 0 : 1);
    }

    public static Condition roll(long seed, boolean holo, boolean fresh) {
        RandomSource random = RandomSource.create(seed);
        int t = table(holo, fresh);
        int cls = 1 + pick(TARGET[t], random);
        int grade = cls * 2 + ((cls < 10 && random.nextDouble() < halfShare()) ? 1 : 0);
        int[] subs = subsFor(grade, t, random);
        int window = 0;
        for (int i = 0; i < 4; i++) {
            window |= random.nextInt(Condition.WIDTH[i] + 1) << (3 * i);
        }
        return new Condition(subs[0], subs[1], subs[2], subs[3], seed, fresh ? FRESH : BOUGHT, window);
    }

    /** Rolls a condition from the antique table, with the antique origin. */
    public static Condition rollAntique(long seed) {
        RandomSource random = RandomSource.create(seed);
        int cls = 1 + pick(TARGET[ANTIQUE_TABLE], random);
        int grade = cls * 2 + ((cls < 10 && random.nextDouble() < halfShare()) ? 1 : 0);
        int[] subs = subsFor(grade, ANTIQUE_TABLE, random);
        int window = 0;
        for (int i = 0; i < 4; i++) {
            window |= random.nextInt(Condition.WIDTH[i] + 1) << (3 * i);
        }
        return new Condition(subs[0], subs[1], subs[2], subs[3], seed, ANTIQUE, window);
    }

    /** The antique table's share for {@code cls}, as a fraction. */
    public static double antiqueTarget(int cls) {
        double[] row = TARGET[ANTIQUE_TABLE];
        double sum = 0;
        for (double w : row) sum += w;
        return row[cls - 1] / sum;
    }

    /**
     * Four subgrades whose Overall is exactly {@code grade}: a weakest picked by table skew, everything
     * else a small bump above it, verified against the overall formula. Falls back to four equal
     * subgrades after 64 failed tries.
     */
    static int[] subsFor(int grade, int table, RandomSource random) {
        if (grade >= 20) {
            if (random.nextDouble() < blackShare()) return new int[]{20, 20, 20, 20};
            int[] subs = {20, 20, 20, 20};
            subs[pick(WEAKEST[table], random)] = 19;   // one subgrade drops to 9.5
            return subs;
        }
        for (int tries = 0; tries < 64; tries++) {
            int bump = pick(BUMP, random);
            int low = grade - bump;
            if (low < 2) continue;
            int weakest = pick(WEAKEST[table], random);
            int[] subs = new int[4];
            for (int i = 0; i < 4; i++) {
                if (i == weakest) {
                    subs[i] = low;
                } else {
                    int add = SPREAD[bump][0] + random.nextInt(SPREAD[bump][1] - SPREAD[bump][0] + 1);
                    subs[i] = Math.min(20, low + add);
                }
            }
            if (Grades.overall(subs) == grade) return subs;
        }
        return new int[]{grade, grade, grade, grade};
    }

    /** Weighted pick over a weight array. */
    static int pick(double[] weights, RandomSource random) {
        double sum = 0;
        for (double w : weights) sum += w;
        double r = random.nextDouble() * sum;
        for (int i = 0; i < weights.length; i++) {
            r -= weights[i];
            if (r < 0 && weights[i] > 0) return i;
        }
        for (int i = weights.length - 1; i >= 0; i--) if (weights[i] > 0) return i;
        return 0;
    }

    /** Target probability of {@code cls} for a table. */
    public static double target(boolean holo, boolean fresh, int cls) {
        double[] row = TARGET[table(holo, fresh)];
        double sum = 0;
        for (double w : row) sum += w;
        return row[cls - 1] / sum;
    }
}
