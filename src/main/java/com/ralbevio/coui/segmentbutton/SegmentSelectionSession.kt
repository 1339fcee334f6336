/*
 * Tracks one touch gesture on a segment control: preview is the index shown, emitted is the last
 * index submitted during the gesture, and touching gates both. Call begin, then select on each
 * move, then finish; sync only mirrors an outside selection while no gesture is running.
 */
package com.ralbevio.coui.segmentbutton

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SegmentSelectionSession(selected: Int) {
    var touching by mutableStateOf(false)
        private set
    var preview by mutableIntStateOf(selected)
        private set
    var allowLight = true
    private var emitted = selected

    fun sync(selected: Int) {
        if (!touching) preview = selected
    }

    fun begin(selected: Int) {
        touching = true
        preview = selected
        emitted = selected
    }

    fun select(index: Int, onRelease: Boolean, submit: (Int) -> Unit) {
        preview = index
        // 只有持续模式允许在拖拽中途提交，释放模式把唯一业务回写交给 finish。
        if (!onRelease && index != emitted) {
            emitted = index
            submit(index)
        }
    }

    fun finish(cancelled: Boolean, selected: Int, onRelease: Boolean, submit: (Int) -> Unit) {
        // A finish without an active gesture, such as a repeated call, does nothing.
        if (!touching) return
        if (!cancelled && onRelease && preview != selected) {
            submit(preview)
        }
        if (cancelled) preview = selected
        touching = false
    }
}
