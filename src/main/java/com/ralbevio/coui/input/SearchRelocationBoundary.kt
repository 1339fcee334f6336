/*
 * Element for a parameterless relocation node, so updates leave an existing node untouched.
 */
package com.ralbevio.coui.input

import androidx.compose.ui.node.ModifierNodeElement

internal data object SearchRelocationBoundary : ModifierNodeElement<SearchRelocationNode>() {
    override fun create(): SearchRelocationNode = SearchRelocationNode()
    override fun update(node: SearchRelocationNode) = Unit
}
