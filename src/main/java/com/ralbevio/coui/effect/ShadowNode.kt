/*
 * Draws a shadow under the node's content. Each draw pass reads the current ShadowElement and
 * converts its Dp values to pixels. It then passes them with the node size to a CouiShadowRenderer
 * on the native canvas, and finally draws the content.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode

class ShadowNode(
    private var parameters: ShadowElement
) : Modifier.Node(), DrawModifierNode {
    private val renderer = CouiShadowRenderer()

    fun getParameters(): ShadowElement = parameters

    fun setParameters(parameters: ShadowElement) {
        this.parameters = parameters
    }

    override fun ContentDrawScope.draw() {
        val (
            style,
            outline,
            radius,
            clipping
        ) = parameters
        // Only style, size, outline, radius and clipping vary here; every other renderer input is
        // a fixed constant. A null radius becomes half the smaller side, so a 40x100 px node gives
        // 20.
        drawContext.canvas.also { canvas ->
            renderer.draw(
                canvas = canvas.nativeCanvas,
                slot = 0,
                width = size.width,
                height = size.height,
                sx = 1f,
                sy = 1f,
                windowX = 0f,
                windowY = 0f,
                alpha = 1f,
                color = style.color.toArgb(),
                elevation = style.elevation.toPx(),
                lightY = style.lightY.toPx(),
                lightZ = style.lightZ.toPx(),
                lightRadius = style.lightRadius.toPx(),
                outline = outline,
                radius = radius?.toPx() ?: size.minDimension * .5f,
                clipping = clipping
            )
        }
        // Runs after the renderer so the content paints over the shadow.
        drawContent()
    }
}
