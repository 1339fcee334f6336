/*
 * Compose modifier element carrying a shadow style, outline, optional radius and clipping flag.
 * Creating it builds a ShadowNode that holds this element, and updating hands the new element to
 * an existing node. Data-class equality decides when Compose treats the element as changed.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.unit.Dp

/**
 * A modifier element that draws a [CouiShadowStyle] shadow behind the content via [ShadowNode].
 */
data class ShadowElement internal constructor(
    val style: CouiShadowStyle,
    val outline: CouiShadowOutline,
    val radius: Dp?,
    val clipping: Boolean
) : ModifierNodeElement<ShadowNode>() {

    override fun create(): ShadowNode {
        return ShadowNode(this)
    }

    /**
     * Replaces the node's whole parameter set; the node reads it at its next draw.
     */
    override fun update(node: ShadowNode) {
        node.setParameters(this)
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "couiShadow"
    }
}
