package com.obnerel.tcgpacks.card;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/**
 * Price history turned into a continuous function of calendar dates.
 *
 * <p>Between two data points the price is interpolated in log space. Long
 * gaps between differing prices get a seeded monthly random walk on top: one
 * part shared by the whole market, one part of this series' own. The walk
 * starts and ends at zero, so every data point is still hit exactly.
 */
public final class PriceSeries {

    /** Gaps up to this many days stay straight lines; longer gaps between
     *  differing prices get a wander. */
    static final long GAP_DAYS = 62;

    /** Breadth of the month-to-month market variation: one step up or down. */
    static final double MARKET_STEP = 0.06;

    /** Breadth of this series' own monthly step, seeded from its data. */
    static final double ITEM_STEP = 0.05;

    /** Seed of the market walk shared by all series: its months are the same
     *  for every card and every save, so all cards move together. */
    private static final long MARKET_SEED = 8951641008776547173L;

    private final long[] days;     // epoch days of the data points
    private final long[] cents;
    private final long seed;       // wander character of this series

    /** Wander routes between data points, built on first use. */
    private final double[][] bridges;

    /**
     * Dates must be ascending and match prices one to one; a null date or price throws here.
     */
    public PriceSeries(List<LocalDate> dates, List<Long> prices) {
        days = new long[dates.size()];
        cents = new long[prices.size()];
        for (int i = 0; i < days.length; i++) {
            days[i] = dates.get(i).toEpochDay();
            cents[i] = prices.get(i);
        }
        // The seed comes only from the data, so the same history always wanders the same way, and
        // changing any one point reshapes every bridge of this series.
        seed = 31L * Arrays.hashCode(days) + Arrays.hashCode(cents);
        // One lazily filled slot per gap between neighbouring points. There are none for zero or
        // one point.
        bridges = new double[Math.max(0, days.length - 1)][];
    }

    public boolean isEmpty() {
        return days.length == 0;
    }

    /** Date of the first data point, or null if there is none. */
    public LocalDate first() {
        return days.length == 0 ? null : LocalDate.ofEpochDay(days[0]);
    }

    /** Daily value for {@code date}, or -1 before the first data point (or
     *  if there is none). After the last data point its price holds; gaps of
     *  more than {@link #GAP_DAYS} days between differing prices get a
     *  wander on top of the interpolation. */
    public long at(LocalDate date) {
        long day = date.toEpochDay();
        if (days.length == 0 || day < days[0]) {
            return -1;
        }
        // This also ends the scan below. Since day is before the last point, some later point is
        // always found.
        if (day >= days[days.length - 1]) {
            return cents[cents.length - 1];
        }
        int hi = 1;
        while (days[hi] <= day) {
            hi++;
        }
        int lo = hi - 1;
        // Log-space interpolation: halfway between 0.50 and 1.10 lies 0.74,
        // not the 0.80 of a direct line.
        double t = (double) (day - days[lo]) / (days[hi] - days[lo]);
        // Zero or negative prices count as 1 cent, so the logarithm stays defined.
        double a = Math.log(Math.max(1, cents[lo]));
        double b = Math.log(Math.max(1, cents[hi]));
        double log = a + (b - a) * t;
        // Equal neighbours stay flat however long the gap is.
        if (days[hi] - days[lo] > GAP_DAYS && cents[lo] != cents[hi]) {
            log += bridge(lo, day);
        }
        // A price never drops below 1 cent, so -1 still means no price.
        return Math.max(1, Math.round(Math.exp(log)));
    }

    /** Average length of a month in days. */
    private static final double MONTH_DAYS = 30.4375;

    private double bridge(int lo, long day) {
        double[] b = bridges[lo];
        if (b == null) {
            b = buildBridge(lo);
            bridges[lo] = b;
        }
        // the walk is fixed at whole months after the start, its last point
        // at the next data point; in between interpolate straight, so that
        // the daily series has no steps
        double pos = (day - days[lo]) / MONTH_DAYS;
        int i = (int) Math.floor(pos);
        // At or past the last knot, the bridge is back at zero.
        if (i >= b.length - 1) {
            return 0;
        }
        double f = pos - i;
        // The last segment runs to the next data point, not to a whole month. For a 70-day gap the
        // last knot lies at 60.875 days, and f covers the remaining 9.125 days.
        if (i == b.length - 2) {
            double knot = i * MONTH_DAYS;
            f = (day - days[lo] - knot) / (days[lo + 1] - days[lo] - knot);
        }
        return b[i] + (b[i + 1] - b[i]) * f;
    }

    /** Bridge from data point {@code lo} to {@code lo + 1}, as offsets in
     *  log space - {@code [i]} is the offset i months after the start. A
     *  monthly random walk of the shared market part and this series' own
     *  part, with its trend taken out so that it starts and ends at 0. */
    private double[] buildBridge(int lo) {
        long start = days[lo];
        long end = days[lo + 1];
        // Months needed to cover the gap, rounded up. 70 days gives ceil(2.30) = 3, so there are
        // four knots. Gaps here exceed 62 days, so n is at least 3.
        int n = (int) Math.ceil((end - start) / MONTH_DAYS);
        double[] walk = new double[n + 1];
        for (int i = 1; i <= n; i++) {
            // Each knot is keyed by its calendar month, so every series takes the same market step
            // in the same month.
            long month = monthIndex(start + Math.round(i * MONTH_DAYS));
            walk[i] = walk[i - 1]
                    + MARKET_STEP * step(MARKET_SEED, month)
                    + ITEM_STEP * step(seed, month);
        }
        double[] out = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            // The straight line from 0 to walk[n] is taken out, so out[0] stays 0 and out[n] ends
            // near 0.
            out[i] = walk[i] - walk[n] * i / n;
        }
        // This removes what is left of floating-point rounding.
        out[n] = 0;   // lands exactly on the next data point
        return out;
    }

    /** Year-month code of a date: one bin of the random walks is one
     *  calendar month. */
    private static long monthIndex(long epochDay) {
        LocalDate d = LocalDate.ofEpochDay(epochDay);
        // Consecutive months give consecutive codes. December of one year is 12 below January of
        // the next plus 11.
        return d.getYear() * 12L + d.getMonthValue();
    }

    /** A unit-variance element of the given month's random walk, from the
     *  given seed. */
    private static double step(long seed, long month) {
        // This mixes seed and month into 64 bits, and equal inputs always give the same step.
        long z = seed + month * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        // The top 53 bits fill a double's mantissa exactly.
        double u = (z >>> 11) * 0x1.0p-53;   // uniform in [0,1)
        // A uniform value on [-sqrt 3, sqrt 3) has variance (2 sqrt 3)^2 / 12 = 1.
        return (u * 2 - 1) * Math.sqrt(3);   // rectangular, zero mean, spread 1
    }
}
