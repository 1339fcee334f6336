/*
 * Declares three swipe anchors for a snackbar: resting at 0, and dismissed one full width to
 * either side.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.DraggableAnchorsConfig

@OptIn(ExperimentalFoundationApi::class)
internal class SwipeAnchorsConfigLambda(
    private val width: Float,
) : (DraggableAnchorsConfig<SnackbarSwipeToDismissValue>) -> Unit {
    override fun invoke(config: DraggableAnchorsConfig<SnackbarSwipeToDismissValue>) {
        with(config) { SnackbarSwipeToDismissValue.Settled at 0f }
        with(config) { SnackbarSwipeToDismissValue.StartToEnd at width }
        // With width 300f, the anchors are -300f, 0f and 300f.
        with(config) { SnackbarSwipeToDismissValue.EndToStart at -width }
    }
}
