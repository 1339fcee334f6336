/*
 * Drives a press mask from one touch gesture. The first down marks the mask touched, even if
 * already consumed, and events are then read until the gesture ends. The finally block always
 * clears the touch, including when the coroutine is cancelled.
 */
package com.ralbevio.coui.effect

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.unit.toSize

import com.ralbevio.coui.input.isCouiTouchCancelled

internal suspend fun AwaitPointerEventScope.observeCouiButtonPress(
    listPress: CouiListPressMask,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    listPress.touch(isTouched = true)
    try {
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Final)
            // If the tracked pointer is missing from an event, the press ends.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // This counts as a drag only when the pointer is still down, another handler consumed
            // the change and the position really moved.
            val moved = change.pressed && change.isConsumed && change.position != change.previousPosition
            // For example, a position of x = -1, or one past the width, is outside the bounds and
            // ends the press, as does a lift or a cancelled touch.
            if (event.isCouiTouchCancelled() || moved || !size.toSize().toRect().contains(change.position) || !change.pressed) {
                break
            }
        }
    } finally {
        listPress.touch(isTouched = false)
    }
}
