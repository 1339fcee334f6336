/*
 * Scrolls the row so the selected slot sits centered in the viewport, then records the selected
 * index as settled, which segmentButtonRowSettle reads on its next call.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlin.math.roundToInt

/**
 * 布局就绪后水平滚动使选中槽居中。选中项变化时用 [LazyListState.animateScrollToItem]，否则 [LazyListState.scrollToItem]。
 *
 * 完成后将 `lastSettledSelectedTabIndex` 记为当前选中下标。
 */
internal suspend fun segmentButtonRowScroll(
    segmentWidthsPx: List<Int>,
    selectedTabIndex: Int,
    viewportPx: Float,
    resolvedListState: LazyListState,
    lastSettledSelectedTabIndex: MutableIntState,
) {
    if (segmentWidthsPx.isNotEmpty()) {
        val i = selectedTabIndex.coerceIn(0, segmentWidthsPx.lastIndex)
        val wi = segmentWidthsPx[i].toFloat()
        // A viewport of 300 and a slot of 100 give -100, leaving 100 px on each side of the slot.
        val scrollOffset = ((viewportPx - wi) / 2f).roundToInt().let { -it }
        val isTabSelect = lastSettledSelectedTabIndex.intValue >= 0 &&
            lastSettledSelectedTabIndex.intValue != selectedTabIndex
        if (isTabSelect) {
            resolvedListState.animateScrollToItem(i, scrollOffset)
        } else {
            resolvedListState.scrollToItem(i, scrollOffset)
        }
    }
    // Runs even with no slots and stores the unclamped index.
    lastSettledSelectedTabIndex.intValue = selectedTabIndex
}
