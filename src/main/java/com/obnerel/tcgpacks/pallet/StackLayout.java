package com.obnerel.tcgpacks.pallet;

import java.util.List;

/**
 * Free stacking of goods on a pallet, without grid slots.
 *
 *  - A piece's footprint is a width and depth plus a yaw (degrees) about its bottom centre.
 *  - A piece drops until it rests on the highest piece its footprint overlaps, or on the deck.
 *  - Above the deck, a piece whose centre is not over a piece directly beneath it tips.
 */
public final class StackLayout {

    /** Height of the pallet deck's top surface. */
    public static final float GROUND = 2f / 16f;

    /** Tolerance in height and bound checks. */
    static final float EPS = 0.004f;
    /** Inset trimmed from each footprint side before the overlap test, so merely touching pieces don't overlap. */
    static final float TOUCH = 0.01f;

    private StackLayout() {}

    /**
     * A piece of stock, bottom-centred at (x,y,z) in block units, rotated rot degrees about the
     * vertical, with a footW by footD footprint and standing height tall.
     */
    public record Piece(float x, float y, float z, float rot, float footW, float footD, float height) {

        public float top() {
            return y + height;
        }

        /** The footprint corners in world space, each side pulled in by {@code inset}. */
        float[] corners(float inset) {
            // Clamped at zero so that an inset wider than half a side collapses the side to a line
            // instead of flipping it.
            float hw = Math.max(0, footW / 2 - inset);
            float hd = Math.max(0, footD / 2 - inset);
            double r = Math.toRadians(rot);
            float c = (float) Math.cos(r), s = (float) Math.sin(r);
            float[] out = new float[8];
            float[][] local = {{-hw, -hd}, {hw, -hd}, {hw, hd}, {-hw, hd}};
            for (int i = 0; i < 4; i++) {
                float px = local[i][0], pz = local[i][1];
                out[i * 2] = x + px * c + pz * s;
                out[i * 2 + 1] = z - px * s + pz * c;
            }
            return out;
        }

        /** Half-extents of the rotated footprint's bounding box. */
        float[] halfBox() {
            double r = Math.toRadians(rot);
            float c = (float) Math.abs(Math.cos(r)), s = (float) Math.abs(Math.sin(r));
            return new float[] {footW / 2 * c + footD / 2 * s, footW / 2 * s + footD / 2 * c};
        }

        /** Whether the world-space point sits over this footprint, widened by {@code grow}. */
        boolean holds(float px, float pz, float grow) {
            double r = Math.toRadians(rot);
            float c = (float) Math.cos(r), s = (float) Math.sin(r);
            float dx = px - x, dz = pz - z;
            // Inverse of the rotation in corners(): it maps a world offset back into the
            // footprint's own axes, so the two formulas must change together.
            float lx = dx * c - dz * s, lz = dx * s + dz * c;
            return Math.abs(lx) <= footW / 2 + grow && Math.abs(lz) <= footD / 2 + grow;
        }

        Piece at(float nx, float ny, float nz) {
            return new Piece(nx, ny, nz, rot, footW, footD, height);
        }
    }

    public enum Fit { OK, TIPS, TOO_HIGH, OUTSIDE, FULL }

    public record Placed(Piece piece, Fit fit) {}

    /** SAT overlap of two rotated rectangles. */
    static boolean overlap(Piece p, Piece q) {
        float[] a = p.corners(TOUCH), b = q.corners(TOUCH);
        // A separating axis lies along one of the edge normals of either rectangle.
        return !separated(a, b) && !separated(b, a);
    }

    private static boolean separated(float[] a, float[] b) {
        for (int edge = 0; edge < 4; edge++) {
            int n = (edge + 1) % 4;
            // Edge normal, left unnormalised: both rectangles are projected on the same axis, so
            // its length doesn't change the comparison.
            float ax = -(a[n * 2 + 1] - a[edge * 2 + 1]), az = a[n * 2] - a[edge * 2];
            float aMin = Float.MAX_VALUE, aMax = -Float.MAX_VALUE, bMin = Float.MAX_VALUE, bMax = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                float projA = a[i * 2] * ax + a[i * 2 + 1] * az;
                float projB = b[i * 2] * ax + b[i * 2 + 1] * az;
                aMin = Math.min(aMin, projA);
                aMax = Math.max(aMax, projA);
                bMin = Math.min(bMin, projB);
                bMax = Math.max(bMax, projB);
            }
            // The strict comparison counts touching projections as overlapping; only the TOUCH
            // inset keeps flush neighbours apart.
            if (aMax < bMin || bMax < aMin) return true;
        }
        return false;
    }

    /** Highest surface under the piece, counting the deck. */
    static float support(List<Piece> pieces, Piece p) {
        float top = GROUND;
        // Overlap is tested on footprints alone, ignoring heights, so the piece rests on the
        // tallest piece anywhere beneath it, even one stacked high.
        for (Piece q : pieces) if (overlap(p, q)) top = Math.max(top, q.top());
        return top;
    }

    /**
     * Drops a piece at its spot, clamped onto the pallet, onto whatever it overlaps, and reports
     * whether it fits there.
     */
    public static Placed drop(List<Piece> pieces, Piece p, float maxTop, int maxPieces) {
        // The piece is returned unmoved.
        if (pieces.size() >= maxPieces) return new Placed(p, Fit.FULL);
        float[] half = p.halfBox();
        // Rejects footprints whose bounding box is wider than the block. For example, a 1 by 1
        // piece at 45 degrees has half-extents of about 0.707.
        if (half[0] > 0.5f + EPS || half[1] > 0.5f + EPS)
            return new Placed(p, Fit.OUTSIDE);
        // Keeps the rotated bounding box inside the block. For example, a 0.4 by 0.2 piece at 0
        // degrees keeps x within 0.2..0.8 and z within 0.1..0.9.
        float x = clamp(p.x(), half[0], 1 - half[0]), z = clamp(p.z(), half[1], 1 - half[1]);
        // The height doesn't matter yet, because support() compares footprints only.
        Piece moved = p.at(x, 0, z);
        float rest = support(pieces, moved);
        Piece placed = moved.at(x, rest, z);
        if (placed.top() > maxTop + EPS) return new Placed(placed, Fit.TOO_HIGH);
        // Above the deck with nothing directly beneath its centre: it would tip.
        if (rest > GROUND + EPS && !held(pieces, placed))
            return new Placed(placed, Fit.TIPS);
        return new Placed(placed, Fit.OK);
    }

    /** Whether a piece whose top meets p's bottom lies under p's centre. */
    static boolean held(List<Piece> pieces, Piece p) {
        for (Piece q : pieces) {
            // Only pieces whose top is level with p's bottom count. A level neighbour beside the
            // real support also holds p if p's centre lies over it.
            if (Math.abs(q.top() - p.y()) <= EPS && q.holds(p.x(), p.z(), 0)) return true;
        }
        return false;
    }

    /** Whether piece i is untouched above: nothing overlaps its footprint at or over its top. */
    public static boolean free(List<Piece> pieces, int i) {
        Piece p = pieces.get(i);
        for (int j = 0; j < pieces.size(); j++) {
            if (j == i) continue;
            Piece q = pieces.get(j);
            // Any overlapping piece whose bottom is at or above p's top counts as resting on p.
            if (q.y() >= p.top() - EPS && overlap(p, q)) return false;
        }
        return true;
    }

    /** Index of the highest piece standing at the cursor's position, or -1. */
    public static int at(List<Piece> pieces, float x, float y, float z) {
        int best = -1;
        // The widening lets the cursor hit a piece at its edges and faces.
        float grow = 0.02f;
        for (int i = 0; i < pieces.size(); i++) {
            Piece p = pieces.get(i);
            if (y < p.y() - grow || y > p.top() + grow) continue;
            if (!p.holds(x, z, grow)) continue;
            // Of the pieces hit, the one with the highest bottom wins, and ties keep the lower
            // index.
            if (best < 0 || p.y() > pieces.get(best).y()) best = i;
        }
        return best;
    }

    /** Top of the tallest stock, or the deck if empty. */
    public static float top(List<Piece> pieces) {
        float top = GROUND;
        for (Piece p : pieces) top = Math.max(top, p.top());
        return top;
    }

    /**
     * The spot a piece lands without asking: over both rotations and a few cells, the lowest
     * fitting resting point, earlier candidates winning ties; otherwise the centre drop's result.
     */
    public static Placed anywhere(List<Piece> pieces, float footW, float footD, float height,
            float maxTop, int maxPieces) {
        Placed best = null;
        // The centre comes first, so at equal height the centre spot and rotation 0 win.
        float[] spots = {0.5f, 0.25f, 0.75f};
        for (float rot : new float[] {0, 90}) {
            for (float x : spots) {
                for (float z : spots) {
                    Placed p = drop(pieces, new Piece(x, 0, z, rot, footW, footD, height), maxTop, maxPieces);
                    if (p.fit() == Fit.OK && (best == null || p.piece().y() < best.piece().y() - EPS))
                        best = p;
                }
            }
        }
        // This fallback is never OK, since the same centre spot already failed above; it reports
        // why: FULL, OUTSIDE, TOO_HIGH or TIPS.
        return best != null ? best
                : drop(pieces, new Piece(0.5f, 0, 0.5f, 0, footW, footD, height), maxTop, maxPieces);
    }

    private static float clamp(float v, float lo, float hi) {
        // lo exceeds hi only for a box up to EPS wider than the block, and such a box is centred.
        return lo > hi ? 0.5f : Math.max(lo, Math.min(hi, v));
    }
}
