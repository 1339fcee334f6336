/*
 * Makes the ripple hotspot follow the finger during a toolbar gesture. Each position goes into
 * slot 0 of latestHotspot and onto the ripple. When a new pointer lands, tracking switches to it.
 * The finally block nulls the slot, so a stale position is not read once the gesture ends or the
 * coroutine is cancelled.
 */
package com.ralbevio.coui.effect

import android.graphics.drawable.RippleDrawable

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId

import com.ralbevio.coui.input.isCouiTouchCancelled

internal suspend fun AwaitPointerEventScope.observeToolbarRippleHotspot(
    latestHotspot: Array<Offset?>,
    ripple: RippleDrawable,
) {
    // The Initial pass with requireUnconsumed set to false places the hotspot even when a child
    // consumes the down.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var pointerId: PointerId? = down.id
    latestHotspot[0] = down.position
    ripple.setHotspot(down.position.x, down.position.y)
    try {
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            if (event.isCouiTouchCancelled()) break
            val tracking = event.changes.firstOrNull { it.id == pointerId }
            // A pointer that went down in this event wins first, then the tracked pointer if still
            // pressed, then any pressed pointer; with none pressed the gesture is over. Example:
            // finger 1 is tracked and finger 2 lands, so finger 2 is now tracked.
            val change = event.changes.firstOrNull { it.pressed && !it.previousPressed }
                ?: tracking?.takeIf { it.pressed }
                ?: event.changes.firstOrNull { it.pressed }
                ?: break
            pointerId = change.id
            latestHotspot[0] = change.position
            ripple.setHotspot(change.position.x, change.position.y)
        }
    } finally {
        latestHotspot[0] = null
    }
}
