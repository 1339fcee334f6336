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
import androidx.compose.ui.unit.Dp

fun Modifier.graphicsLayerWithOverflow(overflow: Dp, block: GraphicsLayerScope.() -> Unit): Modifier =
    layerOverflowOuter(overflow).graphicsLayer(block).layerOverflowInner(overflow)
