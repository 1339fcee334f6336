/*
 * Ties the tab strip to a pager position by forwarding each new snapshot value of pagerPosition to
 * a strip-scroll collector.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

/**
 * Moves the strip to the scroll target for the pager's fractional position whenever it changes.
 */
private suspend fun followPagerPosition(
    pagerPosition: State<Float>,
    strip: TabStripScroller,
    currentGeometry: State<UnderlineTabGeometry>,
) {
    // snapshotFlow emits only when the read value changes, and collect suspends until the calling
    // coroutine is cancelled.
    snapshotFlow { pagerPosition.value }.collect(TabRowStripScrollCollector(strip, currentGeometry))
}
