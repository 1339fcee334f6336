/*
 * Rebuilds the swipe anchors from a measured size and passes them to the draggable state, so the
 * dismiss distance follows the current width.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.ui.unit.IntSize

@OptIn(ExperimentalFoundationApi::class)
internal class SwipeAnchorsUpdater(
    private val anchoredDraggableState: AnchoredDraggableState<SnackbarSwipeToDismissValue>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Height is ignored, and width 0 collapses all anchors onto 0.
        val newAnchors = DraggableAnchors(SwipeAnchorsConfigLambda(size.width.toFloat()))
        anchoredDraggableState.updateAnchors(newAnchors)
    }
}
