/*
 * Compose modifier element for a named render probe: create builds the node, update renames an
 * existing node, and the inspector shows the name as target.
 */
package com.ralbevio.coui.diagnostic

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * As a data class, equality on name decides whether Compose keeps the existing node and calls
 * update.
 */
internal data class RenderProbeElement(val name: String) : ModifierNodeElement<RenderProbeNode>() {
    override fun create(): RenderProbeNode = RenderProbeNode(name)

    override fun update(node: RenderProbeNode) {
        node.name = name
    }

    override fun InspectorInfo.inspectableProperties() {
        this.name = "renderDiagnosticProbe"
        properties["target"] = this@RenderProbeElement.name
    }
}
