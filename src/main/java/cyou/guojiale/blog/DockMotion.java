/*
 * Supplies the Dock's motion rules: a springy easing curve, the mapping of page ids to the four
 * Dock slots (0, 4, 8, 1 in order), the slide direction between pages, and which pages keep the
 * Dock visible.
 */
package cyou.guojiale.blog;

/** Damped-spring easing and ordering for the Dock tabs. */
final class DockMotion {
    private DockMotion() {}

    /**
     * Clamps outside 0..1; inside, a decaying cosine that overshoots early, e.g. 0.3 gives 1 -
     * e^-2.16 × cos 3.06 ≈ 1.11.
     */
    static float release(float progress) {
        if (progress <= 0F) return 0F;
        if (progress >= 1F) return 1F;
        double value = progress;
        return (float) (1D - Math.exp(-7.2D * value) * Math.cos(
                10.2D * value));
    }

    /** Maps pages outside the Dock row to a Dock tab. */
    static int selected(int view) {
        int order = order(view);
        if (order >= 0) return order;
        return view == 2 || view == 5 || view == 6 ? 1 : BlogNavigation.PROFILE_TAB;
    }

    static int direction(int previous, int target) {
        int fromOrder = order(previous);
        int toOrder = order(target);
        if (fromOrder >= 0 && toOrder >= 0) {
            return Integer.signum(toOrder - fromOrder);
        }
        // Off-Dock targets slide forward except from page 5 or 6 to page 2; a move from an
        // off-Dock page back onto a Dock slot slides back.
        return toOrder < 0 && (previous != 5 && previous != 6
                || target != 2) ? 1 : -1;
    }

    static int order(int view) {
        if (view == 0) return 0;
        if (view == 4) return 1;
        if (view == BlogNavigation.PROJECTS_PAGE) return BlogNavigation.PROJECTS_TAB;
        if (view == 1) return BlogNavigation.PROFILE_TAB;
        return -1;
    }

    static boolean showsDock(int tab) {
        return tab != 2 && tab != 3;
    }
}
