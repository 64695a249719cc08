package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;

import net.minecraft.util.RandomSource;

/**
 * Haggling: a customer's terms (ask, limit, patience) rolled from the market, and the reply
 * to each offer or bid. Pure logic, no world state.
 */
public final class Haggle {
    /** Share of the ask within which a fair bid is settled. */
    public static double close() { return Config.HAGGLE_CLOSE.get(); }
    /**
     * Counter step shares for fair and low bids, read from config on every call.
     */
    public static double stepFair() { return Config.HAGGLE_STEP_FAIR.get(); }
    public static double stepLow() { return Config.HAGGLE_STEP_LOW.get(); }
    public static int minRounds() { return Config.HAGGLE_MIN_ROUNDS.get(); }

    /**
     * Max is held at least at min, so the random bound in terms is always at least 1.
     */
    public static int maxRounds() { return Math.max(minRounds(), Config.HAGGLE_MAX_ROUNDS.get()); }

    private Haggle() {}

    /** How well the customer knows a card's value: an expert closely, a casual roughly, a clueless one hardly. */
    public enum Kind {
        EXPERT("expert"), CASUAL("casual"), CLUELESS("clueless");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Unknown or null ids fall back to CASUAL.
         */
        public static Kind byId(String id) {
            for (Kind k : values()) {
                if (k.id.equals(id)) return k;
            }
            return CASUAL;
        }

        /**
         * Picks the kind from a roll: below the expert share an expert, then within the
         * clueless share a clueless one, otherwise casual.
         */
        public static Kind of(double roll, double expertShare, double cluelessShare) {
            // Example: with shares 0.2 and 0.1, a roll of 0.25 gives CLUELESS and a roll of 0.35
            // gives CASUAL.
            if (roll < expertShare) return EXPERT;
            if (roll < expertShare + cluelessShare) return CLUELESS;
            return CASUAL;
        }
    }

    /** The hidden terms: opening ask, lowest accepted price, and patience in rounds. */
    public record Terms(Kind kind, long ask, long limit, int rounds) {}

    /** How a reply ends: a deal, a counter, an annoyed counter, walking off, or insulted. */
    public enum Outcome { DEAL, COUNTER, ANNOYED, WALKS, INSULTED }

    /** A reply: its outcome, the price now asked, and the patience left. */
    public record Reply(Outcome outcome, long price, int patience) {}

    /** Terms at the plain market price with no extra rounds. */
    public static Terms terms(long market, Kind kind, RandomSource random) {
        return terms(market, kind, random, 1.0, 0);
    }

    /**
     * Terms with the market scaled by marketFactor, the valuation included, and
     * patienceExtra rounds added to the patience.
     */
    public static Terms terms(long market, Kind kind, RandomSource random,
                              double marketFactor, int patienceExtra) {
        // Both floors keep worth at least 1: a market of 0 with a factor of 0 gives 1.
        long worth = Math.max(1, Math.round(Math.max(1, market) * Math.max(0.01, marketFactor)));
        // Her valuation around the value; an expert's is sharp, a clueless anchor is noise.
        double believed = worth * switch (kind) {
            case EXPERT -> between(random, 0.95, 1.05);
            case CASUAL -> between(random, 0.8, 1.25);
            // Drawn uniformly in log space, so the factor spreads evenly by ratio between 0.3 and
            // 1.9.
            case CLUELESS -> Math.exp(between(random, Math.log(0.3), Math.log(1.9)));
        };
        // The opening ask above that belief, the limit below it.
        double ask = believed * switch (kind) {
            case EXPERT -> between(random, 1.05, 1.15);
            case CASUAL -> between(random, 1.1, 1.35);
            case CLUELESS -> between(random, 1.0, 1.5);
        };
        double limit = believed * switch (kind) {
            case EXPERT -> between(random, 0.8, 0.9);
            case CASUAL -> between(random, 0.65, 0.85);
            case CLUELESS -> between(random, 0.5, 0.9);
        };
        // Patience lies in [min, max], plus any non-negative extra; a negative extra adds nothing.
        int rounds = minRounds() + random.nextInt(maxRounds() - minRounds() + 1)
                + Math.max(0, patienceExtra);
        long limitPrice = Math.max(1, Math.round(limit));
        // The ask always stays above the limit even when rounding collapses them. At worth 1 both
        // can round to 1, so the ask becomes 2.
        long askPrice = Math.max(limitPrice + 1, Math.round(ask));
        return new Terms(kind, askPrice, limitPrice, rounds);
    }

    private static double between(RandomSource random, double lo, double hi) {
        return lo + (hi - lo) * random.nextDouble();
    }

    /** One flat offer: deal at or above the ask, deal down to the limit, walk below. */
    public static Reply offer(Terms terms, long asking, long bid) {
        // A flat offer is one shot: every reply leaves patience 0.
        if (bid >= asking) return new Reply(Outcome.DEAL, asking, 0);
        if (bid >= terms.limit()) return new Reply(Outcome.DEAL, bid, 0);
        return new Reply(Outcome.WALKS, asking, 0);
    }

    /** One haggling round: a bid against the current asking price and the patience left. */
    public static Reply bid(Terms terms, long asking, int patience, long bid, double insult) {
        long limit = terms.limit();
        if (bid >= asking) return new Reply(Outcome.DEAL, asking, patience);
        // Example: with insult 0.5 and limit 800, any bid under 400 insults and ends the haggle.
        if (bid < insult * limit) return new Reply(Outcome.INSULTED, asking, 0);
        boolean fair = bid >= limit;
        /*
         * A fair bid inside one close-share of the ask is settled; on the last patience a
         * fair bid is the deal too. A bid at the asking price was already settled above.
         */
        if (fair && ((asking - bid) <= close() * asking || patience <= 1)) {
            return new Reply(Outcome.DEAL, bid, patience);
        }
        if (patience <= 1) return new Reply(Outcome.WALKS, asking, 0);
        double step = fair ? stepFair() : stepLow();
        // Example: asking 1000, bid 800, step 0.5 gives 900. The clamps then keep it at least at
        // the limit and above the bid, and never above the current ask.
        long next = Math.round(asking - (asking - bid) * step);
        next = Math.max(next, limit);
        next = Math.max(next, bid + 1); // the counter stays above the bid
        next = Math.min(next, asking);
        // Each counter costs one round of patience.
        return new Reply(fair ? Outcome.COUNTER : Outcome.ANNOYED, next, patience - 1);
    }
}
