/*
 * The elastic touch motion: while a finger is down the element is pulled after it with a rubber
 * band and stretched along the drag, it shrinks to its press scale, and on release everything
 * springs back with the fling velocity. TouchMotion holds the curves and springs; TouchMotionState
 * runs them; couiTouchMotion wires a pointer and an interaction source to a state and applies it as
 * a graphics layer.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

object TouchMotion {
    const val deformMinimumVisibleChange = 0.001f
    const val rubberMinimumVisibleChange = 0.5f
    const val rubberCurveRatio = 0.55f
    const val dragSpringResponse = 0.25f
    const val dragSpringBounce = 0f
    const val deadZonePx = 2f
    const val velocityScale = 1f
    const val deformRestEpsilon = 0.002f
    val maxStretchDistance = 24.dp
    val maxDeformRubberDistance = 120.dp

    /** Largest stretch at full deform: 8 % for elements up to 200 px, less for larger ones. */
    private const val DeformMaxExtra = 0.08f
    private const val DeformReferencePx = 200f

    /**
     * A spring given by its period in seconds ([durationRatio]) and its bounce ([dampingRatio]): 0
     * settles without overshoot, values towards 1 overshoot more, negative values settle more
     * slowly.
     */
    fun spring(durationRatio: Float, dampingRatio: Float, visibilityThreshold: Float): SpringSpec<Float> {
        val omega = 2.0 * PI / durationRatio
        val damping = if (dampingRatio >= 0f) 1f - dampingRatio else 1f / (1f + dampingRatio)
        return androidx.compose.animation.core.spring(damping.coerceAtLeast(0.01f), (omega * omega).toFloat(), visibilityThreshold)
    }

    /** Offset shown for a drag of [distance]: follows it at first and never reaches [max]. */
    fun rubberBand(distance: Float, ratio: Float, max: Float): Float =
        sign(distance) * (1f - 1f / (abs(distance) * ratio / max + 1f)) * max

    /** The drag that rubberBand turns into [offset]. */
    fun inverseRubberBand(offset: Float, ratio: Float, max: Float): Float {
        val f = (abs(offset) / max).coerceAtMost(0.999f)
        return sign(offset) * (1f / (1f - f) - 1f) * max / ratio
    }

    fun deformMaxScale(width: Float, height: Float): Float =
        1f + DeformMaxExtra * DeformReferencePx / max(max(width, height), DeformReferencePx)

    /** Stretch along the dominant drag axis and half as much squeeze across it. */
    fun deformScale(dx: Float, dy: Float, maxDeform: Float, maxScale: Float): Pair<Float, Float> {
        val horizontal = abs(dx) >= abs(dy)
        val p = rubberBand(max(abs(dx), abs(dy)), rubberCurveRatio, maxDeform) / maxDeform
        val stretch = 1f + (maxScale - 1f) * p
        val squeeze = 1f - (maxScale - 1f) * p / 2f
        return if (horizontal) stretch to squeeze else squeeze to stretch
    }

    /** The drag along the dominant axis that deformScale turns into [scale]. */
    fun deformEffectiveDistance(scale: Float, maxDeform: Float, maxScale: Float): Float {
        val p = ((scale - 1f) / (maxScale - 1f)).coerceIn(0f, 1f)
        return inverseRubberBand(p * maxDeform, rubberCurveRatio, maxDeform)
    }

    /** Response and largest bounce of the release springs; larger elements return more slowly. */
    fun handUpSpring(width: Float, height: Float, density: Float): Pair<Float, Float> {
        val sizeDp = max(width, height) / density
        return (0.35f + 0.15f * (sizeDp / 400f).coerceIn(0f, 1f)) to 0.25f
    }

    /**
     * Start velocity per second of a release: the finger's velocity per millisecond [lsv] scaled to
     * the share of the rubber range that is left to travel.
     */
    fun handUpInitialVelocity(lsv: Float, maxRubber: Float, distance: Float): Float =
        lsv * 1_000f * (distance / maxRubber).coerceAtMost(1f)

    /** Faster releases bounce more, up to [bouncing]. */
    fun handUpBounce(initialVelocity: Float, bouncing: Float): Float =
        bouncing * abs(initialVelocity) / (abs(initialVelocity) + 1_000f)
}

/**
 * Applies the touch motion to this element. The press scale follows [interactionSource] when one is
 * given and the finger otherwise; [suppressed] stops a gesture from pulling the element.
 */
@Composable
fun Modifier.couiTouchMotion(
    interactionSource: MutableInteractionSource? = null,
    enabled: Boolean = true,
    pressScaleEnabled: Boolean = true,
    suppressed: (() -> Boolean)? = null,
): Modifier {
    val state = remember { TouchMotionState() }
    val scope = rememberCoroutineScope()
    val currentSuppressed = rememberUpdatedState(suppressed)
    val sourcePressed = interactionSource?.collectIsPressedAsState()?.value ?: false
    val pressed = enabled && (sourcePressed || state.touching)
    LaunchedEffect(pressed, pressScaleEnabled) {
        val target = if (pressed && pressScaleEnabled) COUIMaterialEffect.pressTargetScale(state.widthDp, state.heightDp) else 1f
        state.press.animateTo(target, pressSpring(state.widthDp, state.heightDp, pressed))
    }
    val gestures = if (!enabled) this else pointerInput(Unit) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            if (currentSuppressed.value?.invoke() == true) return@awaitEachGesture
            var pointer = down.id
            val tracker = VelocityTracker()
            tracker.addPosition(down.uptimeMillis, down.position)
            state.touching = true
            with(state) { down(down.position) }
            try {
                while (true) {
                    val changes = awaitPointerEvent().changes
                    val change = changes.firstOrNull { it.id == pointer }
                    if (change == null || !change.pressed) {
                        // Another finger still down takes over the drag where this one left it.
                        val next = changes.firstOrNull { it.pressed }
                        if (next == null) break
                        pointer = next.id
                        state.switchPointer(next.position)
                        continue
                    }
                    tracker.addPosition(change.uptimeMillis, change.position)
                    if (currentSuppressed.value?.invoke() != true) with(state) { move(change.position, scope) }
                }
            } finally {
                state.touching = false
                val velocity = tracker.calculateVelocity()
                with(state) { release(velocity.x, velocity.y, scope) }
            }
        }
    }
    return gestures.graphicsLayer {
        state.width = size.width
        state.height = size.height
        state.widthDp = size.width / density
        state.heightDp = size.height / density
        state.densityOrNull = this
        scaleX = state.press.value * state.scaleX.value
        scaleY = state.press.value * state.scaleY.value
        translationX = state.translationX.value
        translationY = state.translationY.value
    }
}
