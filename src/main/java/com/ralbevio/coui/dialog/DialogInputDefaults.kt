/*
 * Holds fixed sizes for the dialog input layout, its clear button and border strokes (thin when
 * unfocused, 1 dp focused), plus the focus animation's duration and easing.
 */
package com.ralbevio.coui.dialog

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.dp

internal object DialogInputDefaults {
    val messageBottom = 4.dp
    val bottomMargin = 18.dp
    val verticalPadding = 15.dp
    val textMinHeight = 22.dp
    val buttonSpacing = 8.dp
    val clearSize = 22.dp
    val strokeWidth = 0.33000004f.dp
    val focusedStrokeWidth = 1.dp
    const val focusDuration = 250
    val focusEasing = CubicBezierEasing(0f, 0f, .1f, 1f)
}
