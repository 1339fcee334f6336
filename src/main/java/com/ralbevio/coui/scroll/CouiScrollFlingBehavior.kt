/*
 * Builds a Compose fling behavior that runs CouiScrollPhysics one display frame at a time and
 * passes each frame's change in rounded offset to scrollBy. Each fling gets a fresh physics
 * object, which is stepped with frame nanos and always stopped in the finally block, even if the
 * coroutine is cancelled. When the content stops taking the full delta, the leftover velocity goes
 * to the overscroll effect. If the effect does not absorb it, the velocity is returned to the
 * caller.
 */
package com.ralbevio.coui.scroll

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalView
import kotlin.math.abs

/** COUI 风格的惯性滑动：按屏幕刷新率逐帧推进 [CouiScrollPhysics]；内容无法继续消费时，剩余速度交给 overscrollEffect 吸收。 */
@Composable
fun rememberCouiScrollFlingBehavior(overscrollEffect: CouiOverscrollEffect?): FlingBehavior {
    val view = LocalView.current
    // The refresh rate sets the fling's integration step, so 60 Hz gives 1/60 s; a null display
    // fails here.
    val refreshRate = checkNotNull(view.display).refreshRate
    require(abs(refreshRate) <= Float.MAX_VALUE && refreshRate > 0f)

    // The behavior is rebuilt only when the refresh rate or the overscroll effect changes.
    return remember(refreshRate, overscrollEffect
    ) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float = CouiScrollPhysics(
                animationLevel = 1,
                springBackTensionMultiple = 2.15f,
                scrollView = false
            ).apply { fling(0, initialVelocity.toInt(), 1f / refreshRate) }.let { physics ->
                val startNanos = System.nanoTime()
                var lastNanos = startNanos
                var lastScroll = 0

                try {
                    // A fling the physics rejects (20 px/s or less, or zero duration) scrolls
                    // nothing and reports no leftover velocity.
                    if (!physics.running)
                        return@let 0f
                    var nanos = withFrameNanos { it }
                    while (true) {
                        // Passes the frame delta in seconds and the time since start in
                        // milliseconds; the elapsed value drives the interpolator directly.
                        physics.update((nanos - lastNanos) / 1_000_000_000f, (nanos - startNanos) / 1_000_000f)

                        val scroll = physics.current
                        val consumed = scroll - lastScroll
                        val actual = scrollBy(consumed.toFloat())
                        // A gap of more than half a pixel between the requested and consumed
                        // scroll means an edge was reached.
                        if (abs(consumed - actual) > 0.5f)
                            break
                        lastNanos = nanos

                        if (!physics.running)
                            return@let 0f
                        nanos = withFrameNanos { it }
                        lastScroll = scroll
                    }

                    // The velocity is passed negated; if the effect absorbs it, zero is returned
                    // instead.
                    if (overscrollEffect?.absorbFling(-physics.currentVelocity) == true)
                        0f
                    else
                        physics.currentVelocity
                } finally {
                    physics.stop()
                }
            }
        }
    }
}
