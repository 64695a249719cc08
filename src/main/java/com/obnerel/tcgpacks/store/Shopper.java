package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Who comes through the door and what they take: the customer kinds with
 * their budgets, and the choice at one shelf.
 */
public final class Shopper {

    private Shopper() {}

    /** How deep a customer's pockets are. */
    public enum Kind {
        SMALL("small"),
        CASUAL("casual"),
        NORMAL("normal"),
        WEALTHY("wealthy"),
        RICH("rich");

        public final String id;

        Kind(String id) {
            this.id = id;
        }

        /** A saved id; missing or unknown reads as normal. */
        public static Kind of(String id) {
            for (Kind k : values()) {
                if (k.id.equals(id)) return k;
            }
            return NORMAL;
        }

        /** A new customer's kind, at the configured shares. */
        public static Kind roll(RandomSource random) {
            return roll(random.nextDouble(), Config.SMALL_SHARE.get(), Config.CASUAL_SHARE.get(),
                    Config.WEALTHY_SHARE.get(), Config.RICH_SHARE.get());
        }

        /** The kind a roll in [0, 1) falls on; what the shares leave is normal. */
        static Kind roll(double r, double small, double casual, double wealthy, double rich) {
            if (r < small) return SMALL;
            if (r < small + casual) return CASUAL;
            if (r < small + casual + wealthy) return WEALTHY;
            if (r < small + casual + wealthy + rich) return RICH;
            return NORMAL;
        }

        /** Smallest and largest budget, in $. */
        public double[] budgetRange() {
            return switch (this) {
                case SMALL -> new double[] {Config.SMALL_BUDGET_MIN.get(), Config.SMALL_BUDGET_MAX.get()};
                case CASUAL -> new double[] {Config.CASUAL_BUDGET_MIN.get(), Config.CASUAL_BUDGET_MAX.get()};
                case NORMAL -> new double[] {Config.NORMAL_BUDGET_MIN.get(), Config.NORMAL_BUDGET_MAX.get()};
                case WEALTHY -> new double[] {Config.WEALTHY_BUDGET_MIN.get(), Config.WEALTHY_BUDGET_MAX.get()};
                case RICH -> new double[] {Config.RICH_BUDGET_MIN.get(), Config.RICH_BUDGET_MAX.get()};
            };
        }

        /** Well-off and rich customers: few dear things, a capped share of the stock. */
        public boolean big() {
            return this == WEALTHY || this == RICH;
        }

        /** The chance to go on shopping after each item taken. */
        public double continueChance() {
            return switch (this) {
                case SMALL -> Config.CONTINUE_SMALL.get();
                case CASUAL -> Config.CONTINUE_CASUAL.get();
                case NORMAL -> Config.CONTINUE_NORMAL.get();
                case WEALTHY -> Config.CONTINUE_WEALTHY.get();
                case RICH -> Config.CONTINUE_RICH.get();
            };
        }

        /** The least one thing must cost for her to look at it, in cents. */
        long minPrice() {
            return switch (this) {
                case WEALTHY -> Math.round(Config.WEALTHY_MIN_PRICE.get() * 100);
                case RICH -> richMinPrice();
                default -> 0;
            };
        }
    }

    /** What a customer would rather buy. */
    public enum Taste {
        ANY(""),
        CARDS("cards"),
        SEALED("sealed");

        public final String id;

        Taste(String id) {
            this.id = id;
        }

        /** A saved id; missing reads as any. */
        public static Taste of(String id) {
            for (Taste t : values()) {
                if (t.id.equals(id)) return t;
            }
            return ANY;
        }

        /** Collectors always rather buy cards; the others at the configured share. */
        public static Taste roll(RandomSource random, boolean collector) {
            if (collector) return CARDS;
            return random.nextDouble() < Config.CARD_TASTE_SHARE.get() ? CARDS : SEALED;
        }

        public boolean likes(boolean card) {
            return this == ANY || (this == CARDS) == card;
        }
    }

    /** One kind of goods on a shelf: asking price and worth in cents, how many, a single card or not. */
    public record Offer(long price, double worth, int count, boolean card) {}

    /** How many she takes of each offer, and why she stopped. */
    public record Choice(int[] take, boolean done, boolean tooPoor, boolean tooDear, long spent) {
        public int items() {
            int n = 0;
            for (int t : take) n += t;
            return n;
        }
    }

    /** The least a rich customer looks at, in cents. */
    public static long richMinPrice() {
        return Math.round(Config.RICH_MIN_PRICE.get() * 100);
    }

    /** A budget in cents, spread evenly on a log scale between min and max $. */
    static long logUniform(double min, double max, double u) {
        return Math.round(Math.exp(Math.log(min) + u * (Math.log(max) - Math.log(min))) * 100);
    }

    /** A new customer's budget in cents. */
    public static long budget(Kind kind, RandomSource random) {
        double[] range = kind.budgetRange();
        return logUniform(range[0], range[1], random.nextDouble());
    }

    /** How many of the stocked shelves she looks at. */
    public static int plan(Kind kind, RandomSource random, int shelves) {
        int n = switch (kind) {
            case SMALL -> 1 + random.nextInt(2);
            case CASUAL -> 1 + random.nextInt(3);
            case NORMAL -> 2 + random.nextInt(3);
            case WEALTHY -> 3 + random.nextInt(4);
            case RICH -> Config.RICH_MAX_SHELVES.get();
        };
        return Math.min(n, shelves);
    }

    /** How many items she takes at most: the big kinds a share of the stock, the others no cap. */
    public static int wants(Kind kind, RandomSource random, int stock) {
        if (!kind.big()) return Integer.MAX_VALUE;
        return Math.max(1, (int) Math.ceil(stock * Config.RICH_MAX_STOCK_SHARE.get()));
    }

    /** Card buyers and collectors begin at the showcases. */
    public static boolean showcasesFirst(Taste taste, boolean collector) {
        return collector || taste == Taste.CARDS;
    }

    public static Choice choose(Kind kind, List<Offer> offers, long budget, int wants, RandomSource random) {
        return choose(kind, Taste.ANY, offers, budget, wants, random);
    }

    public static Choice choose(Kind kind, Taste taste, List<Offer> offers, long budget, int wants,
                                RandomSource random) {
        return choose(kind, taste, offers, budget, wants, random, kind.continueChance());
    }

    /**
     * Her choice at one shelf: each offer she looks at she decides on once,
     * by price against worth; then she takes one item after another of what
     * she decided on, her taste first, until she decides to pay or cannot
     * take more here.
     */
    public static Choice choose(Kind kind, Taste taste, List<Offer> offers, long budget, int wants,
                                RandomSource random, double continueChance) {
        int[] take = new int[offers.size()];
        boolean tooPoor = false;
        boolean tooDear = false;
        List<Integer> liked = new ArrayList<>();
        List<Integer> other = new ArrayList<>();
        boolean likedAffordable = false;
        for (Offer o : offers) {
            likedAffordable |= taste.likes(o.card()) && o.price() <= budget && o.price() >= kind.minPrice();
        }
        for (int i = 0; i < offers.size(); i++) {
            Offer o = offers.get(i);
            boolean likes = taste.likes(o.card());
            // Off her taste she looks only now and then, unless nothing she likes is in reach.
            if (!likes && likedAffordable && random.nextDouble() >= Config.OFF_TASTE_CHANCE.get()) continue;
            if (o.count() <= 0 || o.price() < kind.minPrice()) continue;
            if (o.price() > budget) {
                tooPoor = true;
                continue;
            }
            double ratio = o.price() / o.worth();
            if (random.nextDouble() >= Customer.buyChance(ratio)) {
                tooDear |= ratio > Config.OK_MARKUP.get();
                continue;
            }
            (likes ? liked : other).add(i);
        }

        long left = budget;
        int want = wants;
        boolean done = false;
        while (want > 0) {
            List<Integer> in = inReach(offers, take, liked, left);
            if (in.isEmpty()) in = inReach(offers, take, other, left);
            if (in.isEmpty()) break;
            int i = in.get(random.nextInt(in.size()));
            take[i]++;
            left -= offers.get(i).price();
            want--;
            if (want == 0 || random.nextDouble() >= continueChance) {
                done = true;
                break;
            }
        }
        boolean bought = left < budget;
        return new Choice(take, done, !bought && tooPoor, !bought && tooDear, budget - left);
    }

    /** The chosen offers with stock left that the purse still reaches. */
    private static List<Integer> inReach(List<Offer> offers, int[] take, List<Integer> chosen, long left) {
        List<Integer> out = new ArrayList<>();
        for (int i : chosen) {
            Offer o = offers.get(i);
            if (take[i] < o.count() && o.price() <= left) out.add(i);
        }
        return out;
    }
}
