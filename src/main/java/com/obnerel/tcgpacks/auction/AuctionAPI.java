package com.obnerel.tcgpacks.auction;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Open registry of auction-house lot sources. Every registration adds to the rotation, with a
 * weight of at least 1.
 */
public final class AuctionAPI {
    /**
     * One thing under the hammer: the item itself and its estimated value. A {@code grail} lot
     * is marked as the catalogue's special piece.
     */
    public record Lot(ItemStack item, long estimate, boolean grail) {
        public Lot {
            // The lot keeps its own copy, so later changes to the caller's stack do not reach the
            // catalogue. The item must not be null.
            item = item.copy();  // the catalogue owns its pieces
        }

        public Lot(ItemStack item, long estimate) {
            // Regular lots are never grails.
            this(item, estimate, false);
        }
    }

    /**
     * A provider of lots. Sources know the calendar day.
     */
    @FunctionalInterface
    public interface LotSource {
        /** Up to {@code count} lots for this catalogue. */
        List<Lot> lots(LocalDate day, RandomSource random, int count);

        /** At most one grail lot, or {@code null}. */
        @Nullable
        default Lot grail(LocalDate day, RandomSource random) {
            // By default a source offers no grail lot.
            return null;
        }
    }

    public record Source(ResourceLocation id, int weight, LotSource source) {}

    /**
     * Iteration follows first registration. Re-registering an existing id keeps its place. All
     * access goes through the class lock.
     */
    private static final Map<ResourceLocation, Source> SOURCES = new LinkedHashMap<>();

    private AuctionAPI() {}

    /** Add a source to catalogue rotations. Re-registering an id replaces the entry. */
    public static synchronized void register(ResourceLocation id, int weight, LotSource source) {
        // A weight of zero or less is raised to 1.
        SOURCES.put(id, new Source(id, Math.max(1, weight), source));
    }

    public static synchronized void unregister(ResourceLocation id) {
        SOURCES.remove(id);
    }

    public static synchronized List<Source> sources() {
        // This is a snapshot: later register or unregister calls do not change the returned list,
        // and the list cannot be modified.
        return Collections.unmodifiableList(new ArrayList<>(SOURCES.values()));
    }

    @Nullable
    public static synchronized Source source(ResourceLocation id) {
        // Returns null for an id that was never registered or has been removed.
        return SOURCES.get(id);
    }
}
