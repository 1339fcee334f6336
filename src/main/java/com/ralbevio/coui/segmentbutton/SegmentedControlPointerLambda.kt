/*
 * Runs one segmented-control gesture, from the first down until the finger lifts or the gesture is
 * abandoned. The handler starts the whole-control press effect, then decides whether the drag
 * began on the indicator and presses the label under the finger. It then reads each pointer event
 * in the Initial pass. It claims horizontal drags that began on the indicator and lets vertical or
 * foreign gestures go. While dragging, it updates the shared selection session (with haptics) or
 * rubber-bands the indicator at the edges. The finally block always undoes every press effect and
 * finishes the session, including after a break or coroutine cancellation.
 */
package com.ralbevio.coui.segmentbutton

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

import com.ralbevio.coui.input.isCouiTouchCancelled
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.CouiVelocityTracker

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 分段控制器的指针输入处理。
 *
 * 处理一次完整的手势：
 * 1. 按下时的整体与指示器按压效果。
 * 2. 横向拖动指示器切换选项，以及到达边缘时的橡皮筋拖拽。
 * 3. 松手时提交选中项并释放所有按压动效。
 */
private class SegmentedControlPointerLambda(
    private val touch: CouiTouchMotion,
    private val press: CouiPressMotion,
    private val session: SegmentSelectionSession,
    private val current: State<Int>,
    private val padding: Int,
    private val motion: CouiSegmentMotion,
    private val geometry: SegmentGeometry,
    private val indicatorPress: CouiPressMotion,
    private val commitOnRelease: Boolean,
    private val haptic: HapticFeedback,
    private val labels: List<String>,
    private val labelPresses: List<CouiPressMotion>,
    private val inputCoordinates: MutableState<LayoutCoordinates?>,
    private val bounds: MutableState<IntSize>,
    private val submit: State<(Int) -> Unit>,
) {
    /**
     * 处理一次手势，从首次按下直到抬起或被取消。
     */
    suspend fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown()
        // Returning here happens before any effect or session starts, so there is nothing to clean
        // up.
        val containerCoordinates = inputCoordinates.value?.takeIf { it.isAttached } ?: return
        // Pointer deltas are later measured in window space against this point, the same space
        // that touch.begin receives.
        val downLocal = containerCoordinates.localToWindow(down.position)

        // 初始化触摸与按压动效的起始状态。
        touch.begin(downLocal, bounds.value)
        press.press(bounds.value)

        session.begin(current.value)

        // Segment hit-testing works in coordinates shifted right by padding; the move loop applies
        // the same shift.
        val startPosition = down.position + Offset(padding.toFloat(), 0f)
        val initialDragHitPadding = 10f // 判定拖动起点时指示器区域的额外容差
        // The indicator rectangle follows its current press scale and is grown by 10 px on every
        // side.
        val indicatorBounds = motion.rect(geometry, indicatorPress.scale.value)
            .inflate(initialDragHitPadding)
        // 按在当前选中项或指示器上时才允许拖动指示器
        val dragStartedOnIndicator = geometry.hit(startPosition.x) == current.value ||
                indicatorBounds.contains(startPosition)
        if (dragStartedOnIndicator) {
            motion.beginDrag()
            indicatorPress.press(
                IntSize(
                    motion.indicatorWidth.roundToInt(),
                    geometry.indicatorHeight.roundToInt(),
                ),
            )
        }
        // Null when the finger starts outside every segment; it then holds whichever label
        // currently shows a press.
        var pressedIndex: Int? = geometry.hit(startPosition.x)?.also { index ->
            labelPresses[index].press(
                IntSize(geometry.widths[index], geometry.indicatorHeight.roundToInt()),
            )
        }

        // Truncated to whole pixels, so for example 12.7 px becomes 12f. It serves as both the hit
        // tolerance and the rubber-band step.
        val dragStep = CouiSegmentedControlDefaults.switchDistance.toPx().toInt().toFloat()
        // 拖动指示器时命中判定使用切换距离作为容差
        val hitTolerance = if (dragStartedOnIndicator) dragStep else 0f

        // 橡皮筋拖拽的参考横坐标
        var rubberOrigin = down.position.x
        // 是否已确认为横向拖动并接管事件
        var dragClaimed = false
        // 松手时是否落在某个选项上
        var releasedOnSegment = false
        val tracker = CouiVelocityTracker(down.uptimeMillis)
        try {
            tracker.add(down, containerCoordinates)

            while (true) {
                // The Initial pass shows this handler each event before handlers that read the
                // Main pass.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.isCouiTouchCancelled()) break
                // A second finger ends the gesture, as does losing the original pointer.
                if (event.changes.size != 1) break
                val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!containerCoordinates.isAttached) break
                val pointerWindow = containerCoordinates.localToWindow(pointer.position)
                val delta = pointerWindow - downLocal
                if (pointer.isConsumed) break

                if (!dragClaimed) {
                    // 以纵向为主的滑动交给外层处理
                    if (abs(delta.y) > viewConfiguration.touchSlop && abs(delta.y) > abs(delta.x)) break
                    // Once true, this is never rechecked. Drags that start off the indicator are
                    // never claimed.
                    dragClaimed = dragStartedOnIndicator && pointer.pressed &&
                            abs(delta.x) > viewConfiguration.touchSlop
                }
                if (dragClaimed) {
                    pointer.consume()
                } else {
                    // 未接管时先让其他处理者有机会消费该事件
                    val followUp = awaitPointerEvent(
                        if (pointer.pressed) PointerEventPass.Final else PointerEventPass.Main,
                    )
                    if (followUp.changes.any { it.id == down.id && it.isConsumed }) break
                }

                tracker.add(pointer, containerCoordinates)

                if (pointer.pressed) {
                    touch.move(pointerWindow)
                }

                val hit = geometry.hit(pointer.position.x + padding, hitTolerance)
                if (dragStartedOnIndicator && pointer.pressed) {
                    // Comparing against session.preview makes the haptic fire once per segment
                    // change rather than on every move.
                    if (hit != null && hit != session.preview) {
                        session.select(hit, commitOnRelease) { submit.value(it) }
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    } else if (!motion.moving) {
                        // The rubber offset is measured from an origin that is reset to the finger
                        // whenever the motion asks for it. The edge flag is true only on the first
                        // or last segment.
                        if (motion.resetRubberOrigin) {
                            rubberOrigin = pointer.position.x
                            motion.resetRubberOrigin = false
                        }
                        motion.dragRubber(
                            pointer.position.x - rubberOrigin,
                            indicatorPress.scale.value,
                            session.preview == 0 || session.preview == labels.lastIndex,
                            dragStep,
                        )
                    }
                }

                // While dragging the indicator, moving over no segment keeps the last label
                // pressed. Without an indicator drag, the old label is released but the new one is
                // never pressed.
                if (hit != pressedIndex && (!dragStartedOnIndicator || hit != null)) {
                    pressedIndex?.let { index -> labelPresses[index].release() }
                    if (dragStartedOnIndicator && hit != null) {
                        labelPresses[hit].press(
                            IntSize(geometry.widths[hit], geometry.indicatorHeight.roundToInt()),
                        )
                    }
                    pressedIndex = hit
                }

                // Everything below runs only on the up event.
                if (pointer.pressed) continue

                // A release over a segment selects it even without an indicator drag, which gives
                // tap-to-select.
                if (hit != null) {
                    session.select(hit, commitOnRelease) { submit.value(it) }
                }
                releasedOnSegment = hit != null
                touch.release(tracker.releaseVelocity())
                pointer.consume()
                break
            }
        } finally {
            tracker.recycle()
            // This covers breaks, cancellation and lifting outside all segments: the touch effect
            // settles with zero velocity and the light is turned off.
            if (!releasedOnSegment) {
                session.allowLight = false
                touch.release(Offset.Zero)
            }
            press.release()

            // The session is finished as cancelled unless the release landed on a segment.
            session.finish(!releasedOnSegment, current.value, commitOnRelease) { submit.value(it) }

            // 手势结束后释放所有按压动效。
            motion.release()
            indicatorPress.release()
            // Every label is released, not just pressedIndex, so no press effect outlives the
            // gesture.
            labelPresses.forEach { it.release() }
        }
    }
}
