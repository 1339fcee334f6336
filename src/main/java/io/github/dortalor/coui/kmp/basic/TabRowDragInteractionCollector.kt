/*
 * Watches a pager's interaction stream so the tab row learns when a user drag begins and which
 * page was settled before it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Records the settled page when a pager drag starts and marks the pager as dragging. */
private class TabRowDragInteractionCollector(
    private val pagerState: PagerState,
    private val pagerDragging: MutableState<Boolean>,
    private val pagerSettledIndex: MutableIntState,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Only the first Start records the page; while pagerDragging is already true, later Starts
        // keep the earlier settled index.
        if (interaction is DragInteraction.Start && !pagerDragging.value) {
            pagerSettledIndex.intValue = pagerState.currentPage
        }
        // Stop, Cancel and other interactions are ignored, and this collector never sets
        // pagerDragging back to false.
        if (interaction is DragInteraction.Start) pagerDragging.value = true
    }
}
