/*
 * Draws a horizontal slider on a native canvas and moves its value from touch drags, arrow and
 * Home/End keys, and accessibility progress actions. Every input path goes through one remembered
 * CouiSliderMotion, which owns the live value and reports changes through the latest callbacks. A
 * CouiTouchMotion shifts the drawing during a press, and its translation also enters the
 * finger-to-track mapping. CouiSliderRenderer paints the track from the motion's state, and an
 * optional spotlight effect is clipped to that track. Pointer changes are turned into MotionEvents
 * for a VelocityTracker, and haptics fall back to platform codes when a call fails.
 */
package com.ralbevio.coui.slider

import android.os.Build
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.input.isCouiTouchCancelled
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.CouiTheme
import kotlin.math.abs
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Stateful slider whose shown value comes from the caller but is driven between recompositions by
 * the motion object; onValueChangeFinished is passed to the motion so it can signal when a change
 * ends.
 */
@Composable
fun Slider(
    modifier: Modifier = Modifier,
    value: Float,
    onValueChange: (Float) -> Unit,
    colors: CouiSliderColors? = null,
    dark: Boolean = CouiTheme.isDark,
    shape: Shape = CouiCapsuleShape,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    showTickMarks: Boolean = false,
    enabled: Boolean = true,
    onValueChangeFinished: () -> Unit = {},
) {
    val resolvedColors = colors ?: CouiSliderDefaults.colors(
        primary = CouiTheme.colorSchemeFor(dark).controlAccent,
        dark = dark,
        enabled = enabled,
    )
    // Steps must stay below Int.MAX_VALUE because steps + 1 is computed later for the key step
    // size.
    require(steps >= 0 && steps < Int.MAX_VALUE)
    require(value.isFinite() && valueRange.start.isFinite() && valueRange.endInclusive.isFinite())
    require(
        valueRange.endInclusive >= valueRange.start &&
            (valueRange.endInclusive - valueRange.start).isFinite(),
    )
    // An empty range such as 5f..5f is accepted but turns off all input, since there is nothing to
    // move through.
    val realEnabled = enabled && valueRange.endInclusive > valueRange.start
    val density = LocalDensity.current
    val scale = density.density
    val layoutDirection = LocalLayoutDirection.current
    val rtl = layoutDirection == LayoutDirection.Rtl
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived motion always call the newest lambdas without being
    // rebuilt when the caller passes new ones.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)
    // The motion is rebuilt only when range, steps, ticks, density or view change, so initialValue
    // is read only at creation and later values arrive through syncValue.
    val motion = remember(valueRange, steps, showTickMarks, scale, view) {
        CouiSliderMotion(
            range = valueRange,
            steps = steps,
            showTickMarks = showTickMarks,
            density = scale,
            initialValue = value,
            onValueChange = { currentOnValueChange(it) },
            onValueChangeFinished = { currentOnValueChangeFinished() },
            haptic = { code, atEnd ->
                performSliderHaptic(view, code, atEnd)
            },
        )
    }
    val touch = remember(scope, scale) { CouiTouchMotion(scope, scale) }
    val renderer = remember(scale, shape, layoutDirection) { CouiSliderRenderer(scale, shape, layoutDirection) }
    val (spotlightModifier, spotlightEffect) =
        rememberCouiSpotlight(enabled = realEnabled, preset = SpotlightPreset.OpaqueMedium1, dark = dark)
    // Runs after every successful composition, pushing the caller's value into the motion and
    // abandoning any active gesture once the slider becomes disabled.
    SideEffect {
        motion.syncValue(value)
        if (!realEnabled) {
            motion.cancelGesture()
            touch.release(Offset.Zero)
        }
    }
    // Keyed on motion, so a rebuilt motion disposes the old instance.
    DisposableEffect(motion) { onDispose(motion::dispose) }
    DisposableEffect(touch) { onDispose(touch::dispose) }
    DisposableEffect(renderer) { onDispose(renderer::dispose) }
    // Key step size: with 0f..1f, no steps and no ticks it is 1/100 = 0.01. With steps = 4 it is
    // 1/5 = 0.2.
    val step = (valueRange.endInclusive - valueRange.start) /
        (if (steps <= 0 && !showTickMarks) 100 else steps + 1)
    val inputModifier = modifier
        .defaultMinSize(minWidth = 144.dp, minHeight = 48.dp)
        .progressSemantics(value.coerceIn(valueRange), valueRange, steps)
        .semantics {
            if (!realEnabled) disabled()
            // Accessibility set-progress requests are refused (false) when disabled or given NaN
            // or infinity, so the motion never sees a non-finite target.
            setProgress { requested ->
                if (realEnabled && requested.isFinite()) {
                    motion.setFromAction(requested)
                    true
                } else {
                    false
                }
            }
        }
        .onKeyEvent { event ->
            if (!realEnabled || event.type != KeyEventType.KeyDown) return@onKeyEvent false
            val next = when (event.key) {
                // Left moves toward lower values in LTR and higher values in RTL, so the key
                // always follows the visual direction. Up and Down ignore direction.
                Key.DirectionLeft -> motion.value + step * if (rtl) 1f else -1f
                Key.DirectionRight -> motion.value + step * if (rtl) -1f else 1f
                Key.DirectionUp -> motion.value + step
                Key.DirectionDown -> motion.value - step
                Key.MoveHome -> valueRange.start
                Key.MoveEnd -> valueRange.endInclusive
                else -> return@onKeyEvent false
            }
            motion.setFromAction(next)
            true
        }
        .focusable(realEnabled)
        .onSizeChanged { motion.resize(it.width - scale * 28f) }
        .pointerInput(motion, touch, realEnabled, rtl) {
            if (!realEnabled) return@pointerInput
            awaitEachGesture {
                val down = awaitFirstDown()
                // A zero-length track has no position to map, so the gesture is ignored before any
                // tracker is obtained.
                if (motion.length <= 0f) return@awaitEachGesture
                val tracker = VelocityTracker.obtain()
                var downTime = down.uptimeMillis
                var id = down.id
                // Holds the x offset between the first pointer and any pointer that replaced it,
                // so a handed-over touch keeps the same track position.
                var accumulatedScroll = 0f
                var previous = down.position
                var dragged = false
                var completed = false
                // Converts a pointer x position into a track position, honouring layout direction
                fun finger(x: Float): Float {
                    // Removes the scroll offset, the touch translation and the 14 dp left inset.
                    // At density 2 with nothing shifted, x = 114 maps to 86, or to 244 − 86 = 158
                    // in RTL.
                    val canvas = x - accumulatedScroll - touch.translationX.value - scale * 14f
                    return if (rtl) motion.length - canvas else canvas
                }
                fun velocity(): Float {
                    // Velocity is mirrored in RTL so positive speed always means toward higher
                    // values.
                    return tracker.xVelocity * if (rtl) -1f else 1f
                }
                try {
                    tracker.addChange(downTime, down)
                    motion.press(finger(down.position.x))
                    touch.begin(down.position, size)
                    while (true) {
                        val event = awaitPointerEvent()
                        // Breaking without setting completed sends control to the finally block,
                        // which cancels the gesture.
                        if (event.isCouiTouchCancelled()) break
                        val current = event.changes.firstOrNull { it.id == id } ?: break
                        // When the tracked pointer lifts while another finger is still down,
                        // tracking moves to that finger instead of ending the gesture.
                        val replacement = if (!current.pressed) {
                            event.changes.firstOrNull { it.pressed }
                        } else {
                            null
                        }
                        if (replacement != null) {
                            // Adding the x difference cancels the jump, so finger() returns the
                            // same value for the new pointer as it did for the old one.
                            accumulatedScroll += replacement.position.x - current.position.x
                            previous += replacement.position - current.position
                            touch.switchPointer(current.position, replacement.position)
                            id = replacement.id
                            // The tracker is cleared so velocity does not mix samples from two
                            // different fingers.
                            tracker.clear()
                            tracker.addChange(downTime, replacement)
                        } else if (current.isConsumed) {
                            break
                        } else if (current.pressed) {
                            tracker.addChange(downTime, current)
                            // Velocity is in pixels per second, capped at 8000.
                            tracker.computeCurrentVelocity(1_000, 8_000f)
                            val delta = current.position - previous
                            // Before any drag has started, a mostly vertical move past touch slop
                            // gives the gesture up, leaving it to an enclosing vertical scroller.
                            if (
                                !dragged &&
                                abs(delta.y) > viewConfiguration.touchSlop &&
                                abs(delta.y) > abs(delta.x)
                            ) {
                                break
                            }
                            // Visual movement follows x changes of 5 px or more relative to the
                            // press point, pinned to the press's y.
                            if (abs(delta.x) >= 5f) {
                                touch.move(Offset(current.position.x, down.position.y))
                            }
                            // Once the slop is passed, dragged stays true, so later small moves
                            // still drive the value and are consumed.
                            if (dragged || abs(delta.x) > viewConfiguration.touchSlop) {
                                motion.drag(finger(current.position.x), velocity())
                                current.consume()
                                dragged = true
                            }
                        } else {
                            val released = finger(current.position.x)
                            // A release after a drag always commits. A tap commits only if it
                            // lifts inside the slider's bounds, otherwise it is cancelled.
                            if (dragged || current.position.x in 0f..size.width.toFloat() &&
                                current.position.y in 0f..size.height.toFloat()
                            ) {
                                // The frame time comes from the display refresh rate: 120 Hz gives
                                // 1/120 s. A missing or non-positive rate falls back to 1/60 s.
                                val dt = view.display?.refreshRate?.takeIf { it > 0f }
                                    ?.let { 1f / it } ?: (1f / 60f)
                                val speed = velocity()
                                // A final drag to the release point runs first, so release starts
                                // from the finger's last position.
                                if (dragged) motion.drag(released, speed)
                                motion.release(released, speed, dt)
                                current.consume()
                            } else {
                                motion.cancelGesture()
                            }
                            // Scales the raw x velocity for the release: 2000 px/s gives an offset
                            // of 0.6.
                            touch.release(Offset(tracker.xVelocity * 0.0003f, 0f))
                            completed = true
                            break
                        }
                    }
                } finally {
                    // The tracker is always recycled, including when the coroutine is cancelled
                    // mid-gesture.
                    tracker.recycle()
                    if (!completed) {
                        motion.cancelGesture()
                        touch.release(Offset.Zero)
                    }
                }
            }
        }
    Box(modifier = inputModifier) {
        Canvas(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    // Translation is read inside the layer block, so touch movement updates the
                    // layer without recomposing the slider.
                    translationX = touch.translationX.value
                    compositingStrategy = if (spotlightEffect == null) {
                        CompositingStrategy.Auto
                    } else {
                        // Offscreen compositing is used only when a spotlight effect must be drawn
                        // over the track.
                        CompositingStrategy.Offscreen
                    }
                }
                .then(spotlightModifier),
        ) {
            val canvas = drawContext.canvas.nativeCanvas
            renderer.draw(
                canvas = canvas,
                height = size.height,
                motion = motion,
                colors = resolvedColors,
                enabled = realEnabled,
                rtl = rtl,
                tickCount = if (showTickMarks) steps + 1 else 0,
            )
            spotlightEffect?.let { effect ->
                val saved = canvas.save()
                renderer.clipTrack(canvas)
                effect(this)
                canvas.restoreToCount(saved)
            }
        }
    }
}

/**
 * Feeds a pointer change into the tracker as MotionEvents: each historical sample as a move, then
 * the current position. The current position becomes a down when the pointer was not pressed
 * before.
 */
private fun VelocityTracker.addChange(downTime: Long, change: PointerInputChange) {
    change.historical.forEach { sample ->
        val event = MotionEvent.obtain(
            downTime,
            sample.uptimeMillis,
            MotionEvent.ACTION_MOVE,
            sample.position.x,
            sample.position.y,
            0,
        )
        addMovement(event)
        // Each obtained event is recycled right after use, since the tracker takes its data at
        // addMovement.
        event.recycle()
    }
    val event = MotionEvent.obtain(
        downTime,
        change.uptimeMillis,
        if (change.previousPressed) MotionEvent.ACTION_MOVE else MotionEvent.ACTION_DOWN,
        change.position.x,
        change.position.y,
        0,
    )
    addMovement(event)
    event.recycle()
}

/**
 * Tries the given haptic code first. On failure at a range endpoint with code 308, it tries 302
 * before the platform fallbacks.
 */
private fun performSliderHaptic(view: View, hapticCode: Int, rangeEndpoint: Boolean) {
    if (view.performHapticFeedback(hapticCode) ||
        rangeEndpoint && hapticCode == 308 && view.performHapticFeedback(302)
    ) {
        return
    }
    // Fall back to platform haptic feedback constants
    val code = when {
        // The choice depends on the code and API level: 306 on API 30 or higher gets its own
        // constant, API 34 or higher splits by endpoint, and older versions use a single constant.
        hapticCode == 306 && Build.VERSION.SDK_INT >= 30 -> 13
        Build.VERSION.SDK_INT >= 34 -> if (rangeEndpoint) 26 else 27
        else -> 4
    }
    view.performHapticFeedback(code)
}
