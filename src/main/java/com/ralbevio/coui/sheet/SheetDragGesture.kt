/*
 * Runs one vertical sheet drag: wait for a press, cross the touch slop, feed each vertical move to
 * motion.drag, then release or cancel. Once canDrag turns false mid-gesture, blocked stays set
 * until the gesture ends.
 */
package com.ralbevio.coui.sheet

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalPointerSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Velocity
import kotlin.jvm.internal.Ref

internal suspend fun AwaitPointerEventScope.sheetDragGesture(
    touch: SheetTouchSession,
    motion: CouiSheetMotion,
    cancelled: Ref.BooleanRef,
    releaseVelocity: Ref.ObjectRef<Velocity>,
    currentCanDrag: State<() -> Boolean>,
    dragVelocity: Ref.FloatRef,
    currentOnDismiss: State<() -> Unit>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Returning before the slop leaves motion untouched, so no cancelDrag is needed here.
    if (!currentCanDrag.value() || touch.toolbarOwnsTouch) return
    // Set once dragging is no longer allowed during this gesture.
    val blocked = Ref.BooleanRef()
    val slopChange = awaitVerticalPointerSlopOrCancellation(down.id, down.type) { pointer, over ->
        if (blocked.element || !currentCanDrag.value()) blocked.element = true else {
            pointer.consume(); motion.drag(over, velocity = dragVelocity.element)
        }
    } ?: return
    // canDrag is checked again because it may have changed while the slop overshoot was already
    // applied, which cancelDrag then undoes.
    if (blocked.element || !currentCanDrag.value()) { motion.cancelDrag(); return }
    val dragged = verticalDrag(slopChange.id) { pointer ->
        if (blocked.element || !currentCanDrag.value()) blocked.element = true else {
            val dY = pointer.positionChange().y
            pointer.consume()
            motion.drag(dY, velocity = dragVelocity.element)
        }
    }
    // verticalDrag returns false if the pointer was consumed elsewhere; that, cancellation or
    // blocking all fall to cancelDrag.
    if (dragged && !cancelled.element && !blocked.element && currentCanDrag.value()) {
        // onDismiss runs only when release returns true.
        if (motion.release(releaseVelocity.element)) currentOnDismiss.value()
    } else motion.cancelDrag()
}
