/*
 * Room for what a component draws outside itself (a shadow) inside a graphics layer that sits
 * between the two modifiers: layerOverflowOuter lays its content out [overflow] larger on every
 * side while keeping the size it reports, and layerOverflowInner pads the content by the same, so
 * the layer between covers the overflow and nothing moves.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset

fun Modifier.layerOverflowOuter(overflow: Dp): Modifier = layout { measurable, constraints ->
    val px = overflow.roundToPx()
    val placeable = measurable.measure(constraints.offset(2 * px, 2 * px))
    layout((placeable.width - 2 * px).coerceAtLeast(0), (placeable.height - 2 * px).coerceAtLeast(0)) {
        placeable.place(-px, -px)
    }
}

fun Modifier.layerOverflowInner(overflow: Dp): Modifier = padding(overflow)
