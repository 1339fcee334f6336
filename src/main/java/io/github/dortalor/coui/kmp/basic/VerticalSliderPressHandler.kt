/*
 * Handles vertical slider gestures. A press cancels a fling job that is still active and fires the
 * finish callback for it. Moves are ignored. A release with a known position maps its y coordinate
 * through pointerFraction and currentFractionToValue, reports the result as non-final and fires
 * the finish callback.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job

// region Internal Pressed Handler（垂直）
internal class VerticalSliderPressHandler(
    private val flingJob: MutableState<Job?>,
    private val currentOnValueChangeFinished: State<(() -> Unit)?>,
    private val reportValue: (Float, Boolean) -> Unit,
    private val pointerFraction: (Float) -> Float,
    private val currentFractionToValue: State<(Float) -> Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectSliderPress(
            Orientation.Vertical,
            onPress = { _, _ ->
                flingJob.value?.let { job ->
                    if (job.isActive) {
                        // A null or completed job is left alone, so the finish callback fires here
                        // only when an active fling is interrupted.
                        job.cancel()
                        currentOnValueChangeFinished.value?.invoke()
                    }
                }
            },
            onMove = { _, _ -> },
            onRelease = { upPosition ->
                if (upPosition != null) {
                    val y = upPosition.y
                    val newValue = currentFractionToValue.value(pointerFraction(y))
                    reportValue(newValue, false)
                    currentOnValueChangeFinished.value?.invoke()
                }
            }
        )
    }
}
