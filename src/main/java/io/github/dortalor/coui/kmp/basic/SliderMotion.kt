/*
 * Gesture and motion pieces of the sliders. detectSliderPress reports a press, each move and the
 * release, with the release position only when the pointer stayed within touch slop along the
 * slider (a tap). flingSliderTrack decays a fling along the track and reports each step.
 * SliderMotionState keeps a slider's press, fling and spotlight, and the stretch a fling leaves
 * when it runs into an end of the track.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import io.github.dortalor.coui.kmp.effect.SpotLightState
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Fling speeds are capped at this many px/s. */
internal const val FlingMaxVelocity = 8000f

internal suspend fun PointerInputScope.detectSliderPress(
    orientation: Orientation,
    onPress: (position: Offset, uptimeMillis: Long) -> Unit,
    onMove: (position: Offset, uptimeMillis: Long) -> Unit,
    onRelease: (tapPosition: Offset?) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        onPress(down.position, down.uptimeMillis)
        var moved = false
        var release: Offset? = null
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                release = change.position
                break
            }
            val distance = if (orientation == Orientation.Horizontal) {
                change.position.x - down.position.x
            } else {
                change.position.y - down.position.y
            }
            if (abs(distance) > viewConfiguration.touchSlop) moved = true
            onMove(change.position, change.uptimeMillis)
        }
        onRelease(if (moved) null else release)
    }
}

/**
 * Decays [velocityPxPerSec] from [startFraction] (a fraction of the value, mirrored on the screen
 * when [rtl]) until it stops or reaches an end, calling [onStep] with the on-screen fraction and
 * the speed in px/s at each frame.
 */
internal suspend fun flingSliderTrack(
    startFraction: Float,
    velocityPxPerSec: Float,
    trackLengthPx: Float,
    rtl: Boolean,
    onStep: (fraction: Float, velocityAbs: Float) -> Unit,
) {
    if (trackLengthPx <= 0f) return
    val fraction = Animatable(if (rtl) 1f - startFraction else startFraction)
    fraction.updateBounds(0f, 1f)
    fraction.animateDecay(velocityPxPerSec / trackLengthPx, exponentialDecay()) {
        onStep(value, abs(velocity) * trackLengthPx)
    }
}

/** The fraction along a horizontal track whose ends are inset by half the track height. */
internal fun horizontalVisualFraction(positionX: Float, width: Int, trackHeight: Int): Float {
    val length = width - trackHeight
    if (length <= 0) return 0f
    return ((positionX - trackHeight / 2f) / length).coerceIn(0f, 1f)
}

internal class SliderMotionState {
    val velocityTracker = VelocityTracker()
    var isPressed by mutableStateOf(false)
    var isFlinging by mutableStateOf(false)
    var flingJob: Job? = null
    val spotLight = SpotLightState()

    /** How far, in px, the fill is stretched past the end a fling ran into; it springs back to 0. */
    val edgeStretch = Animatable(0f)

    fun press(position: Offset, uptimeMillis: Long) {
        isPressed = true
        velocityTracker.resetTracking()
        velocityTracker.addPosition(uptimeMillis, position)
    }

    /** Stops a running fling; true if one was running. */
    fun stopFling(): Boolean {
        val job = flingJob ?: return false
        flingJob = null
        val running = job.isActive
        job.cancel()
        return running
    }

    /**
     * A fling that reaches an end of the track hands its speed to the stretch there (positive at
     * the end, negative at the start), which springs back. A fill that starts from the middle
     * meets the same two ends.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onFlingStep(fraction: Float, velocityAbs: Float, startFromMiddle: Boolean, scope: CoroutineScope) {
        if (fraction > 0f && fraction < 1f) return
        val velocity = if (fraction >= 1f) velocityAbs else -velocityAbs
        scope.launch { edgeStretch.animateTo(0f, spring(0.6f, 400f), initialVelocity = velocity) }
    }
}

internal suspend fun sliderPressLaunch(motion: SliderMotionState, position: Offset) = motion.spotLight.glow(position)

internal fun sliderMoveLaunch(motion: SliderMotionState, position: Offset) = motion.spotLight.follow(position)

internal suspend fun sliderReleaseLaunch(motion: SliderMotionState) = motion.spotLight.extinguish()
