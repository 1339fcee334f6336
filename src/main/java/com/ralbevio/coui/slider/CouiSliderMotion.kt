/*
 * The slider's live value and the state its renderer draws. press starts a gesture and lifts the
 * track and thumb, drag follows the finger along the track (positions in pixels from the track's
 * start, already mirrored for right-to-left), release either takes a tap's position or keeps the
 * dragged value and lets the thumb settle on it, and cancelGesture ends a gesture where it is.
 * With steps, or with tick marks, values snap to steps + 1 equal intervals; the thumb follows the
 * finger freely while dragging and springs onto the snapped value on release. Each new value goes
 * to onValueChange, and a gesture or an action that changed it ends with onValueChangeFinished.
 */
package com.ralbevio.coui.slider

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import com.ralbevio.coui.motion.CouiSpring
import kotlin.math.abs
import kotlin.math.roundToInt

class CouiSliderMotion(
    private val range: ClosedFloatingPointRange<Float>,
    steps: Int,
    showTickMarks: Boolean,
    private val density: Float,
    initialValue: Float,
    private val onValueChange: (Float) -> Unit,
    private val onValueChangeFinished: () -> Unit,
    private val haptic: (Int, Boolean) -> Unit,
) {
    /** Snapping intervals: 0 for a continuous slider. */
    private val intervals = if (steps > 0 || showTickMarks) steps + 1 else 0
    private val span = range.endInclusive - range.start

    var value by mutableFloatStateOf(snap(initialValue))
        private set

    /** The thumb's travel in pixels. */
    var length by mutableFloatStateOf(0f)
        private set

    private val visual = CouiSpring(fractionOf(value), 0.0005f)
    private val height = CouiSpring(0f, 0.001f)
    private val radius = CouiSpring(REST_RADIUS, 0.01f)
    private val glitterSpring = CouiSpring(0f, 0.5f)
    private val textureSpring = CouiSpring(0f, 0.5f)
    private val coverSpring = CouiSpring(100f, 0.5f)

    /** Where the thumb is drawn, 0 at the start of the range and 1 at its end. */
    val visualFraction: Float get() = visual.value

    /** How far the track has grown toward its pressed height (0 at rest, 1 pressed). */
    val heightFraction: Float get() = height.value

    /** Thumb radius in dp. */
    val thumbRadius: State<Float> = radius.state

    /** Drag speed in dp per second, up to 360, which brightens the active band. */
    val glitter: State<Float> = glitterSpring.state

    /** Opacity of the pressed thumb's texture, 0..100. */
    val texture: State<Float> = textureSpring.state

    /** Opacity of the plain cover laid over the texture, 0..100. */
    val thumbCover: State<Float> = coverSpring.state

    private var gesture = false
    private var dragged = false
    private var changed = false

    /** Adopts the caller's value while no gesture runs. */
    fun syncValue(next: Float) {
        if (gesture || next == value) return
        value = snap(next)
        settle()
    }

    /** Sets the value from a key or an accessibility action. */
    fun setFromAction(requested: Float) {
        val next = snap(requested)
        settle(fractionOf(next))
        if (next == value) return
        commit(next)
        onValueChangeFinished()
    }

    fun resize(width: Float) {
        length = width.coerceAtLeast(0f)
    }

    /** Starts a gesture at track [position]; the value moves only once it drags or is released. */
    @Suppress("UNUSED_PARAMETER")
    fun press(position: Float) {
        gesture = true
        dragged = false
        changed = false
        animate(height, 1f)
        animate(radius, PRESSED_RADIUS)
        animate(textureSpring, 100f)
        animate(coverSpring, 0f)
    }

    fun drag(position: Float, velocity: Float) {
        if (!gesture) return
        dragged = true
        val fraction = (position / length).coerceIn(0f, 1f)
        visual.snapTo(fraction)
        animate(glitterSpring, (abs(velocity) / density).coerceAtMost(360f))
        val next = snap(range.start + fraction * span)
        if (next != value) commit(next)
    }

    /**
     * Ends the gesture at [position]: a tap takes that position; after a drag the value stays and
     * the thumb springs onto it with the finger's [velocity], starting one frame
     * ([frameSeconds]) ahead.
     */
    fun release(position: Float, velocity: Float, frameSeconds: Float) {
        if (!gesture) return
        val next = if (dragged) value else snap(range.start + (position / length).coerceIn(0f, 1f) * span)
        if (next != value) commit(next)
        val fractionVelocity = if (length > 0f) velocity / length else 0f
        if (dragged) visual.snapTo((visual.value + fractionVelocity * frameSeconds).coerceIn(0f, 1f))
        visual.animateTo(fractionOf(value), response = 0.35f, velocity = if (dragged) fractionVelocity else null)
        finishGesture()
    }

    fun cancelGesture() {
        if (!gesture) return
        settle()
        finishGesture()
    }

    fun dispose() {
        listOf(visual, height, radius, glitterSpring, textureSpring, coverSpring).forEach { it.cancelComplete() }
    }

    private fun finishGesture() {
        gesture = false
        animate(height, 0f)
        animate(radius, REST_RADIUS)
        animate(glitterSpring, 0f)
        animate(coverSpring, 100f)
        animate(textureSpring, 0f)
        if (changed) onValueChangeFinished()
        changed = false
    }

    private fun commit(next: Float) {
        value = next
        changed = true
        // A tick under the finger, or either end of the range, is felt.
        val atEnd = next == range.start || next == range.endInclusive
        if (intervals > 0 || atEnd) haptic(TICK_HAPTIC, atEnd)
        onValueChange(next)
    }

    private fun settle(target: Float = fractionOf(value)) {
        visual.animateTo(target, response = 0.35f)
    }

    private fun animate(spring: CouiSpring, target: Float) {
        spring.animateTo(target, response = 0.3f)
    }

    private fun fractionOf(v: Float): Float = if (span > 0f) (v - range.start) / span else 0f

    private fun snap(v: Float): Float {
        val clamped = v.coerceIn(range)
        if (intervals == 0 || span <= 0f) return clamped
        val index = (fractionOf(clamped) * intervals).roundToInt()
        return if (index == intervals) range.endInclusive else range.start + index.toFloat() / intervals * span
    }

    private companion object {
        const val REST_RADIUS = 8f
        const val PRESSED_RADIUS = 10f
        const val TICK_HAPTIC = 308
    }
}
