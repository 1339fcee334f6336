/*
 * Fades an item's button alpha to 0 with the same 300 ms FabCollapseEasing tween as the
 * translation, suspending until done.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateExpandableFabButtonAlpha(
    buttonAlpha: Animatable<Float, AnimationVector1D>
) {
    buttonAlpha.animateTo(
        0f,
        animationSpec = tween(durationMillis = 300, easing = FabCollapseEasing)
    )
}
