package com.obnerel.tcgpacks.grading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.obnerel.tcgpacks.card.CardRef;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** A graded slab: one card, its four sub-grades, the overall grade, the cert number, grader, day and misprint. */
public record Slab(CardRef card, int centering, int corners, int edges, int surface, int grade, boolean black,
                   long cert, String grader, long day, String misprint) {

    /**
     * Card, the four sub-grades, grade and cert must be present or decoding fails. A missing
     * black, grader, day or misprint reads back as false, "pgs", 0 or the empty id.
     */
    public static final Codec<Slab> CODEC = RecordCodecBuilder.create(i -> i.group(
            CardRef.CODEC.fieldOf("card").forGetter(Slab::card),
            Codec.INT.fieldOf("centering").forGetter(Slab::centering),
            Codec.INT.fieldOf("corners").forGetter(Slab::corners),
            Codec.INT.fieldOf("edges").forGetter(Slab::edges),
            Codec.INT.fieldOf("surface").forGetter(Slab::surface),
            Codec.INT.fieldOf("grade").forGetter(Slab::grade),
            Codec.BOOL.optionalFieldOf("black", false).forGetter(Slab::black),
            Codec.LONG.fieldOf("cert").forGetter(Slab::cert),
            Codec.STRING.optionalFieldOf("grader", "pgs").forGetter(Slab::grader),
            Codec.LONG.optionalFieldOf("day", 0L).forGetter(Slab::day),
            Codec.STRING.optionalFieldOf("misprint", "").forGetter(Slab::misprint)
    ).apply(i, Slab::new));

    /** A missing misprint is stored as the empty id, meaning none. */
    public Slab {
        misprint = misprint == null ? "" : misprint;
    }

    /** Convenience for callers that build slabs without a misprint. */
    public Slab(CardRef card, int centering, int corners, int edges, int surface,
                int grade, boolean black, long cert, String grader, long day) {
        this(card, centering, corners, edges, surface, grade, black, cert, grader, day, "");
    }

    public Misprint misprintKind() {
        return Misprint.byId(misprint);
    }

    /**
     * The network form is built from the codec, so it carries the same fields and the same
     * defaults as saved data.
     */
    public static final StreamCodec<ByteBuf, Slab> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

    public int[] subs() {
        // Always in the order centering, corners, edges, surface. Each call gives a new array, so
        // changing it leaves the slab untouched.
        return new int[]{centering, corners, edges, surface};
    }

    public String label() {
        return Grades.label(grade, black);
    }

    /** The formatted grade, with a "b" suffix for black labels, combined with the misprint kind. */
    public String kind() {
        return Misprint.kind(Grades.format(grade) + (black ? "b" : ""), misprintKind());
    }
}
