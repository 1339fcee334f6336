/*
 * Turns a pointer drag into a damped offset and an optional stretch-and-squeeze for a touched
 * element, driven by four springs whose values are exposed as Compose State. A gesture must run
 * begin, then any number of move calls (with switchPointer when the tracked pointer changes), then
 * release. Between begin and release, dragging is true, and moved records whether anything needs
 * animating back. Each drag step retargets the springs toward rubber-banded positions. Release
 * sends them home with a response and damping derived from the target area and the fling velocity.
 * Cancelling the owning scope or calling dispose shuts the motion down for good.
 */
package cyou.guojiale.blog.legacy.motion

import android.view.animation.PathInterpolator
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

internal class CouiTouchMotion(
    scope: CoroutineScope,
    private val density: Float,
    private val deformationEnabled: Boolean = true,
    onUpdate: () -> Unit = {},
) {
    private val scaleXSpring = CouiSpring(1f, 0.0005f, onUpdate)
    private val scaleYSpring = CouiSpring(1f, 0.0005f, onUpdate)
    private val translationXSpring = CouiSpring(0f, 0.5f, onUpdate)
    private val translationYSpring = CouiSpring(0f, 0.5f, onUpdate)
    // Upper limit of the translation rubber band, rounded to whole pixels; with density 2 it is
    // 32.
    private val stretchDistance = round(16f * density)

    val scaleX: State<Float> = scaleXSpring.state
    val scaleY: State<Float> = scaleYSpring.state
    val translationX: State<Float> = translationXSpring.state
    val translationY: State<Float> = translationYSpring.state

    var coordinates: LayoutCoordinates? = null

    // Drag distance that maps to the full deformation, where scale reaches maximumScale.
    private val deformDistance = 150f * density
    private var dragging = false
    private var moved = false
    private var rubberOrigin = Offset.Zero
    private var deformOrigin = Offset.Zero
    private var targetSize = IntSize.Zero
    private var maximumScale = 1.2f
    private var disposed = false

    // Stops all springs once the owning scope is cancelled.
    private val lifetime = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            disposed = true
            this@CouiTouchMotion.cancel()
        }
    }

    fun begin(position: Offset, size: IntSize) {
        if (disposed) return
        cancel()
        targetSize = size
        maximumScale = maximumScaleFor(size)

        // Continue from the current displacement instead of jumping back to rest.
        val currentX = inverseRubber(translationX.value, 0.05f, stretchDistance)
        val currentY = inverseRubber(translationY.value, 0.05f, stretchDistance)
        rubberOrigin = position - Offset(currentX, currentY)

        val currentScaleX = scaleX.value
        val currentScaleY = scaleY.value
        // Progress is read from the more stretched axis, and the deform origin is then offset
        // along that axis only.
        val scaleProgress =
            if (currentScaleX >= currentScaleY) {
                min((scaleX.value - 1f) / (maximumScale - 1f), 1f)
            } else {
                min((scaleY.value - 1f) / (maximumScale - 1f), 1f)
            }
        // Inverts the stretch formula in move: a scale of 1 + progress × (maximumScale − 1) came
        // from rubber(d) = progress × deformDistance, so d = inverseRubber of that.
        val currentDeform = inverseRubber(
            input = scaleProgress * deformDistance,
            ratio = 0.55f,
            maxDistance = deformDistance,
        )
        deformOrigin =
            if (currentScaleX >= currentScaleY) {
                position - Offset(currentDeform, 0f)
            } else {
                position - Offset(0f, currentDeform)
            }
        dragging = true
        // A gesture that starts mid-animation counts as moved, so release still returns the
        // element to rest.
        moved =
            translationX.value != 0f ||
                translationY.value != 0f ||
                scaleX.value != 1f ||
                scaleY.value != 1f
    }

    // Shifts both origins by the jump between pointers, so the offsets seen by move stay
    // continuous across the handover.
    fun switchPointer(previous: Offset?, next: Offset) {
        if (previous == null) return
        val delta = next - previous
        rubberOrigin += delta
        deformOrigin += delta
    }

    fun move(position: Offset) {
        if (!dragging) return

        val rawOffset = position - rubberOrigin
        // Each axis needs a 5-pixel raw offset before translation is retargeted; smaller drags
        // leave the springs where they are.
        if (abs(rawOffset.x) >= 5f || abs(rawOffset.y) >= 5f) {
            moved = true
            translationXSpring.animateTo(
                target = rubber(rawOffset.x, 0.05f, stretchDistance),
                response = 0.15f,
                bounce = 1f - 0.15f,
            )
            translationYSpring.animateTo(
                target = rubber(rawOffset.y, 0.05f, stretchDistance),
                response = 0.15f,
                bounce = 1f - 0.15f,
            )
        }

        if (!deformationEnabled) return
        val deformationOffset = position - deformOrigin
        val absX = abs(deformationOffset.x)
        val absY = abs(deformationOffset.y)
        if (absX < 5f && absY < 5f) return

        moved = true
        // Maps the drag to a factor in [1, maximumScale). For example, absX = deformDistance gives
        // rubber = deformDistance × 0.355, so the stretch is about 1 + 0.355 × (maximumScale − 1).
        val stretchX = (maximumScale - 1f) * rubber(absX, 0.55f, deformDistance) / deformDistance + 1f
        val stretchY = (maximumScale - 1f) * rubber(absY, 0.55f, deformDistance) / deformDistance + 1f
        val scaleXTarget: Float
        val scaleYTarget: Float

        // Stretch along the drag direction and squeeze across it, blended by how much each axis contributes.
        if (absY == 0f) {
            scaleXTarget = stretchX
            scaleYTarget = 1f / stretchX
        } else if (absX == 0f) {
            scaleXTarget = 1f / stretchY
            scaleYTarget = stretchY
        } else {
            // Weights blend in log space, so the result is a weighted geometric mean. For an exact
            // diagonal (weights 0.5 each with equal stretches), both scales come out as 1.
            val sum = absX + absY
            val weightX = absX / sum
            val weightY = absY / sum
            scaleXTarget = exp(ln(1f / stretchY) * weightY + ln(stretchX) * weightX)
            scaleYTarget = exp(weightY * ln(stretchY) + weightX * ln(1f / stretchX))
        }

        scaleXSpring.animateTo(scaleXTarget, 0.15f, 0.15f)
        scaleYSpring.animateTo(scaleYTarget, 0.15f, 0.15f)
    }

    fun release(velocity: Offset) {
        if (!dragging) return
        dragging = false
        if (!moved) return

        // The area fraction is 0 when width × height ≤ (56·density)² and 1 from (100·density)²
        // upward. This gives a response between 0.3 and about 0.33, with larger targets settling
        // more slowly.
        val restAscend = 56f * density
        val maximumAscend = 100f * density
        val frameAreaRange = restAscend * restAscend
        val frameArea =
            targetSize.width.toFloat() * targetSize.height.toFloat() - frameAreaRange
        val areaFraction =
            (frameArea / (maximumAscend * maximumAscend - frameAreaRange)).coerceIn(0f, 1f)
        val response = 0.3f + 0.030000001f * HandUpAreaInterpolator.getInterpolation(areaFraction)

        releaseAxis(translationXSpring, 0f, velocity.x, response)
        releaseAxis(translationYSpring, 0f, velocity.y, response)
        if (deformationEnabled) {
            releaseAxis(scaleXSpring, 1f, velocity.x, response)
            releaseAxis(scaleYSpring, 1f, velocity.y, response)
        }
    }

    fun cancel() {
        scaleXSpring.cancel()
        scaleYSpring.cancel()
        translationXSpring.cancel()
        translationYSpring.cancel()
        dragging = false
    }

    fun reset() {
        dragging = false
        moved = false
        scaleXSpring.snapTo(1f)
        scaleYSpring.snapTo(1f)
        translationXSpring.snapTo(0f)
        translationYSpring.snapTo(0f)
    }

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
        response: Float,
    ) {
        // Only scale axes snap home when they are within 0.002 of 1; translations always animate.
        if (target == 1f && abs(spring.value - target) < 0.002f) {
            spring.snapTo(1f)
            return
        }

        // Velocity is scaled by 1/(28·density) and by the remaining distance, so a nearly settled
        // axis receives almost no kick. It is clamped to ±450, which bounds the damping between
        // 0.4 and 0.48.
        val localVelocity =
            ((velocity / max(28f * density, 1f)) * abs(spring.value - target)).coerceIn(-450f, 450f)
        spring.animateTo(
            target = target,
            response = response,
            bounce = 1f - (0.4f + 0.08f * min(abs(localVelocity) / 450f, 1f)),
            velocity = localVelocity,
        )
    }

    // Small or degenerate sizes keep 1.2, and anything larger falls in [1.03, 1.2). For example,
    // 392×392 has four times the base area, so areaScale is 0.35 × ln 4 ≈ 0.485 and the result is
    // about 1.118. Elongated shapes raise areaScale and so lower the limit further.
    private fun maximumScaleFor(size: IntSize): Float {
        val area = size.width.toFloat() * size.height.toFloat()
        val shortSide = min(size.width, size.height)
        if (shortSide == 0 || area <= 196f * 196f) return 1.2f

        val longSide = max(size.width, size.height)
        val shapeScale = (longSide.toFloat() / shortSide - 1f) * 0.015f
        val areaScale = min(0.35f * ln(area / (196f * 196f)) + shapeScale, 1f)
        return max(1.03f, 1.03f + 0.17000008f * (1f - areaScale))
    }

    // Damped displacement that approaches maxDistance asymptotically.
    private fun rubber(distance: Float, ratio: Float, maxDistance: Float): Float {
        if (maxDistance <= 0f) return 0f
        val normalized = abs(distance) * ratio / maxDistance
        return (1f - 1f / (normalized + 1f)) * maxDistance * sign(distance)
    }

    // Exact inverse of rubber for |input| below maxDistance. Inputs at or past the asymptote
    // saturate to ±maxDistance. For example, with maxDistance 32 and ratio 0.05, an input of 16
    // returns 640.
    private fun inverseRubber(input: Float, ratio: Float, maxDistance: Float): Float {
        if (maxDistance <= 0f) return input
        val absoluteInput = abs(input)
        if (absoluteInput >= maxDistance || ratio <= 0f) {
            return maxDistance * sign(input)
        }
        return absoluteInput * maxDistance / (ratio * (maxDistance - absoluteInput)) * sign(input)
    }

    private companion object {
        val HandUpAreaInterpolator = PathInterpolator(0.55026454f, 0.0f, 0.8915344f, 0.18783069f)
    }
}
