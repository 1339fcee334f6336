/*
 * A graphics layer whose bounds reach [overflow] beyond the element on every side, so what the
 * element draws outside itself (a shadow, a glow, a scaled-up child) is not cut off when the layer
 * is drawn through an offscreen buffer, as it is for alpha below 1. The element keeps its size and
 * place; only the layer grows.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.offset

fun Modifier.graphicsLayerWithOverflow(overflow: Dp, block: GraphicsLayerScope.() -> Unit): Modifier =
    layout { measurable, constraints ->
        val o = overflow.roundToPx().coerceAtLeast(0)
        val grown = measurable.measure(constraints.offset(2 * o, 2 * o))
        layout(grown.width - 2 * o, grown.height - 2 * o) { grown.place(-o, -o) }
    }.graphicsLayer(block).layout { measurable, constraints ->
        val o = overflow.roundToPx().coerceAtLeast(0)
        val inner = measurable.measure(constraints.offset(-2 * o, -2 * o))
        layout(inner.width + 2 * o, inner.height + 2 * o) { inner.place(o, o) }
    }
