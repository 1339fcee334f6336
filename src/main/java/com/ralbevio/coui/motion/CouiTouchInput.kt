/*
 * Connects Compose pointer input to press and touch motion objects. The remember functions keep
 * one motion per coroutine scope and display density and dispose it when it leaves composition.
 * couiPressMotion turns pointer presence on the Initial pass into press and release calls.
 * couiTouchMotion follows one active pointer through begin, move, switchPointer and release, and
 * feeds per-pointer velocity trackers so release gets a velocity. Both can also read the Final
 * pass to drop a gesture whose move a descendant consumed, then ignore input until every pointer
 * is up.
 */
package com.ralbevio.coui.motion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.ralbevio.coui.input.isCouiTouchCancelled

@Composable
fun rememberCouiTouchMotion(expanded: Boolean): CouiTouchMotion {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    // A change of scope or density builds a new motion; the DisposableEffect keyed on it disposes
    // the old one.
    val motion = remember(scope, density) { CouiTouchMotion(scope, density) }
    // Runs on first composition and whenever expanded changes, so collapsing ends any held gesture
    // with zero velocity.
    LaunchedEffect(expanded, motion) { if (!expanded) motion.release(Offset.Zero) }
    DisposableEffect(motion) { onDispose { motion.dispose() } }
    return motion
}

@Composable
fun rememberCouiPressMotion(): CouiPressMotion {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    val motion = remember(scope, density) { CouiPressMotion(scope, density) }
    DisposableEffect(motion) { onDispose(motion::dispose) }
    return motion
}

fun Modifier.couiPressMotion(
    press: CouiPressMotion,
    enabled: Boolean = true,
    cancelOnConsumedMove: Boolean = false,
): Modifier = pointerInput(press, enabled, cancelOnConsumedMove) {
    // Disabled leaves an empty handler; a key change restarts the block and runs the old finally.
    if (!enabled) return@pointerInput
    var pointerDown = false
    var cancelledGesture = false
    try {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val hasDown = event.changes.any { it.pressed }
                // Any pressed pointer keeps the press. With two fingers down and one lifted,
                // hasDown stays true and no release fires.
                val down = hasDown && !cancelledGesture && !event.isCouiTouchCancelled()
                if (down && !pointerDown) press.press(size)
                if (!down && pointerDown) press.release()
                pointerDown = down
                // The cancel latch clears only when no pointer is pressed, so a fresh touch after
                // a full lift can press again.
                if (!hasDown) cancelledGesture = false
                if (cancelOnConsumedMove) {
                    // Reads the same event after descendants had their passes, so consumption by a
                    // scrolling child is visible.
                    val consumedEvent = awaitPointerEvent(PointerEventPass.Final)
                    if (
                        pointerDown &&
                        consumedEvent.changes.any { it.isConsumed && it.pressed && it.position != it.previousPosition }
                    ) {
                        press.release()
                        pointerDown = false
                        cancelledGesture = true
                    }
                }
            }
        }
    } finally {
        // Releases if the handler ends while pressed, for example on key change or detach.
        if (pointerDown) press.release()
    }
}

fun Modifier.couiTouchMotion(
    motion: CouiTouchMotion,
    expanded: Boolean,
    targetSize: ((Offset) -> IntSize?)? = null,
): Modifier = couiTouchMotion(
    motion = motion,
    expanded = expanded,
    cancelOnConsumedMove = false,
    targetSize = targetSize,
)

fun Modifier.couiTouchMotion(
    motion: CouiTouchMotion,
    expanded: Boolean,
    cancelOnConsumedMove: Boolean,
    targetSize: ((Offset) -> IntSize?)? = null,
    consumeDrag: Boolean = false,
): Modifier = this
    .onGloballyPositioned { motion.coordinates = it }
    .pointerInput(motion, expanded, cancelOnConsumedMove, consumeDrag) {
        // Collapsed installs no tracking; rememberCouiTouchMotion releases the motion instead.
        if (!expanded) return@pointerInput
        var primaryPointer: PointerId? = null
        // Pointer whose velocity is used when the gesture is released
        var releasePointer: PointerId? = null
        // One tracker per pointer id, started at the gesture's downTime; all are recycled and
        // cleared when a gesture ends.
        val velocities = mutableMapOf<PointerId, CouiVelocityTracker>()
        var downTime = 0L
        var touchStart = Offset.Zero
        var touchSlopExceeded = false
        // Set after a consumed move cancelled the gesture; cleared once all pointers are up
        var cancelledGesture = false

        // Aborts the gesture with zero velocity and resets tracking; callers decide whether to set
        // cancelledGesture.
        fun cancelTouch() {
            motion.release(Offset.Zero)
            velocities.values.forEach(CouiVelocityTracker::recycle)
            velocities.clear()
            primaryPointer = null
            releasePointer = null
            touchSlopExceeded = false
        }

        try {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // A cancelled touch stream resets everything, including the consumed-move
                    // latch.
                    if (event.isCouiTouchCancelled()) {
                        cancelTouch()
                        cancelledGesture = false
                        continue
                    }

                    if (cancelledGesture) {
                        if (event.changes.none { it.pressed }) cancelledGesture = false
                        continue
                    }

                    // Events are skipped until attached coordinates exist, because every target is
                    // converted to window space.
                    val coordinates = motion.coordinates?.takeIf { it.isAttached } ?: continue
                    val pressedChange = event.changes.firstOrNull { it.pressed && !it.previousPressed }
                    val primaryChange = event.changes.find { it.id == primaryPointer }
                    val sampledChange = event.changes.firstOrNull { it.pressed }
                    // A newly pressed pointer wins. With no primary, any pressed pointer starts a
                    // gesture only when targetSize is given. A pressed primary is followed. If the
                    // primary lifted, another pressed pointer takes over, or the primary itself
                    // drives the release.
                    val activeChange = pressedChange
                        ?: when {
                            primaryChange == null -> sampledChange.takeIf { targetSize != null }
                            primaryChange.pressed -> primaryChange
                            else -> sampledChange ?: primaryChange
                        }
                        ?: continue
                    val activeTargetSize = if (primaryPointer == null && targetSize != null) {
                        // Asked only at gesture start; null means no target under the pointer, so
                        // the event is ignored.
                        targetSize.invoke(activeChange.position) ?: continue
                    } else {
                        size
                    }

                    if (primaryPointer == null) {
                        downTime = activeChange.uptimeMillis
                        releasePointer = activeChange.id
                    }
                    // The last argument is true only for the starting pointer on the gesture's
                    // first event.
                    event.changes.forEach { change ->
                        velocities.getOrPut(change.id) { CouiVelocityTracker(downTime) }
                            .add(change, coordinates, primaryPointer == null && change.id == activeChange.id)
                    }

                    val activeTarget = coordinates.localToWindow(activeChange.position)
                    if (primaryPointer == null) {
                        touchSlopExceeded = false
                        motion.begin(activeTarget, activeTargetSize)
                        touchStart = activeTarget
                    } else if (activeChange.id != primaryPointer) {
                        val releaseTarget = primaryChange?.let { coordinates.localToWindow(it.position) }
                        // Shifts the slop origin by the jump between pointers. Primary at
                        // (100,100), new at (300,100), start (90,100) gives (290,100), so
                        // switching fingers does not count as drag.
                        if (releaseTarget != null) touchStart += activeTarget - releaseTarget
                        motion.switchPointer(releaseTarget, activeTarget)
                    }

                    // Once slop is crossed, every moving pressed change is consumed for the rest
                    // of the gesture.
                    if (consumeDrag && activeChange.pressed && (touchSlopExceeded || (activeTarget - touchStart).getDistance() > viewConfiguration.touchSlop)) {
                        touchSlopExceeded = true
                        event.changes.forEach { change ->
                            if (change.pressed && change.position != change.previousPosition) change.consume()
                        }
                    }

                    if (pressedChange != null) releasePointer = pressedChange.id
                    // If the release pointer lifts while others stay down, the last still-pressed
                    // pointer supplies the velocity.
                    if (event.changes.any { it.id == releasePointer && !it.pressed } && event.changes.any { it.pressed }) {
                        releasePointer = event.changes.lastOrNull { it.pressed }?.id
                    }
                    primaryPointer = activeChange.id

                    if (activeChange.pressed) {
                        // Only a continuing primary moves the motion; a new down or a pointer
                        // switch does not call move.
                        if (pressedChange == null && primaryChange?.pressed == true) motion.move(activeTarget)
                    } else {
                        // Release uses the velocity of releasePointer, or zero when it has no
                        // tracker.
                        motion.release(velocities[releasePointer]?.releaseVelocity() ?: Offset.Zero)
                        velocities.values.forEach(CouiVelocityTracker::recycle)
                        velocities.clear()
                        primaryPointer = null
                        releasePointer = null
                        touchSlopExceeded = false
                    }

                    if (cancelOnConsumedMove) {
                        val consumedEvent = awaitPointerEvent(PointerEventPass.Final)
                        if (
                            primaryPointer != null &&
                            !touchSlopExceeded &&
                            consumedEvent.changes.any { it.isConsumed && it.pressed && it.position != it.previousPosition }
                        ) {
                            // A consumed move by a pressed pointer means a descendant took the
                            // drag, so this gesture stops until all pointers lift.
                            cancelTouch()
                            cancelledGesture = true
                        }
                    }
                }
            }
        } finally {
            // Runs when the handler is cancelled, so trackers are recycled and the motion never
            // stays held.
            velocities.values.forEach(CouiVelocityTracker::recycle)
            motion.release(Offset.Zero)
        }
    }
