/*
 * Springs fadeProgress to 0 with CenterHideAlphaResponse, suspending until it arrives or is
 * cancelled.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** 关闭淡出：fadeProgress 弹簧减到 0。 */
internal suspend fun animateFadeOut(fadeProgress: Animatable<Float, AnimationVector1D>) {
    fadeProgress.animateTo(0f, panelSpring(CenterHideAlphaResponse))
}
