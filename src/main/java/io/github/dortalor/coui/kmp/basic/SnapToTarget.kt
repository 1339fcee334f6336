/*
 * Instantly sets the picker position to an arbitrary float target, without animation.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * 立即把 [position] 同步到 [target]，不带动画。
 */
private suspend fun snapToTarget(position: Animatable<Float, AnimationVector1D>, target: Float) {
    position.snapTo(target)
}
