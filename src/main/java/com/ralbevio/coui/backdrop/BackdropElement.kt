/*
 * Builds a BackdropNode and, when recomposition brings a different backdrop, swaps the new one
 * into the existing node instead of recreating it.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo
import com.ralbevio.coui.diagnostic.CouiRenderDiagnostics

internal data class BackdropElement(
    val backdrop: CouiBackdrop,
    val renderSource: Boolean = true,
) : ModifierNodeElement<BackdropNode>() {

    override fun create(): BackdropNode = BackdropNode(backdrop, renderSource)

    override fun update(node: BackdropNode) {
        // A reference check. The old backdrop is unregistered and detached, and its last known
        // coordinates are passed to the new one so it has a position before the next positioning
        // callback.
        if (node.backdrop !== backdrop) {
            val coordinates = node.backdrop.coordinates
            CouiRenderDiagnostics.detachSource(node.backdrop)
            node.backdrop.detach()
            node.backdrop = backdrop
            backdrop.coordinates = coordinates
            if (node.isAttached) {
                CouiRenderDiagnostics.attachSource(backdrop) { node.invalidateDraw() }
            }
        }
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "couiBackdrop"
    }
}
