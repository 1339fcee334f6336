/*
 * Moves a switch thumb with two springs. begin records the touch and the start position. dragTo
 * makes the horizontal spring chase the finger within 0..travel. attach settles the thumb on an
 * end after release. Phase gates every call, so dragTo and attach do nothing unless begin ran
 * first, and onAttached fires once both springs have stopped.
 */
package com.ralbevio.coui.switch_

import com.ralbevio.coui.motion.CouiSpring
import kotlin.math.abs
import kotlin.ranges.coerceIn

/** 开关滑块的拖动与释放后的吸附；拖动期间只回报位置。 */
internal class CouiSwitchDrag(
    private val travel: Float,
    private val onPositionChanged: (Float) -> Unit,
    private val onAttached: () -> Unit,
) {
    private enum class Phase { Idle, Drag, Attach }

    private val horizontal = CouiSpring(0f)
    private val vertical = CouiSpring(0f)
    private var phase = Phase.Idle
    private var start = 0f
    private var downX = 0f
    private var downY = 0f
    /**
     * This turns true once the pointer has moved transformDistancePx on either axis; only then can
     * release velocity override the nearest end.
     */
    private var deltaSatisfied = false

    val isActive get() = phase != Phase.Idle

    fun begin(position: Float, x: Float, y: Float) {
        horizontal.snapTo(position)
        vertical.snapTo(0f)
        start = position
        downX = x
        downY = y
        deltaSatisfied = false
        phase = Phase.Drag
    }

    fun dragTo(x: Float, y: Float) {
        if (phase != Phase.Drag) return
        deltaSatisfied = deltaSatisfied ||
            abs(x - downX) >= CouiSwitchDefaults.transformDistancePx ||
            abs(y - downY) >= CouiSwitchDefaults.transformDistancePx
        // Example: with travel 20, start 0, downX 100 and x 130, the value is 30, which is clamped
        // to 20.
        val target = (start + x - downX).coerceIn(0f, travel)
        // 动画未运行时从零速度起步；运行中只更新目标值，让连续拖动跟手。
        val distance = abs(target - horizontal.value)
        // While the spring is idle, moves under one pixel are dropped so jitter does not start a
        // spring.
        if (distance < 0.01f || !horizontal.isRunning && distance < 1f) return
        horizontal.animateTo(
            target = target,
            response = CouiSwitchDefaults.dragResponse,
            bounce = CouiSwitchDefaults.dragBounce,
            velocity = if (horizontal.isRunning) null else 0f,
            onFrame = onPositionChanged,
        )
    }

    fun attach(inputVelocity: Float, inputVelocityY: Float) {
        if (phase != Phase.Drag) return
        val value = horizontal.value
        val velocity = inputVelocity.toInt().toFloat()
        val velocityY = inputVelocityY.toInt().toFloat()
        // By default the nearer end wins: value 8 with travel 20 picks 0, since 8 <= 12. A fling
        // of at least 1000 px/s then picks its direction, and horizontal velocity is checked
        // before vertical.
        var target = if (abs(value) <= abs(travel - value)) 0f else travel
        if (abs(velocity) >= CouiSwitchDefaults.transformVelocityPx && deltaSatisfied) {
            target = if (velocity > 0f) travel else 0f
        } else if (abs(velocityY) >= CouiSwitchDefaults.transformVelocityPx && deltaSatisfied) {
            target = if (velocityY > 0f) travel else 0f
        }
        // cancel runs before phase becomes Attach, so any completion callback it triggers finds
        // Idle and does nothing.
        cancel()
        phase = Phase.Attach
        if (abs(target - value) < 1f) {
            finishAttachment()
            return
        }
        horizontal.animateTo(
            target = target,
            response = CouiSwitchDefaults.attachResponse,
            bounce = CouiSwitchDefaults.attachBounce,
            velocity = inputVelocity.coerceIn(-1000f, 1000f),
            onFrame = onPositionChanged,
            onEnd = ::finishAttachment,
        )
        // Nothing here reads the vertical spring's value; it only keeps the attachment open until
        // the vertical velocity settles.
        vertical.snapTo(0f)
        vertical.animateTo(
            target = 0f,
            response = CouiSwitchDefaults.attachResponse,
            bounce = CouiSwitchDefaults.attachBounce,
            velocity = inputVelocityY.coerceIn(-1000f, 1000f),
            onEnd = ::finishAttachment,
        )
    }

    fun cancel() {
        phase = Phase.Idle
        horizontal.cancelComplete()
        vertical.cancelComplete()
    }

    internal fun finishAttachment() {
        // Both springs call this when they complete; these checks make onAttached fire only once,
        // after the last spring stops.
        if (phase != Phase.Attach || horizontal.isRunning || vertical.isRunning) return
        phase = Phase.Idle
        onAttached()
    }
}
