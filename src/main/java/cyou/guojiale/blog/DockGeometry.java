/*
 * Width, margin, gap and side-cell rules for the dock, plus mode flags, as plain integer
 * arithmetic. Callers pass parent sizes and metrics and get back pixel values or booleans.
 */
package cyou.guojiale.blog;

/** Pure geometry / mode rules for the dock; no Android state, so they stay unit-testable. */
final class DockGeometry {

    // COUI dock metrics.
    private DockGeometry() {}

    static final int COUI_HEIGHT = 56;
    static final int COUI_PADDING = 12;
    static final int COUI_EDGE = 16;
    static final int COUI_ITEM_HEIGHT = 48;
    static final int COUI_ITEM_GAP = 8;
    static final int COUI_MAX_ITEM_WIDTH = 70;

    /** Mode 1 never gets the floating treatment. */
    static boolean floatingAllowed(int modeIndex) {
        return modeIndex != 1;
    }

    static boolean floatingEnabled(int modeIndex, boolean floatingPreference) {
        return floatingAllowed(modeIndex) && floatingPreference;
    }

    static boolean showsInnerIndicator(int modeIndex) {
        return modeIndex != 2;
    }

    /** Natural dock width, capped by the space left after padding and the search reserve. */
    static int couiWidth(int parent, int parentPadding, int searchReserve, int edge,
                         int itemWidth, int gap, int slots) {
        // Example: edge 16, item 48, gap 8, three slots → 32 + 144 + 16 = 192. With parent 360,
        // padding 12 and reserve 56, available is 280, so the result is 192.
        int natural = edge * 2 + itemWidth * slots + gap * Math.max(0, slots - 1);
        int available = Math.max(0, parent - parentPadding * 2 - searchReserve);
        return Math.min(natural, available);
    }

    static int couiMargin(boolean mirrored, int opposingTrack, int dockPadding, int searchSize) {
        // Mirrored: the padding plus any positive opposing track. Otherwise the margin is at least
        // padding plus search size.
        if (mirrored) return dockPadding + Math.max(0, opposingTrack);
        return Math.max(opposingTrack, dockPadding + searchSize);
    }

    /** The wide gap once itemCount reaches wideLimit, the compact one otherwise. */
    static int couiGap(int itemCount, int wide, int compact, int wideLimit) {
        return itemCount >= wideLimit ? wide : compact;
    }

    /** Side-cell width, clamped to [minimum, maximum]. */
    static int couiSide(int parent, int maximum, int minimum, int navWidth, int searchSize) {
        // Example: parent 360, nav 192, search 56 → (360 − 192 − 112) / 2 = 28 before clamping.
        // Because min runs first, minimum wins if it exceeds maximum.
        return Math.max(minimum,
                Math.min(maximum, (parent - navWidth - searchSize * 2) / 2));
    }
}
