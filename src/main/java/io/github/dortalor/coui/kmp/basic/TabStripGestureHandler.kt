/*
 * Follows every touch on the tab strip to tell taps apart from drags. The first down of each
 * gesture is reported to the strip, and the handler then waits until all pointers lift. If no drag
 * started in the meantime, the strip is released here; dragged gestures are left to the drag-end
 * callback.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

private class TabStripGestureHandler(
    private val strip: TabStripScroller,
    private val scope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Observe on the Initial pass and accept downs already consumed
            // by child taps, so every touch on the strip is seen.
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            strip.touchDown()
            var event = awaitPointerEvent(PointerEventPass.Initial)
            // The loop ends only once no pointer is pressed, meaning the last finger has lifted.
            while (event.changes.any { it.pressed }) {
                event = awaitPointerEvent(PointerEventPass.Initial)
            }
            if (!strip.dragging) strip.releaseWithoutDrag(scope)
        }
    }
}
