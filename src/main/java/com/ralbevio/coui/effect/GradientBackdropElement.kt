/*
 * Carries drawCouiGradientBackdrop's arguments into a GradientBackdropNode. The node draws the
 * backdrop through a CouiGradientRenderer, whose two passes are graphics layers that live from
 * attach to detach, then draws the content on top. The renderer compiles its shaders for one
 * radius, speed and tint presence, so a change to any of them builds a new one on the next draw.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.platform.InspectorInfo
import com.ralbevio.coui.backdrop.CouiBackdrop

internal data class GradientBackdropElement(
    val backdrop: CouiBackdrop,
    val fadeHeightPx: Float,
    val referenceBlurRadiusPx: Float,
    val gradientSpeed: Float?,
    val tint: CouiGradientTint?,
) : ModifierNodeElement<GradientBackdropNode>() {
    override fun create(): GradientBackdropNode = GradientBackdropNode(this)

    override fun update(node: GradientBackdropNode) {
        node.update(this)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "drawCouiGradientBackdrop"
    }
}

internal class GradientBackdropNode(
    private var element: GradientBackdropElement,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    private var coordinates: LayoutCoordinates? = null
    private var passes: List<GraphicsLayer>? = null
    private var renderer: CouiGradientRenderer? = null

    fun update(element: GradientBackdropElement) {
        val old = this.element
        if (
            old.fadeHeightPx != element.fadeHeightPx ||
            old.referenceBlurRadiusPx != element.referenceBlurRadiusPx ||
            old.gradientSpeed != element.gradientSpeed ||
            (old.tint == null) != (element.tint == null)
        ) {
            renderer = null
        }
        this.element = element
        invalidateDraw()
    }

    override fun onAttach() {
        passes = List(2) { requireGraphicsContext().createGraphicsLayer() }
    }

    override fun onDetach() {
        passes?.forEach(requireGraphicsContext()::releaseGraphicsLayer)
        passes = null
        renderer = null
        coordinates = null
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        this.coordinates = coordinates
        invalidateDraw()
    }

    override fun ContentDrawScope.draw() {
        val coordinates = coordinates
        val passes = passes
        if (coordinates != null && coordinates.isAttached && passes != null) {
            val renderer = renderer ?: CouiGradientRenderer(
                element.fadeHeightPx,
                element.referenceBlurRadiusPx,
                element.gradientSpeed,
                requireDensity(),
                passes,
                element.tint != null,
            ).also { renderer = it }
            renderer.height = size.height
            // The renderer records and draws a layer grown by its padding on every side.
            val nodeSize = drawContext.size
            drawContext.size = Size(
                nodeSize.width + renderer.padding * 2f,
                nodeSize.height + renderer.padding * 2f,
            )
            try {
                renderer.draw(this, { element.backdrop.draw(this, coordinates) }, element.tint)
            } finally {
                drawContext.size = nodeSize
            }
        }
        drawContent()
    }
}
