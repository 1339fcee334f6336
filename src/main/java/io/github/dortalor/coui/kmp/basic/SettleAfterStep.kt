package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** 交给 [settle] 收敛到最近行。 */
private suspend fun settleAfterStep(
    position: Animatable<Float, AnimationVector1D>,
    tracker: NumberPickerTracker,
    latestCanWrap: androidx.compose.runtime.State<Boolean>,
    latestItemCount: androidx.compose.runtime.State<Int>,
) = settle(position, tracker, latestCanWrap, latestItemCount)
