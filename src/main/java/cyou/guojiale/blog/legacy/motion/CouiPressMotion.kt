/*
 * Computes a press-down scale for a pressed element from its pixel size and aspect ratio, then
 * drives it through a CouiSpring, springing back to 1 with some bounce on release. The spring's
 * Compose state is exposed as scale, and onUpdate is forwarded to every frame. A coroutine in the
 * given scope disables the motion and stops the spring once that scope is cancelled, after which
 * press and release do nothing.
 */
package cyou.guojiale.blog.legacy.motion

import android.view.animation.PathInterpolator
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

class CouiPressMotion(
    scope: CoroutineScope,
    private val density: Float,
    onUpdate: () -> Unit = {}
) {
    private val spring = CouiSpring(initial = 1f, minimumChange = 0.001f, onUpdate = onUpdate)
    val scale: State<Float> = spring.state
    private var candy = false
    private var disposed = false
    // Started undispatched so the try block is entered before the constructor returns; cancelling
    // the scope throws into the catch, which disables the motion.
    private val lifetime: Job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } catch (error: Throwable) {
            disposed = true
            spring.cancel()
            throw error
        }
    }

    fun press(size: IntSize) {
        if (disposed || size.width <= 0 || size.height <= 0) return
        // Target scale depends on the pressed area (between 20dp and 150dp squares) and its aspect ratio
        val area = size.width.toFloat() * size.height
        val minArea = density * 20f * 20f * density
        var ps = ((area - minArea) / (density * 150f * 150f * density - minArea)).coerceIn(0f, 1f)
        // The eased area fraction maps onto 0.85..0.97; e.g. at density 1 a 20x20 press gives
        // 0.85, and 150x150 or larger gives 0.97.
        ps = interpolator.getInterpolation(ps) * 0.12f + 0.85f
        val stretch = max(size.width, size.height).toFloat() / min(size.width, size.height)
        candy = stretch > 2f
        // Aspect ratios 2 to 15 map onto 0..1 and are eased into 0.85..1.0; only elongated shapes
        // average this with the area scale.
        var ss = ((stretch - 2f) / 13f).coerceIn(0f, 1f)
        ss = interpolator.getInterpolation(ss) * 0.15f + 0.85f
        if (candy) ps = (ps + ss) * 0.5f
        val target = ps.coerceIn(0.4f, 1f)

        spring.animateTo(
            target = target,
            response = if (candy) 0.3f else 0.25f,
            bounce = 0f,
            minimumChange = 0.001f,
            velocity = 0f
        )
    }

    fun release() {
        if (disposed) return
        spring.animateTo(
            target = 1f,
            response = 0.3f,
            bounce = 0.36f,
            minimumChange = 0.0005f
        )
    }

    fun reset() {
        spring.snapTo(1f)
    }

    internal fun dispose() {
        disposed = true
        spring.cancel()
        lifetime.cancel()
    }

    private companion object {
        val interpolator = PathInterpolator(0f, 0f, 0f, 1f)
    }
}
