/*
 * Handles one touch gesture on a number picker. It waits for a press and, when the press lands
 * above or below the centre row, starts a repeating hold step. It then feeds vertical drags into
 * the shared position Animatable and, on release, chooses between a fling, a settle, or a single
 * tap step. The pressed flag and the current animation job are shared through MutableState
 * holders, and each branch cancels or replaces that job. The latest* State values are read live,
 * so changes to wrap, item count or step interval apply mid-gesture.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign

private suspend fun AwaitPointerEventScope.numberPickerDrag(
    visibleItemCount: Int,
    coroutineScope: CoroutineScope,
    position: Animatable<Float, AnimationVector1D>,
    touchSlop: Float,
    maxFlingVelocity: Float,
    minFlingVelocity: Float,
    longPressTimeout: Long,
    pressed: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    latestCanWrap: State<Boolean>,
    latestItemCount: State<Int>,
    pickerTracker: NumberPickerTracker,
    latestStepInterval: State<Long>,
    density: Density
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The view height is split evenly among visible rows: 300 px with 5 rows gives 60 px rows and
    // a centre at 150.
    val itemHeight = size.height.toFloat() / visibleItemCount
    val viewCenter = size.height.toFloat() / 2f
    pressed.value = true

    // This is read before the cancel below, so a press that interrupts a running scroll only stops
    // it and never starts a hold step.
    val wasAnimating = animationJob.value?.isActive == true
    animationJob.value?.cancel()
    val holdDirection = if (wasAnimating) {
        0
    } else {
        // Only presses outside the centre band (viewCenter ± itemHeight/2) set a direction: with
        // 60 px rows and centre 150, y < 120 gives -1 and y > 180 gives 1.
        if (down.position.y < viewCenter - itemHeight / 2f) {
            -1
        } else if (down.position.y > viewCenter + itemHeight / 2f) {
            1
        } else {
            0
        }
    }
    val holdJob = if (holdDirection != 0) {
        coroutineScope.launch {
            holdJob(
                longPressTimeout,
                holdDirection,
                position,
                animationJob,
                latestCanWrap,
                latestItemCount,
                pickerTracker,
                coroutineScope,
                latestStepInterval
            )
        }
    } else {
        null
    }

    val velocityTracker = VelocityTracker()
    // Seeding the tracker with the down event makes the velocity cover the whole gesture.
    velocityTracker.addPosition(down.uptimeMillis, down.position)

    var dragging = false
    var dragStartPosition = position.value
    var lastPointerY = down.position.y
    var upY = down.position.y
    var upTime = down.uptimeMillis
    var drag = down
    var sawUp = false

    while (true) {
        val event = awaitPointerEvent()
        // If the event no longer carries this pointer id, the loop ends with sawUp false, which is
        // later treated as not a tap.
        drag = event.changes.firstOrNull { it.id == down.id } ?: break
        velocityTracker.addPosition(drag.uptimeMillis, drag.position)

        if (drag.pressed) {
            // Crossing the touch slop turns the press into a drag: the hold repeat and any running
            // animation stop, and the drag is anchored at the current position.
            if (!dragging && abs(drag.position.y - down.position.y) > touchSlop) {
                holdJob?.cancel()
                animationJob.value?.cancel()
                dragStartPosition = position.value
                dragging = true
            } else if (dragging) {
                // Position moves against the finger in item units and accumulates per event: a 30
                // px downward move with 60 px rows subtracts 0.5, and each result goes through
                // wrap or clamp.
                val nextPosition = clampPosition(
                    canWrap = latestCanWrap,
                    itemCount = latestItemCount,
                    targetPosition = dragStartPosition - (drag.position.y - lastPointerY) / itemHeight
                )
                dragStartPosition = nextPosition
                // These per-move launches are not stored in animationJob, so later isActive checks
                // do not see them.
                coroutineScope.launch { position.snapTo(nextPosition) }
            }
            if (dragging) {
                // Events are consumed only once dragging, which leaves plain taps unconsumed.
                drag.consume()
            }
            lastPointerY = drag.position.y
        } else {
            sawUp = true
            upY = drag.position.y
            upTime = drag.uptimeMillis
            break
        }
    }

    holdJob?.cancel()
    pressed.value = false
    // Velocity is limited to ±maxFlingVelocity before any threshold test.
    val velocityY = velocityTracker.calculateVelocity().y.coerceIn(-maxFlingVelocity, maxFlingVelocity)
    val hasAnimation = animationJob.value?.isActive == true

    // A fling needs a real release faster than minFlingVelocity, and it starts from
    // dragStartPosition while dragging, because position may still trail the launched moves.
    if (sawUp && abs(velocityY) > minFlingVelocity) {
        fling(
            density = density,
            canWrap = latestCanWrap,
            itemCount = latestItemCount,
            animatable = position,
            tracker = pickerTracker,
            scope = coroutineScope,
            animationJob = animationJob,
            velocity = velocityY * NumberPickerFlingVelocityRatio,
            rowPx = itemHeight,
            position = if (dragging) dragStartPosition else position.value
        )
    } else if (!sawUp || abs(upY - down.position.y) > touchSlop || upTime - down.uptimeMillis >= longPressTimeout) {
        // A lost pointer, movement past the slop, or a press held past longPressTimeout is not a
        // tap. In that case a settle animation is launched only when no tracked animation is
        // already running.
        if (!hasAnimation) {
            launchAnimation(
                scope = coroutineScope,
                job = animationJob,
                block = { settleAfterSnap(position, pickerTracker, latestCanWrap, latestItemCount) }
            )
        }
    } else {
        // A tap maps release y to a row offset from centre: with 5 rows of 60 px, y = 250 gives
        // floor(4.16) = 4, minus 2, so 2. Only the sign is passed on, so one step of +1.
        val targetIndex = floor(upY / itemHeight).toInt() - visibleItemCount / 2
        if (targetIndex != 0) {
            step(
                animatable = position,
                animationJob = animationJob,
                canWrap = latestCanWrap,
                itemCount = latestItemCount,
                tracker = pickerTracker,
                scope = coroutineScope,
                delta = sign(targetIndex.toFloat()).toInt()
            )
        } else {
            // A tap on the centre row itself settles the page on its row instead of stepping.
            launchAnimation(
                scope = coroutineScope,
                job = animationJob,
                block = { settle(position, pickerTracker, latestCanWrap, latestItemCount) }
            )
        }
    }
}
