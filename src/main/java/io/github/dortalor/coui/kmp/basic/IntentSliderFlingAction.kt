/*
 * Starts a fling from the slider's current value and reports every intermediate value until the
 * motion ends. The current value is turned into a start fraction, and flingSliderTrack runs it
 * with a capped velocity, the track length and the RTL flag. Each step's fraction is mapped back
 * into the value range and reported without an animation spec. onValueChangeFinished is called
 * only after flingSliderTrack returns.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State

import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

import kotlin.ranges.ClosedFloatingPointRange

/**
 * Flings the slider track from the current value with the lift velocity, reporting every
 * step, and notifies the end of the value change once the fling is over.
 */
internal class IntentSliderFlingAction(
    private val velocity: Float,
    private val length: Float,
    private val currentValue: State<Float>,
    private val currentValueRange: State<ClosedFloatingPointRange<Float>>,
    private val currentRtl: State<Boolean>,
    private val state: IntentSliderState,
    private val feedback: SeekBarFeedbackState,
    private val couiHaptic: (CouiHapticEffect) -> Unit,
    private val onValueChangeState: State<(Float) -> Unit>,
    private val currentHapticEffect: State<SliderDefaults.SliderHapticEffect?>,
    private val onValueChangeFinishedState: State<(() -> Unit)?>,
) {
    suspend fun fling() {
        // The start fraction is passed as computed, and the RTL flag goes to flingSliderTrack
        // separately.
        val startFraction = valueToIntentFraction(currentValue.value, currentValueRange.value)
        // For example, a lift velocity of 12000 is passed as 8000, and -9500 as -8000.
        flingSliderTrack(
            startFraction = startFraction,
            // Fling velocity is capped at 8000 px/s
            velocityPxPerSec = velocity.coerceIn(-FlingMaxVelocity, FlingMaxVelocity),
            trackLengthPx = length,
            rtl = currentRtl.value,
        ) { fraction, _ ->
            // The value of the step's fraction, reported without a spec, since the decay already
            // supplies the motion.
            val range = currentValueRange.value
            val newValue = range.start + (if (currentRtl.value) 1f - fraction else fraction) * (range.endInclusive - range.start)
            state.pendingSpec = null
            onValueChangeState.value(newValue)
            feedback.perform(valueToIntentFraction(newValue, range), 0, state.isDragging, currentHapticEffect.value, couiHaptic)
        }
        // The callback is read from its State only at this point, so the function current when the
        // fling ends is the one invoked.
        onValueChangeFinishedState.value?.invoke()
    }
}
