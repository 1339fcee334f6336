/*
 * Drives a press-down shrink for a touched component through one CouiSpring, whose state is
 * exposed as scale. press works out a target scale from the component's pixel area and aspect
 * ratio and springs toward it, and release springs back to 1. A coroutine launched in the given
 * scope waits until that scope is cancelled, then marks the motion disposed and stops the spring,
 * so later press and release calls do nothing. dispose does the same directly and also cancels
 * that waiting job.
 */
package com.ralbevio.coui.motion

import android.view.animation.PathInterpolator
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

// 按压缩放动效
class CouiPressMotion(
    scope: CoroutineScope,
    private val density: Float
) {
    /**
     * Set by each press when the long side is more than twice the short side; release also reads
     * it to choose its third argument.
     */
    private var candy = false
    private var disposed = false

    val scale: State<Float>
    private val spring = CouiSpring(1f, 0.001f)
    private val lifetime: Job

    init {
        scale = spring.state
        // 作用域结束时标记为已释放并停止弹簧。
        lifetime = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                disposed = true
                spring.cancel()
            }
        }
    }

    // 按压时根据组件尺寸计算目标缩放。
    fun press(size: IntSize) {
        if (disposed) return
        val w = size.width
        val h = size.height
        if (w <= 0 || h <= 0) return

        val area = w.toFloat() * h.toFloat()
        val densityArea = 150f * density * 150f * density
        // Maps pixel area linearly from 20x20 to 150x150 density-scaled units onto 0 to 1; e.g.
        // density 2 gives 1600 to 90000 px², so an area of 45800 gives 0.5.
        val areaProgress = ((area - density * 20f * 20f * density) / (densityArea - density * 20f * 20f * density))
            .coerceIn(0f, 1f)
        // 面积越大，缩放幅度越小。
        val areaSpring = Interpolator.getInterpolation(areaProgress) * 0.12f + 0.85f

        // Always at least 1, whichever side is longer.
        val ratio = if (w > h) w.toFloat() / h.toFloat() else h.toFloat() / w.toFloat()
        candy = ratio > 2f

        val thinSpring = if (candy) {
            // 0 at ratio 2 and 1 at ratio 15, so ratio 8.5 gives 0.5.
            val thinProgress = ((ratio - 2f) / 13f).coerceIn(0f, 1f)
            Interpolator.getInterpolation(thinProgress) * 0.15f + 0.85f
        } else {
            1f
        }

        // Elongated shapes average the area and thinness scales; others use the area scale alone.
        val scaleSpring = if (candy) (areaSpring + thinSpring) * 0.5f else areaSpring
        val destination = scaleSpring.coerceIn(0.4f, 1f)

        spring.animateTo(
            target = destination,
            response = if (candy) 0.3f else 0.25f,
            velocity = 0f,
            minimumChange = 0.001f
        )
    }

    // 松手后弹回原始大小。
    fun release() {
        if (disposed) return
        spring.animateTo(1f, 0.5f, if (candy) 0.5f else 0.6f, 0.0001f)
    }

    internal fun dispose() {
        disposed = true
        spring.cancel()
        lifetime.cancel()
    }

    private companion object {
        /**
         * The control points (0,0) and (0,1) give a curve that rises steeply at first and then
         * flattens.
         */
        val Interpolator = PathInterpolator(0f, 0f, 0f, 1f)
    }
}
