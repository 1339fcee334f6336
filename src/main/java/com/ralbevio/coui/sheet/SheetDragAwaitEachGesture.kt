/*
 * Repeats the per-gesture block from sheetDragEachGesture for every pointer gesture while the
 * calling coroutine stays active.
 */
package com.ralbevio.coui.sheet

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Velocity
import com.ralbevio.coui.input.isCouiTouchCancelled
import kotlin.jvm.internal.Ref

internal suspend fun PointerInputScope.sheetDragAwaitEachGesture(
    cancelled: Ref.BooleanRef,
    dragVelocity: Ref.FloatRef,
    releaseVelocity: Ref.ObjectRef<Velocity>,
    configuration: ViewConfiguration,
    currentCanDrag: State<() -> Boolean>,
    coordinates: MutableState<LayoutCoordinates?>,
) {
    // The Ref arguments are the same objects the drag gesture reads, so anything written through
    // them is shared between both loops.
    awaitEachGesture(sheetDragEachGesture(
        cancelled, dragVelocity, releaseVelocity, configuration, currentCanDrag, coordinates
    ))
}

/**
 * One gesture of the velocity loop: from the first down until the pointer lifts, it tracks the
 * pointer in window space (the sheet moves under the finger), publishes the vertical speed through
 * dragVelocity and, on lift, the release velocity capped at the platform maximum. A cancelled
 * gesture sets cancelled, which the drag loop reads before it releases.
 */
internal fun sheetDragEachGesture(
    cancelled: Ref.BooleanRef,
    dragVelocity: Ref.FloatRef,
    releaseVelocity: Ref.ObjectRef<Velocity>,
    configuration: ViewConfiguration,
    currentCanDrag: State<() -> Boolean>,
    coordinates: MutableState<LayoutCoordinates?>,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    cancelled.element = false
    dragVelocity.element = 0f
    releaseVelocity.element = Velocity.Zero
    val tracker = VelocityTracker()
    fun track(change: PointerInputChange) = tracker.addPosition(
        change.uptimeMillis,
        coordinates.value?.takeIf { it.isAttached }?.localToWindow(change.position) ?: change.position,
    )
    val maximum = configuration.scaledMaximumFlingVelocity.toFloat()
    track(down)
    while (currentCanDrag.value()) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.isCouiTouchCancelled()) {
            cancelled.element = true
            break
        }
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        track(change)
        val velocity = tracker.calculateVelocity(Velocity(maximum, maximum))
        dragVelocity.element = velocity.y
        if (!change.pressed) {
            releaseVelocity.element = velocity
            break
        }
    }
}
