/*
 * Immutable bundle of submenu geometry (child position, main-menu scale, transform origins,
 * offsets, clip height and padding) that SubMenuState holds as observable state.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset

internal data class SubMenuLayout(
    val childPosition: IntOffset,
    val mainScale: Float,
    val mainOrigin: TransformOrigin,
    val childOrigin: TransformOrigin,
    val mainTranslationY: Float,
    val childStartY: Float,
    val clipHeight: Float,
    val padding: Float,
    val pivotDelta: Offset,
)
