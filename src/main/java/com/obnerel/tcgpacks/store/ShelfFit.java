package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.card.SealedProduct;

/// What fits where, with product sizes in real centimetres and
/// openings in renderer units.
public final class ShelfFit {

    private ShelfFit() {}

    /// Centimetres per renderer unit.
    public static final float CM_PER_UNIT = 1.5833334f;

    /// Sizes in centimetres (width, height, depth) of a booster pack
    /// and a display box; sealed products carry their own.
    public static final float[] PACK_CM = {6.3f, 11.0f, 0.5f};
    public static final float[] DISPLAY_CM = {19.0f, 9.5f, 14.25f};
    /// The deepest product a hook takes.
    public static final float HANG_MAX_DEPTH_CM = 3.5f;

    public static float[] sizeCm(Product p) {
        if (p.isDisplay()) return DISPLAY_CM;
        if (p.isSealed()) {
            SealedProduct sp = p.sealedProduct();
            // Null for a sealed product with no size; callers treat that as no fit and no places.
            return sp == null ? null : new float[]{sp.width(), sp.height(), sp.depth()};
        }
        // Anything else gets the pack size.
        return PACK_CM;
    }

    /// Whether a product fits a shelf bay; display boxes never do.
    public static boolean fitsShelf(Product p) {
        if (p.isDisplay()) return false;
        float[] cm = sizeCm(p);
        // For example, a pack at scale 0.75 is about 2.98 by 5.21 by 0.24 units, within 6.5, 6.3
        // and 13.76.
        return cm != null && fits(cm, SHELF_SCALE, SHELF_INNER, SHELF_CLEARANCE, SHELF_DEPTH);
    }

    /// Draw scale and bay opening, in units, of a shelf.
    public static final float SHELF_SCALE = 0.75f;
    public static final float SHELF_INNER = 6.5f;
    public static final float SHELF_CLEARANCE = 6.3f;
    public static final float SHELF_DEPTH = 13.76f;

    /// Draw scale of products on fixtures.
    public static final float FIXTURE_SCALE = 0.58f;

    /// Spacing between placed products, in units.
    public static final float GAP = 0.32f;

    /// Whether a product goes on one compartment of a fixture.
    /// Displays need a fixture that takes them; hooks take no
    /// displays and nothing deeper than [#HANG_MAX_DEPTH_CM].
    public static boolean fits(Product p, Fixture f, int compartment) {
        if (p.isDisplay()) {
            if (!f.displays()) return false;
            // Fixed-capacity fixtures take a display whatever its size.
            if (f.fixedCapacity()) return true;
        }
        float[] cm = sizeCm(p);
        if (cm == null) return false;
        // The hook depth limit is checked in centimetres, not units.
        if (f.mode() == Fixture.Mode.HANG && (p.isDisplay() || cm[2] > HANG_MAX_DEPTH_CM)) return false;
        // Headroom is taken from the board this compartment sits on.
        return fits(cm, FIXTURE_SCALE, f.inner(), f.clearance()[f.board(compartment)], f.depth());
    }

    /// Whether a size, at this scale, fits the given opening.
    static boolean fits(float[] cm, float scale, float inner, float clearance, float depth) {
        return cm[0] / CM_PER_UNIT * scale <= inner
                && cm[1] / CM_PER_UNIT * scale <= clearance
                && cm[2] / CM_PER_UNIT * scale <= depth;
    }

    /// Most places across and deep a fixture lays out: hooks one
    /// across and up to eight deep, others up to six by five.
    public static int maxAcross(Fixture f) {
        return f.mode() == Fixture.Mode.HANG ? 1 : 6;
    }

    public static int maxDeep(Fixture f) {
        return f.mode() == Fixture.Mode.HANG ? 8 : 5;
    }

    /// How many pieces of a product one compartment of a fixture can
    /// show: places across, times places deep, times layers.
    public static int places(Product p, Fixture f, int compartment) {
        float[] cm = sizeCm(p);
        if (cm == null) return 0;
        float s = FIXTURE_SCALE;
        float w = cm[0] / CM_PER_UNIT * s;
        float h = cm[1] / CM_PER_UNIT * s;
        float d = cm[2] / CM_PER_UNIT * s;
        // n items with gaps between them fit when n times w plus n-1 gaps stays within the
        // opening; at least one place is always given, even when too wide. For example, a pack at
        // 0.58 is about 2.31 wide, so 6.5 units hold 2 across.
        int across = Math.max(1, Math.min(maxAcross(f), (int) Math.floor((f.inner() + GAP) / (w + GAP))));
        int deep = Math.max(1, Math.min(maxDeep(f), (int) Math.floor((f.depth() + GAP) / (d + GAP))));
        // Booster packs and hung products use a single layer; others
        // stack as far as the board's clearance allows.
        boolean booster = !p.isSealed() && !p.isDisplay();
        int layers = booster || f.mode() == Fixture.Mode.HANG ? 1
                : Math.max(1, Math.min(f.layers(), (int) Math.floor(f.clearance()[f.board(compartment)] / (h + GAP / 2))));
        return across * deep * layers;
    }

    /// How many places to fill for count of cap pieces, rounded up,
    /// never above places.
    public static int shown(int count, int cap, int places) {
        // For example, 5 of 32 over 12 places fills 2; a cap of 0 is treated as 1.
        return Math.max(0, Math.min(places, (count * places + cap - 1) / Math.max(1, cap)));
    }

    /// Grid position of place i: index across, index deep and layer.
    /// Place 0 sits at depth index deep - 1, later rows count down
    /// towards 0, then the next layer starts.
    public static int[] slot(int i, int across, int deep) {
        int a = Math.max(1, across);
        int d = Math.max(1, deep);
        int perLayer = a * d;
        int layer = i / perLayer;
        int fromFront = (i % perLayer) / a;
        // For example, with 3 across and 2 deep, place 4 is at {1, 0, 0}.
        return new int[]{i % a, d - 1 - fromFront, layer};
    }

    /// The largest scale, up to the given one, at which a box of
    /// these sizes stays within all three limits.
    public static float drawScale(float width, float height, float depth,
                                  float scale, float inner, float clearance, float room) {
        float s = scale;
        // Sizes under 0.01 are treated as 0.01 so a zero size cannot divide by zero.
        s = Math.min(s, inner / Math.max(0.01f, width));
        s = Math.min(s, clearance / Math.max(0.01f, height));
        s = Math.min(s, room / Math.max(0.01f, depth));
        return s;
    }
}
