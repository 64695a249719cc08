package com.obnerel.tcgpacks.cardbox;

import com.obnerel.tcgpacks.card.CardRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client-side copy of one card box's counts, updated from {@link CardBoxPayloads.Sync} payloads:
 * a full sync replaces everything, a partial one only the printings it lists.
 */
public final class CardBoxMirror {
    /**
     * Unsorted; contents() sorts on demand.
     */
    private final Map<CardRef, Integer> counts = new HashMap<>();
    private long capacity;
    private int version;
    /**
     * Stays false until the first sync, which tells "not yet synced" apart from an empty box.
     */
    private boolean received;

    public void apply(CardBoxPayloads.Sync sync) {
        // A full sync first forgets every printing, so anything it leaves out is gone.
        if (sync.full()) counts.clear();
        for (var e : sync.entries()) {
            // A count of 0 or less removes the printing.
            if (e.count() > 0) counts.put(e.card(), e.count());
            else counts.remove(e.card());
        }
        capacity = sync.capacity();
        received = true;
        version++;
    }

    public int count(CardRef ref) {
        return counts.getOrDefault(ref, 0);
    }

    /** A detached, unsorted copy of the counts. */
    public List<CardBoxContents.Entry> entries() {
        var out = new ArrayList<CardBoxContents.Entry>(counts.size());
        counts.forEach((ref, n) -> out.add(new CardBoxContents.Entry(ref, n)));
        return out;
    }

    /** Everything, sorted by {@link CardBoxContents#ORDER}. */
    public CardBoxContents contents() {
        return CardBoxContents.of(counts);
    }

    public long capacity() {
        return capacity;
    }

    /** Bumped on every apply, so a reader can tell when its view is stale. */
    public int version() {
        return version;
    }

    public boolean received() {
        return received;
    }
}
