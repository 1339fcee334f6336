/*
 * Turns a logical strip offset into a lazy-list scroll by finding which slot in the current
 * geometry contains that offset.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

/** Scrolls the list to the slot under the given strip offset. */
internal class TabRowScrollToItemCollector(
    private val resolvedListState: LazyListState,
    private val currentGeometry: State<UnderlineTabGeometry>,
) : FlowCollector<Int> {
    override suspend fun emit(logicalIndex: Int) {
        val geometryNow = currentGeometry.value
        val slot = geometryNow.itemAt(logicalIndex)
        if (slot >= 0) {
            // The offset past the slot's left edge becomes the item offset, e.g. 250 in a slot
            // starting at 200 scrolls to that slot plus 50; a slot below zero skips scrolling.
            resolvedListState.scrollToItem(slot, logicalIndex - geometryNow.slotLefts[slot])
        }
    }
}
