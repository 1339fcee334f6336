/*
 * Runs three springs, for scale, alpha and blur radius, toward shown or hidden targets, and keeps
 * isPresent true until motion toward hidden has finished. updateTarget retargets scale and alpha
 * when visibility flips, then animates or snaps the blur radius. Each spring's end callback calls
 * finishIfHidden, which clears isPresent only when the target is hidden and no spring is still
 * running.
 */
package com.ralbevio.coui.motion

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.TileMode

/**
 * 管理弹簧弹跳、透明度和高斯模糊，使指定半径在隐藏时退出模糊并在显示时恢复清晰。
 */
class CouiScaleVisibilityState internal constructor(
    initialVisible: Boolean,
    initialBlurEnabled: Boolean
) {
    private val scaleSpring = CouiSpring(
        initial = if (initialVisible) 1f else HiddenScale,
        minimumVisibleChange = MinimumVisibleChange
    )
    private val alphaSpring = CouiSpring(
        initial = if (initialVisible) 1f else 0f,
        minimumVisibleChange = MinimumVisibleChange
    )
    /**
     * Starts at the hidden radius only when it starts hidden with blur enabled; otherwise it
     * starts sharp.
     */
    private val blurSpring = CouiSpring(
        initial = if (initialVisible || !initialBlurEnabled) 0f else HiddenBlurRadiusPx,
        minimumVisibleChange = MinimumVisibleChange
    )
    private var targetVisible = initialVisible
    private var blurEnabled = initialBlurEnabled

    val scale: State<Float>
        get() = scaleSpring.state
    val alpha: State<Float>
        get() = alphaSpring.state

    /**
     * Recomputed only when the blur spring value changes; a radius of 0 gives null, so no render
     * effect applies once fully sharp.
     */
    val foregroundBlurEffect: RenderEffect? by
        derivedStateOf {
            val radiusPx = blurSpring.value
            if (radiusPx > 0f) {
                BlurEffect(
                    renderEffect = null,
                    radiusX = radiusPx,
                    radiusY = radiusPx,
                    edgeTreatment = TileMode.Clamp
                )
            } else {
                null
            }
        }

    /**
     * Stays true while a hide animates and turns false only in finishIfHidden.
     */
    var isPresent: Boolean by mutableStateOf(initialVisible)
        private set

    internal fun updateTarget(visible: Boolean, systemBlurEnabled: Boolean) {
        // Early return keeps repeated calls with the same values from restarting the springs.
        if (visible == targetVisible && systemBlurEnabled == blurEnabled) return

        if (visible != targetVisible) {
            targetVisible = visible
            // Set for both directions, so a hide keeps presence until the springs end.
            isPresent = true

            alphaSpring.animateTo(
                target = if (visible) 1f else 0f,
                response = AlphaResponse,
                onEnd = ::finishIfHidden
            )
            scaleSpring.animateTo(
                target = if (visible) 1f else HiddenScale,
                response = ScaleResponse,
                bounce = ScaleBounce,
                onEnd = ::finishIfHidden
            )
        }

        blurEnabled = systemBlurEnabled
        // Blur enabled while hiding gives 30; showing or blur disabled gives 0.
        val targetRadiusPx =
            if (systemBlurEnabled && !visible) HiddenBlurRadiusPx else 0f
        // Animates only while blur is enabled, the content is present, and the spring is either
        // moving or away from its target; e.g. turning blur off during a hide snaps to 0.
        if (systemBlurEnabled && isPresent && (blurSpring.isRunning || blurSpring.value != targetRadiusPx)) {
            // 模糊开启且仍在显示时以动画过渡半径，否则直接跳到目标值。
            blurSpring.animateTo(
                target = targetRadiusPx,
                response = BlurResponse,
                onEnd = ::finishIfHidden
            )
        } else {
            blurSpring.snapTo(targetRadiusPx)
            // Checked here because no blur animation will call it, so a hide can end presence at
            // once if the other springs are idle.
            finishIfHidden()
        }
    }

    internal fun dispose() {
        scaleSpring.cancel()
        alphaSpring.cancel()
        blurSpring.cancel()
    }

    /**
     * E.g. when hiding, alpha may end first while scale still runs, so nothing changes until the
     * last spring's end call.
     */
    private fun finishIfHidden() {
        if (
            !targetVisible
            && !alphaSpring.isRunning
            && !scaleSpring.isRunning
            && !blurSpring.isRunning
        ) {
            isPresent = false
        }
    }

    private companion object {
        const val HiddenScale = 0.80f
        const val HiddenBlurRadiusPx = 30f
        const val ScaleResponse = 0.35f
        const val ScaleBounce = 0.35f
        const val AlphaResponse = 0.20f
        const val BlurResponse = 0.30f
        /**
         * One threshold for all three springs, so the blur radius in pixels also stops within
         * 0.0001.
         */
        const val MinimumVisibleChange = 1f / 10_000f
    }
}
