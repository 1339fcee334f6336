/*
 * Routes horizontal slider gestures from detectSliderPress into SliderMotionState and
 * TouchMotionState. A press stops any running fling and records the press. Moves feed the velocity
 * tracker and touch motion. A release computes velocity, releases touch motion and, when the lift
 * position is known, maps its x coordinate to a value and reports it. The spotlight press and move
 * animations are launched in scope only while spotLightEnabled is true, so the gesture loop never
 * waits on them.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import io.github.dortalor.coui.kmp.effect.TouchMotionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// region Internal Pressed Handler
internal class SliderPressHandler(
    private val motion: SliderMotionState,
    private val touchMotion: TouchMotionState,
    private val scope: CoroutineScope,
    private val currentOnValueChangeFinished: State<(() -> Unit)?>,
    private val spotLightEnabled: State<Boolean>,
    private val reportValue: (Float, Boolean) -> Unit,
    private val componentWidth: MutableIntState,
    private val trackHeight: State<Int>,
    private val currentReverse: State<Boolean>,
    private val currentFractionToValue: State<(Float) -> Float>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectSliderPress(
            Orientation.Horizontal,
            onPress = { eventPosition, eventTime ->
                if (motion.stopFling()) {
                    // The finish callback runs only when stopFling returns true. It fires before
                    // the new press is recorded, so the earlier fling is signalled as finished
                    // first.
                    currentOnValueChangeFinished.value?.invoke()
                }
                motion.press(eventPosition, eventTime)
                with(touchMotion) { this@invoke.down(eventPosition) }
                if (spotLightEnabled.value) {
                    scope.launch {
                        sliderPressLaunch(motion, eventPosition)
                    }
                }
            },
            onMove = { eventPosition, eventTime ->
                motion.velocityTracker.addPosition(eventTime, eventPosition)
                with(touchMotion) { this@invoke.move(eventPosition, scope) }
                if (spotLightEnabled.value) {
                    scope.launch {
                        sliderMoveLaunch(motion, eventPosition)
                    }
                }
            },
            onRelease = { upPosition ->
                motion.isPressed = false
                val velocity = motion.velocityTracker.calculateVelocity()
                with(touchMotion) { this@invoke.release(velocity.x, velocity.y, scope) }
                scope.launch {
                    // The release animation runs in its own coroutine, so the value update below
                    // proceeds without waiting for it.
                    sliderReleaseLaunch(motion)
                }

                if (upPosition != null) {
                    // The fraction is computed from the lift x position, the component width and
                    // the track height.
                    val fraction = horizontalVisualFraction(
                        positionX = upPosition.x,
                        width = componentWidth.intValue,
                        trackHeight = trackHeight.value,
                    )
                    // On a reversed slider the visual fraction is flipped before mapping. For
                    // example, a lift at visual fraction 0.25 maps to fraction 0.75.
                    val drawFraction = if (currentReverse.value) 1f - fraction else fraction
                    val newValue = currentFractionToValue.value(drawFraction)
                    reportValue(newValue, false)
                    currentOnValueChangeFinished.value?.invoke()
                }
            }
        )
    }
}
