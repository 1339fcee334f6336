/*
 * Intercepts bring-into-view requests from descendants. Instead of the child's rectangle, it asks
 * its own ancestors to reveal this node's entire bounds, so the whole boundary scrolls into view
 * together.
 */
package com.ralbevio.coui.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.relocation.BringIntoViewModifierNode
import androidx.compose.ui.relocation.bringIntoView
import androidx.compose.ui.unit.toSize

internal class SearchRelocationNode : Modifier.Node(), BringIntoViewModifierNode {
    override suspend fun bringIntoView(childCoordinates: LayoutCoordinates, boundsProvider: () -> Rect?) {
        // Requests from detached children, or with no bounds, are dropped.
        if (!childCoordinates.isAttached || boundsProvider() == null) return
        bringIntoView({
            if (!isAttached) null else
                Rect(Offset.Zero, requireLayoutCoordinates().size.toSize())
        })
    }
}
