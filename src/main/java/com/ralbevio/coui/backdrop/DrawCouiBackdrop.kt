/*
 * Clips the node to a caller-supplied shape in an offscreen layer, then stacks the backdrop draw
 * element on that layer.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun Modifier.drawCouiBackdrop(
    backdrop: CouiBackdrop,
    shape: () -> Shape,
    effects: CouiBackdropEffectScope.() -> Unit,
    onDrawSurface: DrawScope.() -> Unit = {},
    onDrawBackdrop: (DrawScope.(DrawScope.() -> Unit) -> Unit)? = null,
): Modifier {
    // The layer block is remembered per shape lambda, so the block instance is reused. Calling
    // shape() inside the block reads the shape when the layer is updated.
    val layerBlock = remember(shape) {
        {
            graphicsLayer: GraphicsLayerScope ->
            graphicsLayer.shape = shape()
            graphicsLayer.clip = true
            // Offscreen compositing renders the content into its own buffer before clipping and
            // blending it.
            graphicsLayer.compositingStrategy = CompositingStrategy.Offscreen
        }
    }
    return graphicsLayer(block = layerBlock) then DrawBackdropElement(
        backdrop,
        effects,
        onDrawSurface,
        onDrawBackdrop,
    )
}
