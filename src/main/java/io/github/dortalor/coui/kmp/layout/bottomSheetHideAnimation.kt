/*
 * Slides the sheet's progress down to zero on a spring while fading it out in parallel, and
 * returns the slide's result once the spring finishes.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun bottomSheetHideAnimation(
    scope: CoroutineScope,
    animationProgress: Animatable<Float, AnimationVector1D>,
    fadeProgress: Animatable<Float, AnimationVector1D>
): AnimationResult<Float, AnimationVector1D> {
    // The fade is launched, not awaited, so it runs alongside the slide instead of before it.
    scope.launch {
        animateFadeOut(fadeProgress)
    }
    return animationProgress.animateTo(
        targetValue = 0f,
        animationSpec = panelSpring(CenterShowResponse)
    )
}
