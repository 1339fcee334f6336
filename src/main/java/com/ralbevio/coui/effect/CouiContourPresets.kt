/*
 * Builds the flat parameter arrays for contour edge dashes and glow from element size, screen
 * density, alpha and style. Both functions divide width and height by the same density scale, so
 * presets behave alike across screens. shadowEdgeArray derives dash lengths from the line width
 * and fade ranges from rectLineFadeForSize. It then folds some entries into running sums.
 * shadowGlowArray mixes fixed per-style constants with size-relative terms. Each value's meaning
 * is set only by its index, so inserting or reordering entries shifts every later slot.
 */
package com.ralbevio.coui.effect

import kotlin.math.max

fun shadowEdgeArray(
    width: Float,
    height: Float,
    density: Float,
    lineWidthPx: Float,
    lineAlpha: Float,
    style: CouiContourStyle
): FloatArray {
    val isCircleButton = style == CouiContourStyle.CircleButton
    val isButton = isCircleButton || style == CouiContourStyle.Button
    // The density factor is clamped to at least 1 before the 0.34 multiplier. For example, density
    // 3 gives scale 1.02, so a 300 px width becomes about 294. Density 0.5 clamps to scale 0.34,
    // so a 100 px width also becomes about 294.
    val scale = max(1f, density) * 0.34f
    val scaledWidthPx = max(1f, width) / scale
    val scaledHeightPx = max(1f, height) / scale
    val normalizedDashPattern = floatArrayOf(2f, if (isButton) 6f else 8f)
    val normalizedGapPattern = floatArrayOf(2f, if (isButton) 3f else 2f)
    // One pattern period is the longer of the dash and gap sums. Buttons get max(2+6, 2+3) = 8 and
    // other styles get max(2+8, 2+2) = 10. The floor keeps the next division away from zero.
    val dashUnit = max(normalizedDashPattern[0] + normalizedDashPattern[1], normalizedGapPattern[0] + normalizedGapPattern[1]).coerceAtLeast(0.0001f)
    // A finite positive line width scales the pattern by lineWidthPx / dashUnit. Otherwise the
    // factor is exactly 1. For example, width 4 on a menu gives 0.4, so the 2-unit dash becomes
    // 0.8 and is then raised to the 2 floor.
    val contourLineScale = (if (lineWidthPx.isFinite() && lineWidthPx > 0f) lineWidthPx else dashUnit) / dashUnit

    return floatArrayOf(
        1f,
        1f,
        1f,
        max(normalizedDashPattern[0] * contourLineScale, 2f),
        max(normalizedDashPattern[1] * contourLineScale, 2f),
        max(normalizedGapPattern[0] * contourLineScale, 2f),
        max(normalizedGapPattern[1] * contourLineScale, 2f),
        lineAlpha * 0.7f,
        lineAlpha * if (isButton) 1f else 0.6f,
        run {
            // The four blocks repeat the same per-style range values. The first two take the first
            // and second halves of the small-range pair, and the last two take the halves of the
            // medium-range pair. All four use the same scaled size.
            val defaultRangeX = if (isCircleButton) 160f else if (isButton) 400f else 600f
            val activeRangeX = if (isCircleButton) 160f else if (isButton) 100f else 200f
            val smallRangeStart = if (isCircleButton) 0.06f else if (isButton) 0.2f else 0.18f
            val smallRangeEnd = if (isButton) 0.4f else 0.35f
            rectLineFadeForSize(smallRangeStart, smallRangeEnd, defaultRangeX, activeRangeX, scaledWidthPx, scaledHeightPx).first
        },
        run {
            val defaultRangeX = if (isCircleButton) 160f else if (isButton) 400f else 600f
            val activeRangeX = if (isCircleButton) 160f else if (isButton) 100f else 200f
            val smallRangeStart = if (isCircleButton) 0.06f else if (isButton) 0.2f else 0.18f
            val smallRangeEnd = if (isButton) 0.4f else 0.35f
            rectLineFadeForSize(smallRangeStart, smallRangeEnd, defaultRangeX, activeRangeX, scaledWidthPx, scaledHeightPx).second
        },
        run {
            val defaultRangeX = if (isCircleButton) 160f else if (isButton) 400f else 600f
            val activeRangeX = if (isCircleButton) 160f else if (isButton) 100f else 200f
            val mediumRangeStart = if (isCircleButton) 0.01f else if (isButton) 0.15f else 0.25f
            val mediumRangeEnd = if (isCircleButton) 0.28f else if (isButton) 0.35f else 0.25f
            rectLineFadeForSize(mediumRangeStart, mediumRangeEnd, defaultRangeX, activeRangeX, scaledWidthPx, scaledHeightPx).first
        },
        run {
            val defaultRangeX = if (isCircleButton) 160f else if (isButton) 400f else 600f
            val activeRangeX = if (isCircleButton) 160f else if (isButton) 100f else 200f
            val mediumRangeStart = if (isCircleButton) 0.01f else if (isButton) 0.15f else 0.25f
            val mediumRangeEnd = if (isCircleButton) 0.28f else if (isButton) 0.35f else 0.25f
            rectLineFadeForSize(mediumRangeStart, mediumRangeEnd, defaultRangeX, activeRangeX, scaledWidthPx, scaledHeightPx).second
        },
        0f,
        4f,
        0.8f
    ).also { values ->
        values[4] += values[3]
        // These sums turn each second value into an end position rather than a length. For
        // example, a menu with factor 1 has dash 2 and 8, which become 2 and 10. Its gap entries 2
        // and 2 become 2 and 4. The fade entries at indices 9/10 and 11/12 are summed the same
        // way.
        values[6] += values[5]
        values[10] += values[9]
        values[12] += values[11]
    }
}

/**
 * Glow blur widths and offsets are multiplied by scale, so they grow with density. The terms k /
 * scaledSize + 1 grow as the element shrinks. For example, a panel 294 scaled units wide gets 60 /
 * 294 + 1 ≈ 1.2.
 */
fun shadowGlowArray(
    width: Float,
    height: Float,
    density: Float,
    alpha: Float,
    style: CouiContourStyle,
    fadeScale: Float
): FloatArray {
    // Only Panel and CircleButton are special-cased here. Every other style takes the last branch.
    val isPanel = style == CouiContourStyle.Panel
    val isCircleButton = style == CouiContourStyle.CircleButton
    val scale = max(1f, density) * 0.34f
    val scaledWidthPx = max(1f, width) / scale
    val scaledHeightPx = max(1f, height) / scale

    return floatArrayOf(
        1f,
        1f,
        1f,
        alpha * if (isPanel) 0.6f else if (isCircleButton) 0.4f else 1f,
        0f,
        0f,
        if (isPanel) 86f * fadeScale * scale else if (isCircleButton) 140f * fadeScale * scale else 120f * fadeScale * scale,
        0f,
        if (isPanel) 10f * scale else 20f * scale,
        if (isPanel) 60.000015f / scaledWidthPx + 1f else if (isCircleButton) 63.999996f / scaledWidthPx + 1f else 119.999985f / scaledWidthPx + 1f,
        if (isPanel) 42.00003f / scaledHeightPx + 1f else if (isCircleButton) 56.000004f / scaledHeightPx + 1f else 14.999998f / scaledHeightPx + 1f,
        4f,
        if (isPanel) 0.7f else 0.9f,
        if (isPanel) 1f * fadeScale * scale else 20f * fadeScale * scale,
        if (isPanel) 1f else 4f,
        if (isPanel) 0f else 0.7f
    )
}
