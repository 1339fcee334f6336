/*
 * Turns one drag gesture into four spring-driven values: a small rubber-band translation on each
 * axis, and a pair of scales that stretches along the drag and squeezes across it. The caller
 * calls begin on press, move for each position, switchPointer when the tracked pointer changes,
 * and release with a velocity on lift. cancel, reset and dispose stop or clear the springs. begin
 * rebuilds both drag origins from the springs' current values, so a press taken mid-animation
 * carries on from the present pose instead of jumping.
 */
package com.ralbevio.coui.motion

import android.view.animation.PathInterpolator
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Drives the rubber band translation and COUI's touch deformation from one gesture stream.
 */
class CouiTouchMotion(
    scope: CoroutineScope,
    private val density: Float,
    private val deformationEnabled: Boolean = true,
) {
    /**
     * Scale springs settle once changes drop below 0.0005 and translation springs below half a
     * pixel; each spring exposes its value through the public State fields below.
     */
    private val scaleXSpring = CouiSpring(initial = 1f, minimumVisibleChange = 0.0005f)
    private val scaleYSpring = CouiSpring(initial = 1f, minimumVisibleChange = 0.0005f)
    private val translationXSpring = CouiSpring(initial = 0f, minimumVisibleChange = 0.5f)
    private val translationYSpring = CouiSpring(initial = 0f, minimumVisibleChange = 0.5f)
    /**
     * Translation can approach this many pixels but never reach it, and the value is rounded to a
     * whole pixel. At density 2 it is 56, and rubber turns a 100 px pull into about 4.6 px.
     */
    private val stretchDistance = Math.rint((28f * density).toDouble()).toFloat()
    private val deformDistance = 150f * density

    /**
     * Not read here; dispose clears it.
     */
    var coordinates: LayoutCoordinates? = null
    private var rubberOrigin = Offset.Zero
    private var deformOrigin = Offset.Zero
    private var targetSize = IntSize.Zero
    /**
     * Recomputed from the target size on every begin, and always between 1.03 and 1.20.
     */
    private var maximumScale = 1.20f
    private var dragging = false
    /**
     * Set once the gesture has displaced anything; release only animates back when it is set.
     */
    private var moved = false
    private var disposed = false

    val scaleX: State<Float> = scaleXSpring.state
    val scaleY: State<Float> = scaleYSpring.state
    val translationX: State<Float> = translationXSpring.state
    val translationY: State<Float> = translationYSpring.state

    // Marks this motion as disposed once the owning scope is cancelled.
    private val lifetime = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        // Because the launch is undispatched, the coroutine is already parked here when the field
        // is assigned. Cancelling the scope at any later point runs finally, which blocks every
        // later begin and stops the springs.
        try {
            awaitCancellation()
        } finally {
            disposed = true
            cancel()
        }
    }

    fun begin(position: Offset, size: IntSize) {
        if (disposed) return

        // Stopping the springs first lets their current values be read as a fixed starting pose.
        cancel()
        targetSize = size
        maximumScale = calculateMaximumScale(size)

        // inverseRubber gives the raw finger offset that would produce the present translation.
        // Subtracting it from the press point makes the next move reproduce that translation
        // exactly.
        val currentTranslationX = inverseRubber(translationX.value, 0.05f, stretchDistance)
        val currentTranslationY = inverseRubber(translationY.value, 0.05f, stretchDistance)
        rubberOrigin = position - Offset(currentTranslationX, currentTranslationY)

        // Only the larger scale axis is carried over: its progress toward maximumScale, capped at
        // 1, is mapped back to a raw offset along that axis. For example, scaleX 1.1 with maximum
        // 1.2 gives progress 0.5, and inverseRubber turns 0.5 of deformDistance into
        // deformDistance/0.55, about 1.82 times it.
        val useXAxis = scaleX.value >= scaleY.value
        val activeScale = if (useXAxis) scaleX.value else scaleY.value
        val scaleProgress = ((activeScale - 1f) / (maximumScale - 1f)).coerceAtMost(1f)
        val deformOffset = inverseRubber(scaleProgress * deformDistance, 0.55f, deformDistance)
        deformOrigin = if (useXAxis) {
            position - Offset(deformOffset, 0f)
        } else {
            position - Offset(0f, deformOffset)
        }

        dragging = true
        // A press on an element that is still away from rest counts as moved, so releasing without
        // dragging still animates it home.
        moved = translationX.value != 0f || translationY.value != 0f ||
            scaleX.value != 1f || scaleY.value != 1f
    }

    /**
     * Shifts both origins by the jump between the old and new pointer positions, so a handover
     * moves nothing; with no previous position it does nothing.
     */
    fun switchPointer(previous: Offset?, next: Offset) {
        val id = previous ?: return
        val delta = next - id
        rubberOrigin += delta
        deformOrigin += delta
    }

    fun move(position: Offset) {
        if (!dragging) return

        val rawTranslation = position - rubberOrigin
        val rawX = rawTranslation.x
        val rawY = rawTranslation.y

        // Under 5 px from the origin on both axes, translation is left alone.
        if (kotlin.math.abs(rawX) >= 5f || kotlin.math.abs(rawY) >= 5f) {
            moved = true
            translationXSpring.animateTo(
                target = rubber(rawX, 0.05f, stretchDistance),
                response = 0.15f,
                bounce = 0.15f,
            )
            translationYSpring.animateTo(
                target = rubber(rawY, 0.05f, stretchDistance),
                response = 0.15f,
                bounce = 0.15f,
            )
        }

        if (!deformationEnabled) return

        val deformation = position - deformOrigin
        val absoluteX = kotlin.math.abs(deformation.x)
        val absoluteY = kotlin.math.abs(deformation.y)
        // The same 5 px dead zone, measured from deformOrigin, also keeps totalDeformation
        // positive for the weights below.
        if (absoluteX < 5f && absoluteY < 5f) return

        moved = true
        val scaleStrength = maximumScale - 1f
        val expectedX = 1f + scaleStrength * rubber(absoluteX, 0.55f, deformDistance) / deformDistance
        val expectedY = 1f + scaleStrength * rubber(absoluteY, 0.55f, deformDistance) / deformDistance
        val totalDeformation = absoluteX + absoluteY
        val weightX = absoluteX / totalDeformation
        val weightY = absoluteY / totalDeformation
        // Each axis blends its own stretch with the inverse of the other axis's stretch, weighted
        // in log space by its share of the movement, so targetX times targetY is always 1. A pure
        // horizontal pull with expectedX 1.1 gives scales of 1.1 and about 0.909.
        val targetX = when {
            absoluteY == 0f -> expectedX
            absoluteX == 0f -> 1f / expectedY
            else -> exp(
                ln(expectedX) * weightX + ln(1f / expectedY) * weightY,
            )
        }
        val targetY = when {
            absoluteY == 0f -> 1f / expectedX
            absoluteX == 0f -> expectedY
            else -> exp(
                ln(expectedY) * weightY + ln(1f / expectedX) * weightX,
            )
        }

        scaleXSpring.animateTo(targetX, response = 0.15f, bounce = 0.15f)
        scaleYSpring.animateTo(targetY, response = 0.15f, bounce = 0.15f)
    }

    fun release(velocity: Offset) {
        if (!dragging) return

        dragging = false
        if (!moved) return

        // emptyFactor places the target's area between 56 dp squared (0) and 100 dp squared (1).
        // Through the interpolator, it raises the spring response only from 0.42 to 0.45.
        val expandSize = 56f * density
        val maxExpandSize = 100f * density
        val emptyFactor = ((
            targetSize.width.toFloat() *
                targetSize.height -
                expandSize * expandSize
            ) / (
            maxExpandSize * maxExpandSize -
                expandSize * expandSize
            )).coerceIn(0f, 1f)
        val damping = 0.42f + 0.030000001f * HandUpAreaInterpolator.getInterpolation(emptyFactor)

        releaseAxis(translationXSpring, 0f, velocity.x, damping)
        releaseAxis(translationYSpring, 0f, velocity.y, damping)
        if (deformationEnabled) {
            releaseAxis(scaleXSpring, 1f, velocity.x, damping)
            releaseAxis(scaleYSpring, 1f, velocity.y, damping)
        }
    }

    /**
     * Also ends the drag, so move and release are ignored until the next begin.
     */
    fun cancel() {
        scaleXSpring.cancel()
        scaleYSpring.cancel()
        translationXSpring.cancel()
        translationYSpring.cancel()
        dragging = false
    }

    /**
     * Unlike cancel, this jumps every spring to rest and clears moved.
     */
    fun reset() {
        dragging = false
        moved = false
        scaleXSpring.snapTo(1f)
        scaleYSpring.snapTo(1f)
        translationXSpring.snapTo(0f)
        translationYSpring.snapTo(0f)
    }

    /**
     * Cancelling lifetime runs the same cleanup again through its finally block; begin is ignored
     * from now on.
     */
    internal fun dispose() {
        disposed = true
        cancel()
        coordinates = null
        lifetime.cancel()
    }

    private fun releaseAxis(
        spring: CouiSpring,
        target: Float,
        velocity: Float,
        damping: Float,
    ) {
        // Scale springs within 0.002 of 1 snap there instead of animating.
        val distance = kotlin.math.abs(spring.value - target)
        if (target == 1f && distance < 0.002f) {
            spring.snapTo(1f)
            return
        }

        // Velocity is divided by 28 dp (at least 1), multiplied by the remaining distance and
        // clamped to ±1000, and its size over 1000 sets the damping ratio between 0.65 and 1. For
        // example, at density 2 with velocity 300 and distance 0.1, 300/56·0.1 is about 0.54,
        // giving ratio 0.65.
        val normalizedVelocity = (velocity / max(28f * density, 1f) * distance)
            .coerceIn(-1000f, 1000f)
        spring.animateTo(
            target = target,
            response = damping,
            bounce = 1f - max(0.65f, min(kotlin.math.abs(normalizedVelocity) / 1000f, 1f)),
            velocity = normalizedVelocity,
        )
    }

    /**
     * Small or empty targets get the full 1.20. Above the area threshold, progress grows with the
     * log of the area ratio plus a small term for elongation, and the maximum falls linearly to
     * 1.03 as progress reaches 1. A square with e times the threshold area has progress 0.35 and a
     * maximum of about 1.14.
     */
    private fun calculateMaximumScale(size: IntSize): Float {
        val area = size.width.toFloat() * size.height.toFloat()
        val shortEdge = minOf(size.width, size.height)
        if (shortEdge == 0 || area <= 38416f) return 1.20f

        val dampingProgress = min(
            0.35f * ln(area / 38416f) +
                0.015f * (max(size.width, size.height).toFloat() / shortEdge - 1f),
            1f,
        )
        return max(1.03f, 1.03f + 0.17000008f * (1f - dampingProgress))
    }

    /**
     * Maps a distance to one of the same sign whose size approaches maximum without reaching it;
     * the slope at zero equals ratio.
     */
    private fun rubber(distance: Float, ratio: Float, maximum: Float): Float {
        if (maximum <= 0f) return 0f
        return sign(distance) * (1f - 1f / (kotlin.math.abs(distance) * ratio / maximum + 1f)) * maximum
    }

    /**
     * Exact inverse of rubber below maximum; values at or beyond it, which rubber never yields,
     * clamp to ±maximum.
     */
    private fun inverseRubber(value: Float, ratio: Float, maximum: Float): Float {
        if (maximum <= 0f) return value
        val absolute = kotlin.math.abs(value)
        if (absolute >= maximum || ratio <= 0f) return sign(value) * maximum
        return sign(value) * absolute * maximum / (ratio * (maximum - absolute))
    }

    private companion object {
        val HandUpAreaInterpolator = PathInterpolator(0.55026454f, 0f, 0.8915344f, 0.18783069f)
    }
}
