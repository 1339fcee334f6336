/*
 * Pure helpers for the theme and tab bar: two eight-colour palettes, a gate for the glass effect,
 * and the mapping of a finger x first to a fractional tab position and then to a tab index.
 */
package cyou.guojiale.blog;

final class Appearance {
    static final int[] MD_LIGHT = {0xFFFDF7FF, 0xFFF2EAF8, 0xFF211B26, 0xFF615969,
            0xFF675080, 0xFFEADCF7, 0xFFE5DCE9, 0xFFF0E7F6};
    static final int[] MD_DARK = {0xFF15121A, 0xFF211C29, 0xFFEAE2EE, 0xFFCDC1D4,
            0xFFD8BDF6, 0xFF4F3B64, 0xFF494050, 0xFF2B2432};
    /**
     * Glass needs mode 0, SDK 31 or newer, and permission.
     */
    static boolean liquidGlassEnabled(int mode, int sdkInt, boolean allowed) {
        return showsLiquidGlass(mode) && canGlass(sdkInt, allowed);
    }
    static float drag(float x, float width, int tabs) {
        if (width <= 0f) return 0f;
        // For example, width 400 with 4 tabs and x 150 gives 150/400*4-.5 = 1.0, centred on tab 1;
        // the result is clamped to 0..tabs-1.
        float position = x / width * tabs - .5f;
        return Math.max(0f, Math.min(tabs - 1, position));
    }
    static int target(float position, int tabs, boolean rtl) {
        int lastTab = tabs - 1;
        int index = Math.max(0, Math.min(lastTab, Math.round(position)));
        // The index is rounded and clamped, then mirrored for RTL, so index 0 of 4 tabs becomes 3.
        return rtl ? lastTab - index : index;
    }
    static boolean canGlass(int sdkInt, boolean allowed) {
        return allowed && sdkInt >= 31;
    }
    static boolean showsLiquidGlass(int mode) { return mode == 0; }
}
