package com.obnerel.tcgpacks.cabinet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's copy of the cabinet's contents, applied from {@link StorageCabinetPayloads.Sync}
 * packets; the screen reads the mirror.
 */
public final class StorageCabinetMirror {

    /**
     * Insertion order is the order kinds first arrived. A kind removed and later re-added goes to
     * the end.
     */
    private final Map<StorageCabinetContents.Kind, Integer> counts = new LinkedHashMap<>();
    private int capacity;
    private int used;
    private int version;
    private boolean received;

    /** Applies a packet: a full one replaces everything, a delta merges its entries in. */
    public void apply(StorageCabinetPayloads.Sync sync) {
        if (sync.full()) {
            // A full packet clears first, so kinds missing from it disappear.
            counts.clear();
        }
        for (StorageCabinetContents.Entry e : sync.entries()) {
            // A zero or negative count removes the kind instead of storing it.
            if (e.count() > 0) {
                counts.put(e.kind(), e.count());
            } else {
                counts.remove(e.kind());
            }
        }
        this.capacity = sync.capacity();
        this.used = sync.used();
        this.received = true;
        // Lets the screen notice changes by comparing one int.
        this.version++;
    }

    public int count(StorageCabinetContents.Kind kind) {
        return counts.getOrDefault(kind, 0);
    }

    /** In the order the kinds first arrived. */
    public List<StorageCabinetContents.Entry> entries() {
        List<StorageCabinetContents.Entry> out = new ArrayList<>(counts.size());
        counts.forEach((kind, n) -> out.add(new StorageCabinetContents.Entry(kind, n)));
        return out;
    }

    public Map<StorageCabinetContents.Kind, Integer> counts() {
        // Immutable snapshot, so callers cannot change the mirror through it.
        return Map.copyOf(counts);
    }

    public int capacity() {
        return capacity;
    }

    public int used() {
        return used;
    }

    /** Bumped on every applied packet. */
    public int version() {
        return version;
    }

    /** Whether anything has come across yet. */
    public boolean received() {
        return received;
    }
}
