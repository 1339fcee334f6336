/*
 * Animates a dialog in or out according to its placement. Bottom placement slides `translation`
 * between zero and the screen height. Other placements fade `opacity` and, on entry only, grow
 * `scale` in a separate coroutine of the given scope, so both run together. The returned result
 * comes from the translation or opacity animation.
 */
package com.ralbevio.coui.dialog

import android.graphics.Point
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CouiDialogEnterExitAnimation(
    private val placement: CouiDialogPlacement,
    private val visible: Boolean,
    private val hostView: View,
    private val translation: Animatable<Float, AnimationVector1D>,
    private val opacity: Animatable<Float, AnimationVector1D>,
    private val scale: Animatable<Float, AnimationVector1D>,
) {
    /**
     * 执行底部抽屉或中心弹窗的显隐动画。
     */
    suspend fun run(scope: CoroutineScope): AnimationResult<Float, AnimationVector1D> {
        if (placement == CouiDialogPlacement.Bottom) {
            // 隐藏时移出屏幕底部，显示时回到原位
            val targetY = if (!visible) {
                // The target is the full display height in pixels, so a 2400 px tall display gives
                // 2400f. `checkNotNull` throws if the view has no display.
                val screenHeight = Point().also { point ->
                    @Suppress("DEPRECATION")
                    checkNotNull(hostView.display).getSize(point)
                }.y.toFloat()
                screenHeight
            } else {
                0f
            }
            // The slide always lasts 250 ms in either direction. Only the easing changes between
            // entry and exit.
            return translation.animateTo(
                targetY,
                tween(
                    250,
                    easing = if (visible) CouiDialogDefaults.enterEasing else CouiDialogDefaults.exitEasing,
                ),
            )
        }

        // Scale is launched rather than awaited so it runs alongside the fade. Hiding leaves scale
        // where it is.
        if (visible) {
            scope.launch {
                scale.animateTo(
                    1f,
                    tween(
                        CouiDialogDefaults.enterDuration,
                        easing = CouiDialogDefaults.enterEasing,
                    ),
                )
            }
        }

        // Fades in over 250 ms or out over 150 ms. The caller's result reflects only this fade.
        return opacity.animateTo(
            if (visible) 1f else 0f,
            tween(
                if (visible) CouiDialogDefaults.enterDuration
                else CouiDialogDefaults.centerExitDuration,
                easing = if (visible) CouiDialogDefaults.enterEasing else CouiDialogDefaults.exitEasing,
            ),
        )
    }
}
