package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.item.Protection;

import java.time.LocalDate;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;

/**
 * The grading service. {@link #offer} prices a submission by date and tier,
 * {@link #transit} applies seeded shipping damage to an unprotected card, and
 * {@link #grade} turns a condition into a slab with a little seeded examiner
 * variance.
 */
public final class Grader {

    /** Service id written on every slab. */
    public static final String ID = "pgs";

    /**
     * Declaration order is cheapest first: cheapest() takes the first offered tier in this order,
     * and next() cycles by ordinal.
     */
    public enum Tier {
        ECONOMY("economy"),
        REGULAR("regular"),
        EXPRESS("express");

        private final String id;

        Tier(String id) { this.id = id; }

        public String id() { return id; }

        public String translationKey() { return "tcgpacks.grading.tier." + id; }

        /** Unknown ids fall back to Economy. */
        public static Tier byId(String id) {
            for (Tier t : values()) if (t.id.equals(id)) return t;
            return ECONOMY;
        }
    }

    /** One tier's price: fee in cents and turnaround in calendar days. */
    public record Offer(Tier tier, long fee, int days) { }

    /** One row of the tariff table: fees in cents and turnaround in business days, valid from {@code from}. */
    private record Period(LocalDate from, long economyFee, int economyDays,
                          long regularFee, int regularDays, long expressFee, int expressDays) { }

    /** The tariff table, oldest first. A fee of zero means the tier is not offered. */
    private static final Period[] PERIODS = {
            new Period(LocalDate.of(1990, 1, 1), 800, 45, 1700, 15, 3500, 2),
            new Period(LocalDate.of(2003, 12, 1), 600, 45, 1250, 10, 3500, 2),
            new Period(LocalDate.of(2005, 12, 1), 800, 35, 1500, 10, 3500, 2),
            new Period(LocalDate.of(2008, 12, 1), 800, 38, 1500, 10, 6000, 2),
            new Period(LocalDate.of(2015, 5, 1), 1000, 30, 1700, 10, 7500, 2),
            new Period(LocalDate.of(2017, 7, 1), 700, 45, 1800, 10, 9500, 2),
            new Period(LocalDate.of(2019, 10, 1), 800, 85, 2000, 25, 20000, 2),
            new Period(LocalDate.of(2020, 11, 1), 1000, 120, 5000, 25, 20000, 5),
            new Period(LocalDate.of(2021, 3, 1), 2000, 150, 10000, 45, 30000, 5),
            new Period(LocalDate.of(2021, 4, 1), 0, 0, 15000, 20, 30000, 5), // Economy suspended
            new Period(LocalDate.of(2022, 7, 1), 1800, 107, 10000, 22, 30000, 5),
            new Period(LocalDate.of(2023, 12, 1), 1500, 65, 7500, 10, 30000, 2),
            new Period(LocalDate.of(2024, 12, 1), 1499, 45, 7499, 10, 24900, 2),
            new Period(LocalDate.of(2025, 12, 1), 1899, 95, 7499, 20, 29900, 2),
            new Period(LocalDate.of(2026, 9, 1), 5999, 95, 7999, 75, 34900, 12)
    };

    /** Converts the table's business days into calendar days. */
    public static final double CALENDAR_PER_BUSINESS_DAY = 1.4;

    private Grader() { }

    /** The newest period that has started on the given day, or the first one before any. */
    private static Period period(LocalDate day) {
        // A day before the first period's start gets the first period's prices.
        Period p = PERIODS[0];
        // The last period whose start is on or before the day wins, so PERIODS must stay sorted by
        // start date.
        for (Period q : PERIODS) {
            if (!day.isBefore(q.from())) p = q;
        }
        return p;
    }

    /**
     * The offer for a tier on a given day, in cents and calendar days.
     * Null means the tier is suspended in that period.
     */
    public static Offer offer(LocalDate day, Tier tier) {
        Period p = period(day);
        long fee = switch (tier) {
            case ECONOMY -> p.economyFee();
            case REGULAR -> p.regularFee();
            case EXPRESS -> p.expressFee();
        };
        int days = switch (tier) {
            case ECONOMY -> p.economyDays();
            case REGULAR -> p.regularDays();
            case EXPRESS -> p.expressDays();
        };
        // Suspension is read from the unscaled tariff, so a fee factor of zero still charges one
        // cent rather than suspending the tier.
        if (fee <= 0) return null;
        // The configured fee factor scales the tariff, never below one cent.
        long scaled = Math.max(1, Math.round(fee * Config.GRADING_FEE_FACTOR.get()));
        // Calendar days round up: 2 business days make 2.8, so 3; 12 make 16.8, so 17.
        return new Offer(tier, scaled, (int) Math.ceil(days * CALENDAR_PER_BUSINESS_DAY));
    }

    /** The cheapest tier that is offered on the given day, falling back to Express. */
    public static Offer cheapest(LocalDate day) {
        // The first non-null offer in declaration order is the cheapest one.
        for (Tier t : Tier.values()) {
            Offer o = offer(day, t);
            if (o != null) return o;
        }
        // Reached only when every tier is suspended, so this is then null as well.
        return offer(day, Tier.EXPRESS);
    }

    /** The next offered tier after the given one, cycling; the same tier if no other is offered. */
    public static Tier next(LocalDate day, Tier tier) {
        Tier[] all = Tier.values();
        // k runs up to the tier count so the given tier itself is tried last. From EXPRESS, k = 1
        // wraps to ECONOMY.
        for (int k = 1; k <= all.length; k++) {
            Tier t = all[(tier.ordinal() + k) % all.length];
            if (offer(day, t) != null) return t;
        }
        // Reached only when no tier is offered on that day, not even this one.
        return tier;
    }

    /**
     * Shipping damage, seeded from the card so the same submission always
     * arrives the same way. A toploader prevents all of it; any other
     * protection prevents the surface scratch.
     */
    public static Condition transit(Condition c, @Nullable Protection protection) {
        double chance = Config.GRADING_TRANSIT_DAMAGE.get();
        // A toploader or a non-positive configured chance leaves the condition untouched.
        if (protection == Protection.TOPLOADER || chance <= 0) return c;
        // The salt differs from grade() and the cert hash, so transit rolls do not mirror the
        // examiner's rolls.
        RandomSource random = RandomSource.create(it.unimi.dsi.fastutil.HashCommon.murmurHash3(c.seed() ^ 0x7A4517D00DL));
        // A corner loses one half-point.
        boolean corner = random.nextDouble() < chance;
        // A scratch only happens to a card without any protection.
        boolean scratch = random.nextDouble() < chance && protection == null;
        if (!corner && !scratch) return c;
        return new Condition(c.centering(),
                corner ? c.corners() - 1 : c.corners(),
                c.edges(),
                scratch ? c.surface() - 1 : c.surface(),
                c.seed(), c.origin(), c.window(), c.misprint());
    }

    /** Transit first, then grading. */
    public static Slab grade(CardRef card, Condition c, LocalDate day, @Nullable Protection protection) {
        // Grading sees the condition after shipping damage.
        return grade(card, transit(c, protection), day);
    }

    public static Slab grade(CardRef card, Condition c, LocalDate day) {
        // The seed comes only from the condition, so regrading the same condition gives the same
        // slab and cert.
        RandomSource random = RandomSource.create(it.unimi.dsi.fastutil.HashCommon.murmurHash3(c.seed() ^ 0x5AB51ABE1L));
        int[] subs = c.subs();

        // The weakest subgrade is raised by a half point 1/8 of the time and lowered by one 1/8 of the time.
        int weakest = 0;
        // On a tie the lowest index wins, so centering is adjusted before corners, edges or
        // surface.
        for (int i = 1; i < 4; i++) if (subs[i] < subs[weakest]) weakest = i;
        double r = random.nextDouble();
        // r below 0.125 adds one half-point, capped at 10; r from 0.125 to 0.25 removes one
        // half-point, floored at grade 1.
        if (r < 0.125) subs[weakest] = Math.min(Grades.MAX, subs[weakest] + 1);
        else if (r < 0.25) subs[weakest] = Math.max(Grades.MIN, subs[weakest] - 1);
        // A 5% chance that the surface is marked down by a full point.
        if (random.nextDouble() < 0.05) subs[3] = Math.max(Grades.MIN, subs[3] - 2);

        // floorMod keeps a negative hash in range, so the cert always lies in 10,000,000 to
        // 99,999,999: eight digits.
        long cert = 10_000_000L + Math.floorMod(it.unimi.dsi.fastutil.HashCommon.murmurHash3(c.seed() ^ 0xCE270000L), 90_000_000L);
        return new Slab(card, subs[0], subs[1], subs[2], subs[3],
                Grades.overall(subs), Grades.black(subs), cert, ID, day.toEpochDay(), c.misprint());
    }
}
