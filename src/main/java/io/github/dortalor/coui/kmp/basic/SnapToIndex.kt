/*
 * Moves the picker position instantly onto a whole row, without animation.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * 立即把 [position] 同步到 [currentIndex]，不带动画。
 */
private suspend fun snapToIndex(position: Animatable<Float, AnimationVector1D>, currentIndex: Int) {
    // Index 3 becomes position 3.0.
    position.snapTo(currentIndex.toFloat())
}
