/*
 * Settles a vertical swipe after release. Only a downward offset beyond the threshold dismisses:
 * the card animates below the window bottom, then the dismiss callback runs. Anything else,
 * including an upward offset, springs back to zero.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

/** 閾値を超えて下方向にずれていれば消失アニメーションを行い、その後 `onDismiss` を呼ぶ。そうでなければ元の位置に戻す。 */
internal suspend fun swipeDismissVertical(
    offsetY: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    cardTopInWindow: FloatArray,
    cardHeight: Float,
    currentWindowSize: State<IntSize>,
    currentOnDismiss: State<() -> Unit>,
) {
    if (offsetY.value > threshold) {
        val windowHeight = currentWindowSize.value.height
        // 到視窗底部距離 + 卡片高度（至少卡片高度，確保完全滑出）
        val targetY = max(windowHeight - cardTopInWindow[0], cardHeight) + cardHeight
        // The whole target distance is timed here. For example, window height 2000, card top 1500
        // and height 300 give max(500, 300) + 300 = 800, and 800 / 1.75 ≈ 457 ms.
        val duration = (targetY / 1.75f).toInt()
        offsetY.animateTo(targetY, tween(duration, easing = NotificationMoveEase))
        currentOnDismiss.value()
    } else {
        offsetY.animateTo(0f, NotificationSpringBack)
    }
}
