/*
 * Consumes every pointer change during the Initial pass, so nothing under this handler reacts to
 * touches.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// 在 Initial 阶段消费全部指针事件，使其不再向下传递
private object FloatingToolbarConsumeHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass goes from ancestors down to descendants, so changes are
                // consumed before any child sees them; the loop ends only when the coroutine is
                // cancelled.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
            }
        }
    }
}
