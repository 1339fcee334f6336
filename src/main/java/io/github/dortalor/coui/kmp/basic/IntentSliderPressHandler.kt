/*
 * Turns the raw press, drag and release callbacks from detectSliderPress into updates on
 * IntentSliderState and TouchMotionState. A press cancels any loading return, closes an
 * interrupted fling and records the new press. A drag feeds the velocity tracker and the touch
 * motion. A release hands the measured velocity to the touch motion and, when a position is given,
 * reports the tapped value with the click animation and then signals the end of the change. Every
 * State parameter is read at event time, so each gesture sees the latest values passed in by the
 * caller.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import io.github.dortalor.coui.kmp.effect.TouchMotionState
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

import kotlin.ranges.ClosedFloatingPointRange

import kotlinx.coroutines.CoroutineScope

/**
 * Pointer handler of the intent slider: tracks press, drag and release, and on release
 * jumps to the released position.
 */
internal class IntentSliderPressHandler(
    private val state: IntentSliderState,
    private val touchMotion: TouchMotionState,
    private val currentLoadingDragReturn: State<Boolean>,
    private val currentPlaybackState: State<IntentSliderPlaybackState>,
    private val onValueChangeFinishedState: State<(() -> Unit)?>,
    private val coroutineScope: CoroutineScope,
    private val currentPadding: State<Float>,
    private val currentRtl: State<Boolean>,
    private val currentValueRange: State<ClosedFloatingPointRange<Float>>,
    private val feedback: SeekBarFeedbackState,
    private val couiHaptic: (CouiHapticEffect) -> Unit,
    private val currentValue: State<Float>,
    private val onValueChangeState: State<(Float) -> Unit>,
    private val currentHapticEffect: State<SliderDefaults.SliderHapticEffect?>,
) : PointerInputEventHandler {
    /**
     * The pointer scope is passed explicitly as this@invoke to each touchMotion call, because
     * inside the lambdas the receiver would otherwise be ambiguous.
     */
    override suspend fun PointerInputScope.invoke() {
        detectSliderPress(
            orientation = Orientation.Horizontal,
            onPress = { pos, uptimeMillis ->
                state.cancelLoadingReturn()
                if (currentLoadingDragReturn.value &&
                    currentPlaybackState.value == IntentSliderPlaybackState.LoadingInitial
                ) {
                    // The flag is set only when loading-drag-return is enabled and playback is in
                    // LoadingInitial. A release clears it again unless the state reports a drag in
                    // progress.
                    state.draggingDuringLoading = true
                }
                if (state.stopFling()) {
                    // When stopFling returns true, the interrupted fling's value change is closed
                    // here, before the new press is recorded. This keeps every change paired with
                    // one finish call.
                    onValueChangeFinishedState.value?.invoke()
                }
                state.press(pos, uptimeMillis)
                with(touchMotion) { this@invoke.down(pos) }
            },
            onMove = { pos, uptimeMillis ->
                state.velocityTracker.addPosition(uptimeMillis, pos)
                with(touchMotion) { this@invoke.move(pos, coroutineScope) }
            },
            onRelease = { pos ->
                state.isPressed = false
                if (!state.isDragging) state.draggingDuringLoading = false
                val v = state.velocityTracker.calculateVelocity()
                with(touchMotion) { this@invoke.release(v.x, v.y, coroutineScope) }
                if (pos != null) {
                    // The release x is turned into a fraction using the current padding and RTL
                    // flag, then mapped into the current value range. The value is reported with
                    // IntentClickAnimationSpec, so a tap jumps to that spot with the click
                    // animation.
                    val trackWidth = state.width - currentPadding.value * 2f
                    val fraction = if (trackWidth <= 0f) 0f else ((pos.x - currentPadding.value) / trackWidth).coerceIn(0f, 1f)
                    val range = currentValueRange.value
                    val newValue = range.start + (if (currentRtl.value) 1f - fraction else fraction) * (range.endInclusive - range.start)
                    state.pendingSpec = if (newValue == currentValue.value) null else IntentClickAnimationSpec
                    onValueChangeState.value(newValue)
                    feedback.perform(valueToIntentFraction(newValue, range), 0, state.isDragging, currentHapticEffect.value, couiHaptic)
                    // The finish callback fires only when the release carries a position. A null
                    // release still resets the pressed state and hands the velocity to the touch
                    // motion, but it reports no value and sends no finish.
                    onValueChangeFinishedState.value?.invoke()
                }
            },
        )
    }
}
