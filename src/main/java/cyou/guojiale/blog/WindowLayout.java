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

    static int bottom(int navInset, int imeInset, boolean keyboard,
            boolean dockPage, boolean immersiveGesture) {
        // While the keyboard shows, the larger of navInset and imeInset wins. Otherwise a dock
        // page or an immersive gesture bar gives 0, and anything else gives navInset.
        if (keyboard) return Math.max(navInset, imeInset);
        return dockPage || immersiveGesture ? 0 : navInset;
    }

    static int dockSystemInset(int navInset, boolean immersiveGesture) {
        return immersiveGesture ? 0 : Math.max(0, navInset);
    }

    static int dockHeight(int baseHeight, int systemInset, boolean floating) {
        return baseHeight + (!floating ? Math.max(0, systemInset) : 0);
    }

    /**
     * A floating dock adds the inset to baseMargin. A docked one drops baseMargin and gets the
     * inset only under an immersive gesture bar.
     */
    static int dockMargin(int baseMargin, int navInset, boolean floating,
            boolean immersiveGesture) {
        if (floating) return baseMargin + Math.max(0, navInset);
        return immersiveGesture ? Math.max(0, navInset) : 0;
    }

    static int gestureGuardHeight(
            int navInset, boolean gestureOverlay, boolean floating) {
        // Non-zero only over a gesture overlay with a docked bar, since immersiveGesture is true
        // exactly when the dock floats there.
        return gestureOverlay && !immersiveGesture(gestureOverlay, floating)
                ? Math.max(0, navInset) : 0;
    }

    static boolean gestureOverlay(boolean edgeToEdge, boolean tapNavigation,
            boolean keyboard) {
        return edgeToEdge && !tapNavigation && !keyboard;
    }

    static boolean immersiveGesture(
            boolean gestureOverlay, boolean floating) {
        return gestureOverlay && floating;
    }

    static int readerTailCss(int navInset, float density, boolean immersiveGesture) {
        // Converts a pixel inset to CSS pixels, dividing by a density of at least 1 and rounding
        // up, with a minimum of 28. 96 at 3.0 gives 32, and 48 at 3.0 gives 28.
        return immersiveGesture ? Math.max(28, (int) Math.ceil(navInset / Math.max(1f, density))) : 0;
    }

    static int scrollTail(int navInset, int dockBaseHeight, int dockMargin,
            boolean floating, boolean immersiveGesture, boolean dockPage,
            boolean keyboard, int baseHeight) {
        // With the keyboard up only the base height is used. Off a dock page the inset is added
        // under an immersive gesture bar; otherwise the dock height and margin are added.
        if (keyboard) return baseHeight;
        if (!dockPage) {
            return baseHeight + (immersiveGesture
                    ? Math.max(0, navInset) : 0);
        }
        return baseHeight + dockHeight(dockBaseHeight, dockSystemInset(navInset, immersiveGesture),
                floating) + dockMargin;
    }

    static int dockColor(boolean material, int materialColor, int otherColor) {
        return material ? materialColor : otherColor;
    }

    static int navigationColor(boolean floating, boolean immersiveGesture,
            boolean dockVisible, int dockColor, int surfaceColor) {
        // An immersive gesture bar always yields 0, whatever the other flags are.
        if (immersiveGesture) return 0;
        return dockVisible && !floating ? dockColor : surfaceColor;
    }
}
