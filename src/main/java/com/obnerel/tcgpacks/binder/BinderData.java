package com.obnerel.tcgpacks.binder;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.obnerel.tcgpacks.card.CardRef;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The mode and set a binder is filed for, its declared size in {@code pages} (9 sleeves apiece),
 * and the cards in it. {@link #capacity} optionally caps total sleeves at a count that doesn't
 * fill the last page — {@code 0} means the whole page grid. Values normalize on construction so
 * the record stays self-consistent regardless of which path produced it.
 */
public record BinderData(String mode, String set, int pages, List<Entry> cards, int capacity) {

    /** A card slotted at a layout {@code slot} — one copy, no count. */
    public record Entry(int slot, CardRef card) {

        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("slot").forGetter(Entry::slot),
                CardRef.CODEC.fieldOf("card").forGetter(Entry::card)
        ).apply(i, Entry::new));

        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Entry::slot,
                CardRef.STREAM_CODEC, Entry::card,
                Entry::new);
    }

    public static final Codec<BinderData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("mode").forGetter(BinderData::mode),
            Codec.STRING.optionalFieldOf("set", "").forGetter(BinderData::set),
            Codec.INT.fieldOf("pages").forGetter(BinderData::pages),
            Entry.CODEC.listOf().optionalFieldOf("cards", List.of()).forGetter(BinderData::cards),
            Codec.INT.optionalFieldOf("capacity", 0).forGetter(BinderData::capacity)
    ).apply(i, BinderData::new));

    public static final StreamCodec<ByteBuf, BinderData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, BinderData::mode,
            ByteBufCodecs.STRING_UTF8, BinderData::set,
            ByteBufCodecs.VAR_INT, BinderData::pages,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), BinderData::cards,
            ByteBufCodecs.VAR_INT, BinderData::capacity,
            BinderData::new);

    public BinderData {
        // Entries are kept sorted by slot and immutable. Duplicate slots are not removed here;
        // with() avoids creating them.
        List<Entry> sorted = new ArrayList<>(cards);
        sorted.sort(Comparator.comparingInt(Entry::slot));
        cards = List.copyOf(sorted);
        // A negative capacity becomes 0, which means uncapped.
        capacity = Math.max(0, capacity);
    }

    /** Uncapped binder — the whole page grid is usable. */
    public BinderData(String mode, String set, int pages, List<Entry> cards) {
        this(mode, set, pages, cards, 0);
    }

    public static BinderData empty(BinderMode mode, String set, int pages) {
        return new BinderData(mode.id(), set == null ? "" : set, pages, List.of());
    }

    public BinderMode modeEnum() {
        BinderMode m = BinderMode.byId(mode);
        // Unknown mode ids fall back to CUSTOM instead of failing to decode.
        return m == null ? BinderMode.CUSTOM : m;
    }

    /** Total card slots this binder exposes. */
    public int sleeves() {
        // Uses the declared pages only. Binder.sleeves instead uses the page count grown to fit an
        // ordered layout.
        return capacity > 0 ? Math.min(capacity, pages * 9) : pages * 9;
    }

    /** Empty binder with an explicit capacity (custom size below a page boundary). */
    public static BinderData empty(BinderMode mode, String set, int pages, int capacity) {
        return new BinderData(mode.id(), set == null ? "" : set, pages, List.of(),
                capacity >= pages * 9 ? 0 : capacity);
    }

    /** slot → card map. */
    public Map<Integer, CardRef> bySlot() {
        Map<Integer, CardRef> out = new HashMap<>();
        // If two entries share a slot, the later one wins.
        for (Entry e : cards) out.put(e.slot(), e.card());
        return out;
    }

    /** The card in a slot, or null. */
    public CardRef at(int slot) {
        // Linear scan that returns the first entry for the slot, which is the same entry bySlot
        // would overwrite.
        for (Entry e : cards) if (e.slot() == slot) return e.card();
        return null;
    }

    public boolean isEmpty() {
        return cards.isEmpty();
    }

    /** A copy with {@code slot} set to {@code card} (null clears it). */
    public BinderData with(int slot, CardRef card) {
        List<Entry> out = new ArrayList<>(cards.size() + 1);
        // Dropping any existing entry first keeps at most one card per slot through this path.
        for (Entry e : cards) if (e.slot() != slot) out.add(e);
        if (card != null) out.add(new Entry(slot, card));
        // The constructor re-sorts, so appending the new entry last is fine.
        return new BinderData(mode, set, pages, out, capacity);
    }
}
