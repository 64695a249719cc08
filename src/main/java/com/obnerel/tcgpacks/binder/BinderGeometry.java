package com.obnerel.tcgpacks.binder;

/**
 * Where the 18 sleeves of an open spread sit in the binder screen: two pages
 * of 3x3 sleeves, each 24x33, inside the book from x 18..214 and y 28..150.
 */
public final class BinderGeometry {
    /** Sleeves on one page. */
    private static final int PER_PAGE = 9;
    private static final int PAGE_WIDTH = 98;
    private static final int LEFT = 18 + 9;
    private static final int TOP = 28 + 7;
    /** Sleeve plus the gap to the next one. */
    private static final int STEP_X = 24 + 4;
    private static final int STEP_Y = 33 + 4;

    private BinderGeometry() {}

    /** Left edge of the sleeve, relative to the screen's left. */
    public static int sleeveX(int sleeve) {
        return LEFT + sleeve / PER_PAGE * PAGE_WIDTH + sleeve % 3 * STEP_X;
    }

    /** Top edge of the sleeve, relative to the screen's top. */
    public static int sleeveY(int sleeve) {
        return TOP + sleeve % PER_PAGE / 3 * STEP_Y;
    }
}
