package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * A shop's reputation value, clamped to the configured bounds. The bounds
 * are read live from the config, so {@link #START} always lies within them.
 */
public final class ShopReputation {
    public static final String TAG = "Reputation";
    public static final double START = 1.0;

    /**
     * START always lies within the bounds. For example, a configured min of 1.5 and max of 3 give
     * bounds of 1.0 to 3.0.
     */
    public static double minValue() { return Math.min(START, Config.REPUTATION_MIN.get()); }
    public static double maxValue() { return Math.max(START, Config.REPUTATION_MAX.get()); }

    private double value = START;

    public double value() { return value; }

    /** @return true if the value actually moved. */
    public boolean add(double delta) {
        double next = Mth.clamp(value + delta, minValue(), maxValue());
        // add returns false at a bound, so callers can skip saving or syncing.
        if (next == value) return false;
        value = next;
        return true;
    }

    /** Clamps to the current bounds; a non-finite value resets to {@link #START}. */
    public void set(double v) {
        // NaN and infinities reset to START instead of being clamped.
        value = Double.isFinite(v) ? Mth.clamp(v, minValue(), maxValue()) : START;
    }

    /** Applies the configured gain for a sale. */
    public boolean sale() { return add(Config.REPUTATION_GAIN.get()); }

    /** Applies the configured loss for a complaint; the loss is configured as a positive magnitude. */
    public boolean complaint() { return add(-Config.REPUTATION_LOSS.get()); }

    public void save(CompoundTag tag) { tag.putDouble(TAG, value); }

    /**
     * A missing tag loads as START.
     */
    public void load(CompoundTag tag) {
        set(tag.contains(TAG) ? tag.getDouble(TAG) : START);
    }
}
