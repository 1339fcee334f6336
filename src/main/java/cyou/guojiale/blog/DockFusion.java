/*
 * Scalar signed-distance helpers that the dock surface and its shader both follow, with all
 * lengths in dp. It also holds the blur, tint and colour constants read by both drawing paths.
 */
package cyou.guojiale.blog;

/** Signed-distance fusion math shared by the COUI dock surface. */
final class DockFusion {
    static final float JOIN_GAP = 8.5f;
    static final float MAX_BLEND = 24f;
    private DockFusion() {}

    /**
     * Example: gap 4 → (8.5 − 4) × 4 = 18; gap 2 → 26, capped at 24; gap 9 or more → 0, no join.
     */
    static float strength(float gapDp) {
        return Math.max(0f, Math.min(MAX_BLEND, (JOIN_GAP - gapDp) * 4f));
    }

    /**
     * At a == b the result dips by k/4, and there is no effect once |a − b| ≥ k. A k of 0 or less
     * takes the plain min and avoids dividing by zero.
     */
    static float smoothMin(float a, float b, float k) {
        if (k <= 0f) return Math.min(a, b);
        float h = Math.max(0f, k - Math.abs(a - b)) / k;
        return Math.min(a, b) - h * h * k * 0.25f;
    }

    /**
     * The corner radius is the shorter half-size, so the ends are fully round. The result is
     * negative inside.
     */
    static float distance(float x, float y, float cx, float cy, float hw, float hh) {
        float radius = Math.min(hw, hh);
        float dx = Math.abs(x - cx) - (hw - radius);
        float dy = Math.abs(y - cy) - (hh - radius);
        float ax = Math.max(0f, dx);
        float ay = Math.max(0f, dy);
        return (float) Math.sqrt(ax * ax + ay * ay) + Math.min(0f, Math.max(dx, dy)) - radius;
    }

    static float colorBlend(float value, float contour, float join) {
        if (join <= 0f) return value < contour ? 1f : 0f;
        float colorBand = Math.max(1f, join * 0.65f) * 2f;
        float t = Math.max(0f, Math.min(1f, 0.5f + (contour - value) / colorBand));
        return t * t * (3f - 2f * t);
    }

    static final float NEUTRAL_BLUR_PX = 25f;
    static final float SEARCH_BLUR_PX = 10f;
    static final float SEARCH_TINT = 0.78f;
    static final float SEARCH_EDGE = 0.25f;
    static final float SEARCH_INNER_GLOW = 0.3f;

    static int neutral(boolean dark) { return dark ? 0xB3262626 : 0x99F5F5F5; }
    static int blue(boolean dark) { return dark ? 0xFF1A8CFF : 0xFF0080FF; }
}
