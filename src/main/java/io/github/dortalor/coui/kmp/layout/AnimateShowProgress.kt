/*
 * Springs both progresses toward 1 with the same CenterShowResponse spring. Fade runs in a
 * coroutine launched on the receiver scope, so this returns once animationProgress finishes,
 * possibly before the fade does.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 展开动画：animationProgress 推到终值，fade 与之同步。 */
internal suspend fun CoroutineScope.animateShowProgress(
    animationProgress: Animatable<Float, AnimationVector1D>,
    fadeProgress: Animatable<Float, AnimationVector1D>,
) {
    launch {
        fadeProgress.animateTo(1f, panelSpring(CenterShowResponse))
    }
    animationProgress.animateTo(1f, panelSpring(CenterShowResponse))
}
