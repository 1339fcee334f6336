/*
 * Lays out a search input and its action across a bar as progress runs from 0 to 1, shrinking the
 * input and bringing the action in, mirrored for right-to-left.
 */
@file:JvmName("CouiTopAppBarSearchPairGeometryKt")

package com.ralbevio.coui.topappbar

import androidx.compose.ui.geometry.Rect
import kotlin.math.roundToInt

public fun topAppBarSearchPairGeometry(
    width: Float,
    height: Float,
    actionWidth: Float,
    gap: Float,
    progress: Float,
    rtl: Boolean,
): CouiTopAppBarSearchPairGeometry {
    // Out-of-range progress is clamped. Alpha reaches 1 by progress 0.2, while scale keeps growing
    // from 0.5 to 1.
    val clamped = progress.coerceIn(0f, 1f)
    // With width 300, gap 12 and action 60, the input is 300 at progress 0 and 228 at 1, and it is
    // never below 1.
    val inputWidth = (width - (gap + actionWidth) * clamped)
        .roundToInt()
        .coerceAtLeast(1)
        .toFloat()
    // The action's centre moves from width minus height/2 to width minus actionWidth/2, so at
    // progress 1 its right edge meets the bar's edge.
    val actionLeft = width - height * 0.5f +
        (height - actionWidth) * 0.5f * clamped -
        actionWidth * 0.5f
    val resolvedInputLeft = if (rtl) width - inputWidth else 0f
    val resolvedActionLeft = if (rtl) width - actionLeft - actionWidth else actionLeft
    return CouiTopAppBarSearchPairGeometry(
        inputBounds = Rect(
            left = resolvedInputLeft,
            top = 0f,
            right = resolvedInputLeft + inputWidth,
            bottom = height,
        ),
        actionBounds = Rect(
            left = resolvedActionLeft,
            top = 0f,
            right = resolvedActionLeft + actionWidth,
            bottom = height,
        ),
        actionScale = 0.5f + 0.5f * clamped,
        actionAlpha = (clamped / 0.2f).coerceIn(0f, 1f),
    )
}
