/*
 * Holds one sampled menu pose: offset along the path, scale and opacity.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset

internal data class CouiMenuMotionFrame(
    val translation: Offset,
    val scale: Float,
    val alpha: Float,
)
