package com.obnerel.tcgpacks.grading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A card's scanned condition: four subgrades in half-point units (2..20), the seed it was rolled from,
 * where the card came from, the scanner's window and an optional misprint.
 *
 * <p>The window packs three bits per subgrade: {@code offset = min(width, window >>> 3i & 7)}, and the
 * range the scanner shows starts at {@code subgrade - offset}, kept inside 2..20.
 */
public record Condition(int centering, int corners, int edges, int surface,
                        long seed, String origin, int window, String misprint) {
    public static final Codec<Condition> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("centering").forGetter(Condition::centering),
            Codec.INT.fieldOf("corners").forGetter(Condition::corners),
            Codec.INT.fieldOf("edges").forGetter(Condition::edges),
            Codec.INT.fieldOf("surface").forGetter(Condition::surface),
            Codec.LONG.fieldOf("seed").forGetter(Condition::seed),
            Codec.STRING.optionalFieldOf("origin", "fresh").forGetter(Condition::origin),
            Codec.INT.optionalFieldOf("window", 0).forGetter(Condition::window),
            // optional: absent means no misprint
            Codec.STRING.optionalFieldOf("misprint", "").forGetter(Condition::misprint)
    ).apply(i, Condition::new));
    public static final StreamCodec<ByteBuf, Condition> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /** Scanner widths per subgrade, half-point units (1.0 centering/corners/edges, 2.0 surface). */
    static final int[] WIDTH = {2, 2, 2, 4};

    public Condition {
        centering = clamp(centering);
        corners = clamp(corners);
        edges = clamp(edges);
        surface = clamp(surface);
        origin = origin == null || origin.isEmpty() ? ConditionRoll.FRESH : origin;
        // null means no misprint
        misprint = misprint == null ? "" : misprint;
    }

    /** A condition without a misprint. */
    public Condition(int centering, int corners, int edges, int surface, long seed, String origin, int window) {
        this(centering, corners, edges, surface, seed, origin, window, "");
    }

    /** This condition stamped with a misprint (or cleared for {@code m} = null). Subgrades untouched. */
    public Condition withMisprint(Misprint m) {
        return new Condition(centering, corners, edges, surface, seed, origin, window,
                m == null ? "" : m.id());
    }

    /** The misprint this condition wears, or null for none. */
    public Misprint misprintKind() {
        return Misprint.byId(misprint);
    }

    private static int clamp(int half) {
        return Math.max(Grades.MIN, Math.min(Grades.MAX, half));
    }

    public int[] subs() {
        return new int[]{centering, corners, edges, surface};
    }

    public int grade() {
        return Grades.overall(subs());
    }

    public boolean black() {
        return Grades.black(subs());
    }

    public Grades.Tier tier() {
        return Grades.Tier.of(grade());
    }

    private int offset(int i) {
        return Math.min(WIDTH[i], (window >>> (3 * i)) & 7);
    }

    /** Low end of the range the scanner shows for subgrade {@code i}, kept so the whole range fits in 2..20. */
    public int low(int i) {
        int w = WIDTH[i];
        int lo = subs()[i] - offset(i);
        return Math.max(Grades.MIN, Math.min(Grades.MAX - w, lo));
    }

    public int high(int i) {
        return Math.min(Grades.MAX, low(i) + WIDTH[i]);
    }

    /** Overall computed from the low end of each subgrade's range. */
    public int estimateLow() {
        return Grades.overall(new int[]{low(0), low(1), low(2), low(3)});
    }

    public int estimateHigh() {
        return Grades.overall(new int[]{high(0), high(1), high(2), high(3)});
    }

    /** Whether the card was bought rather than pulled fresh. */
    public boolean bought() {
        return ConditionRoll.BOUGHT.equals(origin);
    }
}
