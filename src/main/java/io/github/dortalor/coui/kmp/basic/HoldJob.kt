/*
 * Repeats steps while held: waits once, then steps in the given direction each interval until this
 * coroutine is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * 长按：先等待 [longPressTimeout] 毫秒，随后每隔 [latestStepInterval] 毫秒沿 [holdDirection] 走一步，
 * 直到协程被取消。
 */
internal suspend fun holdJob(
    longPressTimeout: Long,
    holdDirection: Int,
    position: Animatable<Float, AnimationVector1D>,
    animationJob: MutableState<Job?>,
    latestCanWrap: androidx.compose.runtime.State<Boolean>,
    latestItemCount: androidx.compose.runtime.State<Int>,
    tracker: NumberPickerTracker,
    scope: CoroutineScope,
    latestStepInterval: androidx.compose.runtime.State<Long>,
) {
    delay(longPressTimeout)
    // Only cancellation ends this loop; delay is where it is observed.
    while (true) {
        step(position, animationJob, latestCanWrap, latestItemCount, tracker, scope, holdDirection)
        // The interval is reread each pass, so changes apply from the next step.
        delay(latestStepInterval.value)
    }
}
