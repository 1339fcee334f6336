/*
 * Applies queued drag deltas to a panel's scroll state, then flings with the recorded velocity.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlin.jvm.internal.Ref

private suspend fun <T> CoroutineScope.scrollWithFling(
    target: CouiMenuPanel<T>,
    deltas: Channel<Float>,
    currentFlingBehavior: State<FlingBehavior>,
    flingVelocity: Ref.FloatRef
) {
    target.scroll.scroll(MutatePriority.UserInput) {
        // Runs until the channel is closed, applying each delta in arrival order.
        for (delta in deltas) {
            scrollBy(delta)
        }

        with(currentFlingBehavior.value) {
            // The velocity is read only after the drag loop ends, so it must be set before the
            // channel closes.
            performFling(initialVelocity = flingVelocity.element)
        }
    }
}
