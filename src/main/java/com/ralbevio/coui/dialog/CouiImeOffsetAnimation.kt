/*
 * Animates an offset toward a target when the keyboard changes, using the given duration and
 * easing.
 */
package com.ralbevio.coui.dialog

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween

class CouiImeOffsetAnimation(
    private val visible: Boolean?,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val target: Float,
    private val duration: Int,
    private val easing: Easing,
) {
    /**
     * 执行键盘偏移动画。
     */
    suspend fun run() {
        // A null visibility counts as visible. Only an explicit false skips the animation and
        // leaves the offset unchanged.
        if (visible != false) {
            offset.animateTo(target, tween(duration, easing = easing))
        }
    }
}
