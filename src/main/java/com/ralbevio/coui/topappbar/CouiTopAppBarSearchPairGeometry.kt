/*
 * Bounds, scale and alpha of a search input and its action at one progress.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.geometry.Rect

public data class CouiTopAppBarSearchPairGeometry(
    val inputBounds: Rect,
    val actionBounds: Rect,
    val actionScale: Float,
    val actionAlpha: Float,
)
