/*
 * Jumps the strip straight to the geometry's scroll position for the target tab index, stopping
 * the strip before assigning the new value.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

private suspend fun scrollStripToTarget(
    strip: TabStripScroller,
    currentGeometry: State<UnderlineTabGeometry>,
    targetIndex: MutableIntState,
) {
    strip.stop()
    strip.value = currentGeometry.value.scrollTargetFor(targetIndex.intValue.toFloat())
}
