/*
 * Draws a backdrop behind a node's content. Once the node is positioned and has a non-empty size,
 * it configures an effect scope and records the backdrop into a graphics layer grown by the effect
 * padding on every side. It then applies the scope's render effect to that layer, draws it, and
 * draws the surface and the content on top. The layer exists from attach to detach, and each
 * position update triggers a redraw.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.ceil

open class DrawCouiBackdropNode(
    var backdrop: CouiBackdrop,
    var effects: CouiBackdropEffectScope.() -> Unit = {},
    var surface: DrawScope.() -> Unit = {},
    var drawBackdrop: (DrawScope.(drawBackdrop: DrawScope.() -> Unit) -> Unit)? = null,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {
    // Set by onGloballyPositioned. The backdrop is skipped while this is null, so nothing is drawn
    // behind the content before the first layout.
    private var coordinates: LayoutCoordinates? = null
    private var layer: GraphicsLayer? = null
    // Reused across draws and rebuilt only when density or font scale changes.
    private var effectScope: CouiBackdropEffectScope? = null

    override fun onAttach() {
        // Released in onDetach. draw fails its checkNotNull if this is missing.
        layer = requireGraphicsContext().createGraphicsLayer()
    }

    override fun onDetach() {
        layer?.let(requireGraphicsContext()::releaseGraphicsLayer)
        layer = null
        coordinates = null
        effectScope = null
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        this.coordinates = coordinates
        // What the backdrop shows depends on where the node sits, so a move must redraw even when
        // the size is unchanged.
        invalidateDraw()
    }

    protected open fun configureEffects(scope: CouiBackdropEffectScope) {
        effects(scope)
    }

    // A custom drawBackdrop receives the source and decides how to draw it. Without one, the
    // source is drawn directly.
    protected open fun drawSource(scope: DrawScope, source: DrawScope.() -> Unit) {
        val customDrawBackdrop = drawBackdrop
        if (customDrawBackdrop != null) {
            customDrawBackdrop(scope, source)
        } else {
            source(scope)
        }
    }

    override fun ContentDrawScope.draw() {
        val coordinates = coordinates
        if (coordinates != null && coordinates.isAttached && size.width > 0f && size.height > 0f) {
            val scope = effectScope
                ?.takeIf { it.density == density && it.fontScale == fontScale }
                ?: CouiBackdropEffectScope(Density(density, fontScale)).also { effectScope = it }

            // These values are reset every frame before configureEffects, so settings from the
            // previous frame never carry over.
            scope.size = size
            scope.padding = 0f
            scope.renderEffect = null
            configureEffects(scope)

            // Padding is rounded up to whole pixels. For example, padding 3.2 gives 4, so a 100x50
            // node records a 108x58 layer placed at (-4, -4).
            val contentPadding = ceil(scope.padding).toInt()
            layer.let { checkNotNull(it) }.apply {
                renderEffect = scope.renderEffect
                topLeft = IntOffset(-contentPadding, -contentPadding)
                record(
                    density = scope.recordingDensity,
                    layoutDirection = this@draw.layoutDirection,
                    size = IntSize(
                        this@draw.size.width.toInt() + contentPadding * 2,
                        this@draw.size.height.toInt() + contentPadding * 2
                    )
                ) {
                    // Shift the backdrop so the padded area around the node is covered as well
                    drawContext.transform.translate(
                        contentPadding.toFloat(),
                        contentPadding.toFloat()
                    )
                    // The finally block undoes the shift even if the source throws.
                    try {
                        drawSource(this) {
                            backdrop.draw(this, coordinates)
                        }
                    } finally {
                        drawContext.transform.translate(
                            -contentPadding.toFloat(),
                            -contentPadding.toFloat()
                        )
                    }
                }
            }.also { drawLayer(it) }
        }

        // The surface and content are drawn even when the backdrop is skipped.
        surface()
        drawContent()
    }
}
