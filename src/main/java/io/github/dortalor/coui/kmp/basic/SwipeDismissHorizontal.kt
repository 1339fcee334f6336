/*
 * Settles a horizontal swipe after release. Past the threshold in either direction, the offset
 * animates off-screen on that side and the dismiss callback runs once that animation finishes.
 * Otherwise the offset springs back to zero.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs

/** 閾値を超えていれば左右に画面外までアニメーションした後に `onDismiss` を呼び、そうでなければ元の位置に戻す。 */
internal suspend fun swipeDismissHorizontal(
    offsetX: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    cardWidth: Float,
    currentWindowSize: State<IntSize>,
    currentOnDismiss: State<() -> Unit>,
) {
    val value = offsetX.value
    if (abs(value) > threshold) {
        val windowWidth = currentWindowSize.value.width.toFloat()
        // 螢幕外距離 = (視窗寬度 - 卡片寬度) / 2 + 卡片寬度（確保卡片完全離開螢幕才消失）
        val exitDist = (windowWidth - cardWidth) / 2f + cardWidth
        // The duration covers only the distance still left, at 1.75 pixels per millisecond, and
        // never goes negative. For example, window 1080, card 1000 and offset 200 give an exit of
        // 1040 and (1040 − 200) / 1.75 = 480 ms.
        val duration = ((exitDist - abs(value)) / 1.75f).toInt().coerceAtLeast(0)
        offsetX.animateTo(
            if (value < 0f) -exitDist else exitDist,
            tween(duration, easing = NotificationMoveEase),
        )
        currentOnDismiss.value()
    } else {
        offsetX.animateTo(0f, NotificationSpringBack)
    }
}
