package com.obnerel.tcgpacks.cardbox;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A card box's collection: which {@link CardRef printing} the box holds, and how many of it, as a list
 * of {@code (card, count)} pairs.
 */
public record CardBoxContents(List<Entry> entries) {
    /**
     * A count of 0 in a partial sync means the printing is gone; the mirror drops it.
     */
    public record Entry(CardRef card, int count) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("set").forGetter(e -> e.card().set()),
            Codec.INT.fieldOf("number").forGetter(e -> e.card().number()),
            Codec.STRING.optionalFieldOf("variant", Variant.UNLIMITED.id()).forGetter(e -> e.card().variant()),
            Codec.INT.fieldOf("count").forGetter(Entry::count)
        ).apply(i, (set, number, variant, count) -> new Entry(new CardRef(set, number, variant), count)));

        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
            CardRef.STREAM_CODEC, Entry::card,
            ByteBufCodecs.VAR_INT, Entry::count,
            Entry::new
        );
    }

    /**
     * The order cards are listed in: by the set's position in {@link CardSets}, then set id, collector
     * number, variant by {@link Variant#RELEASE_ORDER} and variant id. Cards from sets with no known
     * position fall after the ones that have one.
     */
    public static final Comparator<CardRef> ORDER = Comparator
        .comparingInt((CardRef r) -> {
            int i = CardSets.index(r.set());
            // A negative index means the set has no known position, so those cards sort after
            // every listed set.
            return i < 0 ? Integer.MAX_VALUE : i;
        })
        .thenComparing(CardRef::set)
        .thenComparingInt(CardRef::number)
        .thenComparing(CardRef::variantOrUnlimited, Variant.RELEASE_ORDER)
        // Then by variant id, so two distinct printings never tie.
        .thenComparing(CardRef::variant);

    public static final CardBoxContents EMPTY = new CardBoxContents(List.of());

    public static final Codec<CardBoxContents> CODEC = Entry.CODEC.listOf()
        .xmap(CardBoxContents::new, CardBoxContents::entries);

    public static final StreamCodec<ByteBuf, CardBoxContents> STREAM_CODEC =
        Entry.STREAM_CODEC.apply(ByteBufCodecs.list())
            .map(CardBoxContents::new, CardBoxContents::entries);

    public CardBoxContents {
        // Stored as an immutable copy, so later changes to the caller's list do not reach it.
        entries = List.copyOf(entries);
    }

    /** From a printing → count map, sorted and with empty counts dropped. */
    public static CardBoxContents of(Map<CardRef, Integer> counts) {
        var out = new ArrayList<Entry>();
        for (var e : counts.entrySet()) {
            // Only positive counts are kept, so EMPTY and a box with nothing in it give the same
            // result.
            if (e.getValue() != null && e.getValue() > 0) out.add(new Entry(e.getKey(), e.getValue()));
        }
        // Sorted, so saved data and full syncs list cards in ORDER.
        out.sort(Comparator.comparing(Entry::card, ORDER));
        return new CardBoxContents(out);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public long total() {
        long n = 0;
        // Summed as a long so that many large counts cannot overflow an int.
        for (var e : entries) n += e.count();
        return n;
    }

    public int distinct() {
        return entries.size();
    }
}
