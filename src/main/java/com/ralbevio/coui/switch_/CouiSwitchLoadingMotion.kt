/*
 * Runs a switch's loading transition as Compose float state. update(true) shrinks the thumb while
 * the glyph grows, fades in and spins forever. update(false) cancels that and fades the glyph out.
 * Callers read the four fields while drawing, and dispose stops both animator sets.
 */
package com.ralbevio.coui.switch_

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** 开关加载状态的转场与无限旋转。 */
internal class CouiSwitchLoadingMotion {
    /**
     * These are snapshot state, so reads during composition or drawing follow every animator
     * update.
     */
    var thumbScale by mutableFloatStateOf(1f)
    var scale by mutableFloatStateOf(0.5f)
    var alpha by mutableFloatStateOf(0f)
    var rotation by mutableFloatStateOf(0f)

    private var loading = false
    private val easing = PathInterpolator(0.3f, 0f, 0.1f, 1f)
    private val startAnimation = AnimatorSet().apply {
        playTogether(
            animate(1f, 0f, 433L) { thumbScale = it },
            animate(0.5f, 1f, 550L) { scale = it },
            animate(0f, 1f, 550L) { alpha = it },
            ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 800
                // The infinite spin keeps startAnimation running until update(false) or dispose
                // cancels it.
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { rotation = it.animatedValue as Float }
            },
        )
    }
    private val stopAnimation = AnimatorSet().apply {
        play(
            ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 100
                interpolator = easing
                addUpdateListener { alpha = it.animatedValue as Float }
            },
        )
    }

    private fun animate(
        from: Float,
        to: Float,
        durationMillis: Long,
        update: (Float) -> Unit,
    ) = ValueAnimator.ofFloat(from, to).apply {
        duration = durationMillis
        interpolator = easing
        addUpdateListener { update(it.animatedValue as Float) }
    }

    fun update(value: Boolean) {
        if (loading == value) return
        loading = value
        // Cancelling leaves scale and rotation where they stopped. Only thumbScale is reset, at
        // once, while alpha fades from 1 over 100 ms.
        if (value) startAnimation.start() else {
            startAnimation.cancel()
            stopAnimation.start()
            thumbScale = 1f
        }
    }

    fun dispose() {
        startAnimation.cancel()
        stopAnimation.cancel()
    }
}
