/*
 * Fixed layout sizes and animation timing for the loading dialog and its indicator.
 */
package com.ralbevio.coui.dialog

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp

internal object LoadingDialogDefaults {
    val windowWidth = 180.dp
    val contentWidth = 152.dp
    val minHeight = 120.dp
    val horizontalPadding = 16.dp
    val verticalPadding = 28.dp
    val spacing = 12.dp
    val indicatorSize = 36.dp
    const val durationMillis: Int = 1267

    /**
     * The two curves mirror each other: trimFirst keeps a near-linear start and eases its end,
     * while trimSecond eases its start and keeps a near-linear end.
     */
    val trimFirst = CubicBezierEasing(0.167f, 0.167f, 0.833f, 1f)
    val trimSecond = CubicBezierEasing(0.167f, 0f, 0.833f, 0.833f)

    const val shortestArcKeyframe = 37f
    const val lastKeyframe = 75f
}
