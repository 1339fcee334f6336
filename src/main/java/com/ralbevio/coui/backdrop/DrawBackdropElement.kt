/*
 * Carries a backdrop, an effects block, a surface draw block and an optional backdrop-draw
 * override into a DrawCouiBackdropNode. Compose creates the node once, and update later copies all
 * four values onto that same node. Because this is a data class, equality over the four fields
 * decides whether update runs, and fresh lambdas on each recomposition make it unequal.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class DrawBackdropElement(
    val backdrop: CouiBackdrop,
    val effects: CouiBackdropEffectScope.() -> Unit,
    val surface: DrawScope.() -> Unit,
    val drawBackdrop: (DrawScope.(DrawScope.() -> Unit) -> Unit)?,
) : ModifierNodeElement<DrawCouiBackdropNode>() {
    override fun create(): DrawCouiBackdropNode =
        DrawCouiBackdropNode(
            backdrop = backdrop,
            effects = effects,
            surface = surface,
            drawBackdrop = drawBackdrop,
        )

    override fun update(node: DrawCouiBackdropNode) {
        node.backdrop = backdrop
        node.effects = effects
        node.surface = surface
        node.drawBackdrop = drawBackdrop
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "drawCouiBackdrop"
    }
}
