package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Keeps the list scroll position in sync with the strip scroller's clamped, rounded value.
 */
private suspend fun syncStripToPage(
    scroller: TabStripScroller,
    resolvedListState: LazyListState,
    currentGeometry: State<UnderlineTabGeometry>,
): Unit =
    snapshotFlow { scroller.value.coerceIn(0f, scroller.range).roundToInt() }.collect(
        TabRowScrollToItemCollector(resolvedListState, currentGeometry)
    )
