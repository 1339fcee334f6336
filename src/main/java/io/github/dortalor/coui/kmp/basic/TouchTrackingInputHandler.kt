/*
 * A pointer input handler that runs the touch-tracking loop and writes each event's pressed status
 * into the given state until the pointer scope is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TouchTrackingInputHandler(
    private val isTouched: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope(TouchTrackingSuspendLambda(isTouched))
    }
}
