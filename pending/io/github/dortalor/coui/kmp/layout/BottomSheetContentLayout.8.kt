/*
 * Slides a bottom sheet off the bottom of the window and calls the dismiss callback once its drag
 * offset reaches the travel distance. The spring depends on whether the user dragged the sheet
 * out, and an optional dim alpha fades as the offset grows.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.animateDismissOffScreen(
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    travelPx: Float,
    windowHeightPx: Float,
    peekPx: Float,
    dimAlpha: MutableFloatState?,
    velocity: Float = 0f,
    draggedOut: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Distance still left to cover, for example travel 800 with offset 200 gives 600; an overshoot
    // clamps to 0.
    val currentTravel = (travelPx - dragOffsetY.value).coerceAtLeast(0f)
    val spec = if (draggedOut) {
        val progress = if (windowHeightPx > 0f) {
            (currentTravel / windowHeightPx).coerceIn(0f, 1f)
        } else 0f
        // Response grows with the remaining distance, for example 500 of a 1000 window gives
        // progress 0.5 and response 0.275.
        panelSpring<Float>(response = 0.18f + 0.19f * progress)
    } else {
        couiPanelSlideSpring<Float>(
            entering = false,
            travelPx = currentTravel,
            containerPx = windowHeightPx,
            peekPx = peekPx,
        )
    }
    val animateJob = launch {
        dragOffsetY.animateTo(
            targetValue = maxOf(windowHeightPx, travelPx),
            animationSpec = spec,
            initialVelocity = velocity,
        ) {
            if (dimAlpha != null && windowHeightPx > 0f) {
                // Dim tracks the offset, for example 250 of 1000 gives alpha 0.75.
                dimAlpha.floatValue = 1f - (value / windowHeightPx).coerceIn(0f, 1f)
            }
        }
    }
    // Dismiss as soon as the sheet has fully left its travel range, without waiting for the spring to settle.
    snapshotFlow { dragOffsetY.value }.first { it >= travelPx && travelPx > 0f }
    // The spring is stopped before the callback, so the offset and dim are no longer updated once
    // the sheet is dismissed.
    animateJob.cancel()
    onDismiss()
}
