/*
 * Stateless static helpers that compute window layout numbers: sidebar width, centering gutter,
 * bottom insets for the keyboard and navigation, dock sizing, scroll tail padding and bar colors.
 * scrollTail builds on dockHeight and dockSystemInset; the other helpers stand alone.
 */
package cyou.guojiale.blog;

final class WindowLayout {
    /**
     * One third of the width, clamped to 252..328. Width 900 gives 300, 600 gives 252, and 1200
     * gives 328.
     */
    static int sidebar(int width) {
        return Math.max(252, Math.min(328, width / 3));
    }

    static int outerGutter(int viewport, int content) {
        // Half the leftover space, or 0 when the content is wider. For example, viewport 1000 and
        // content 800 gives 100.
        return Math.max(0, (viewport - content) / 2);
    }

    static boolean wide(int width) {
        return width >= 760;
    }

    static int bottom(int density, int ime, boolean imeVisible,
            boolean gestureOverlay, boolean gesture) {
        // While the keyboard shows, the larger of density and ime wins. Otherwise a gesture
        // overlay or gesture mode gives 0, and anything else gives density.
        if (imeVisible) return Math.max(density, ime);
        return gestureOverlay || gesture ? 0 : density;
    }

    static int dockSystemInset(int bottomInset, boolean floating) {
        return floating ? 0 : Math.max(0, bottomInset);
    }

    static int dockHeight(int baseHeight, int systemInset, boolean floating) {
        return baseHeight + (!floating ? Math.max(0, systemInset) : 0);
    }

    /**
     * A floating dock adds the inset to baseMargin. A docked one drops baseMargin and gets the
     * inset only when edge-to-edge.
     */
    static int dockMargin(int baseMargin, int systemInset, boolean floating, boolean edgeToEdge) {
        if (floating) return baseMargin + Math.max(0, systemInset);
        return edgeToEdge ? Math.max(0, systemInset) : 0;
    }

    static int gestureGuardHeight(
            int systemInset, boolean edgeToEdge, boolean buttonNavigation) {
        // Non-zero only edge-to-edge without button navigation, since immersiveGesture is true
        // exactly when buttons are used.
        return edgeToEdge && !immersiveGesture(edgeToEdge, buttonNavigation)
                ? Math.max(0, systemInset) : 0;
    }

    static boolean gestureOverlay(boolean edgeToEdge, boolean floatingDock,
            boolean buttonNavigation) {
        return edgeToEdge && !floatingDock && !buttonNavigation;
    }

    static boolean immersiveGesture(
            boolean edgeToEdge, boolean buttonNavigation) {
        return edgeToEdge && buttonNavigation;
    }

    static int readerTailCss(int systemInset, float density, boolean floatingDock) {
        // Converts a pixel inset to CSS pixels, dividing by a density of at least 1 and rounding
        // up, with a minimum of 28. 96 at 3.0 gives 32, and 48 at 3.0 gives 28.
        return floatingDock ? Math.max(28, (int) Math.ceil(systemInset / Math.max(1f, density))) : 0;
    }

    static int scrollTail(int systemInset, int dockBaseHeight, int readerTailCss,
            boolean floatingDock, boolean edgeToEdge, boolean dockVisible,
            boolean readerMode, int baseHeight) {
        // Reader mode uses only the base height. A hidden dock adds the inset when edge-to-edge;
        // otherwise the dock height and reader tail are added.
        if (readerMode) return baseHeight;
        if (!dockVisible) {
            return baseHeight + (edgeToEdge
                    ? Math.max(0, systemInset) : 0);
        }
        return baseHeight + dockHeight(dockBaseHeight, dockSystemInset(systemInset, edgeToEdge),
                floatingDock) + readerTailCss;
    }

    static int dockColor(boolean darkTheme, int lightColor, int darkColor) {
        return darkTheme ? lightColor : darkColor;
    }

    static int navigationColor(boolean immersive, boolean readerTheme,
            boolean edgeToEdge, int capsuleColor, int transparentColor) {
        // Reader theme always yields 0, whatever the other flags are.
        if (readerTheme) return 0;
        return edgeToEdge && !immersive ? capsuleColor : transparentColor;
    }
}
