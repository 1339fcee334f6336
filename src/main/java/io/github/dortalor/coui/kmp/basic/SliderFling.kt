/*
 * Runs a horizontal slider's fling after release. The current value becomes a start fraction, the
 * release velocity is clamped to ±FlingMaxVelocity, and flingSliderTrack calls back on each step
 * with a track fraction. Each fraction is mapped to a value, reported as non-final and passed to
 * the motion state's fling step. isFlinging stays true for the whole run.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.State
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.CoroutineScope

internal suspend fun sliderFling(
    motion: SliderMotionState,
    velocity: Float,
    trackLength: Float,
    currentValue: State<Float>,
    currentValueRange: State<ClosedFloatingPointRange<Float>>,
    currentReverse: State<Boolean>,
    reportValue: (Float, Boolean) -> Unit,
    scope: CoroutineScope,
    currentFractionToValue: State<(Float) -> Float>,
    currentStartFromMiddle: State<Boolean>,
    onValueChangeFinishedState: State<(() -> Unit)?>
) {
    motion.isFlinging = true
    try {
        val start = valueToIntentFraction(currentValue.value, currentValueRange.value)
        val v = velocity.coerceIn(-FlingMaxVelocity, FlingMaxVelocity)

        flingSliderTrack(start, v, trackLength, currentReverse.value) { fraction, velAbs ->
            val logical = if (currentReverse.value) 1f - fraction else fraction
            val newValue = currentFractionToValue.value(logical)
            reportValue(newValue, false)
            motion.onFlingStep(
                valueToIntentFraction(newValue, currentValueRange.value),
                velAbs,
                currentStartFromMiddle.value,
                scope,
            )
        }
        // This line is reached only when flingSliderTrack returns without throwing, so an
        // interrupted fling skips the finish callback. The finally block still clears isFlinging
        // in that case.
        onValueChangeFinishedState.value?.invoke()
    } finally {
        motion.isFlinging = false
    }
}
