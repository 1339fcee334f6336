/*
 * Recognises a cancelled touch: the event has no MotionEvent, and every pointer that was pressed
 * now reads up while consumed, with its time and position unchanged.
 */
package com.ralbevio.coui.input

import androidx.compose.ui.input.pointer.PointerEvent

internal fun PointerEvent.isCouiTouchCancelled(): Boolean =
    motionEvent == null && changes.any { it.previousPressed } &&
        changes.all {
            !it.pressed && (!it.previousPressed || (
                it.isConsumed &&
                    it.uptimeMillis == it.previousUptimeMillis &&
                    it.position == it.previousPosition
                ))
        }
