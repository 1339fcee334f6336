/*
 * Turns the draggable state's offset into a horizontal layout offset, and density is unused.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

@OptIn(ExperimentalFoundationApi::class)
internal class SwipeOffsetLambda(
    private val anchoredDraggableState: AnchoredDraggableState<SnackbarSwipeToDismissValue>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // requireOffset throws while no offset is available yet
        val rawOffset = try {
            anchoredDraggableState.requireOffset()
        } catch (_: IllegalStateException) {
            // Before the anchors are set, the content stays unshifted.
            0f
        }
        // The offset is rounded to whole pixels, e.g. 12.6f becomes 13, and the vertical offset is
        // always 0.
        return IntOffset(rawOffset.roundToInt(), 0)
    }
}
