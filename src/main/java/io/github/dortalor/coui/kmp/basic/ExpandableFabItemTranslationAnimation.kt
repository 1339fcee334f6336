/*
 * Slides an item's translation to its collapsed offset with a 300 ms FabCollapseEasing tween,
 * suspending the caller until it finishes or is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateExpandableFabTranslation(
    translation: Animatable<Float, AnimationVector1D>,
    collapsedOffset: Float
) {
    translation.animateTo(
        collapsedOffset,
        animationSpec = tween(durationMillis = 300, easing = FabCollapseEasing)
    )
}
