/*
 * Runs a vertical slider's fling. It follows the horizontal path: start fraction from the current
 * value, a clamped velocity, and one non-final value report per flingSliderTrack step. The
 * velocity is negated for the Y axis, and the flag is kept in a MutableState that the finally
 * block clears even if the fling throws.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.ranges.ClosedFloatingPointRange

internal suspend fun verticalSliderFling(
    velocity: Float,
    trackLength: Float,
    isFlinging: MutableState<Boolean>,
    currentValue: State<Float>,
    currentValueRange: State<ClosedFloatingPointRange<Float>>,
    currentReverse: State<Boolean>,
    reportValue: (Float, Boolean) -> Unit,
    currentFractionToValue: State<(Float) -> Float>,
    currentOnValueChangeFinished: State<(() -> Unit)?>
) {
    isFlinging.value = true
    try {
        val start = valueToIntentFraction(currentValue.value, currentValueRange.value)
        val v = velocity.coerceIn(-FlingMaxVelocity, FlingMaxVelocity)
        // Y 轴需再取反松手方向。
        val velYAxis = -v

        flingSliderTrack(start, velYAxis, trackLength, currentReverse.value) { fraction, _ ->
            val logical = if (currentReverse.value) 1f - fraction else fraction
            // The absolute step velocity is ignored here, because the vertical path has no motion
            // state to feed.
            reportValue(currentFractionToValue.value(logical), false)
        }
        currentOnValueChangeFinished.value?.invoke()
    } finally {
        isFlinging.value = false
    }
}
