/*
 * Moves the strip to the geometry's scroll target for each emitted fractional position.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

internal class TabRowStripScrollCollector(
    private val strip: TabStripScroller,
    private val currentGeometry: State<UnderlineTabGeometry>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // NaN positions are dropped before the strip is stopped, so its current value and motion
        // stay untouched.
        if (value.isNaN()) return
        strip.stop()
        strip.value = currentGeometry.value.scrollTargetFor(value)
    }
}
