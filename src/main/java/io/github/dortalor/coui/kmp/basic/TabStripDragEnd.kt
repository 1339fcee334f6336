/*
 * This drag-end callback passes the fling velocity to the strip's release. Three things happen on
 * the way: the velocity is negated in right-to-left layouts, MinimumFlingVelocity is converted to
 * pixels with the stored density, and the work runs in the stored scope.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.CoroutineScope

private class TabStripDragEnd(
    private val strip: TabStripScroller,
    private val scope: CoroutineScope,
    private val layoutDirection: LayoutDirection,
    private val density: Density,
) : suspend (CoroutineScope, Float) -> Unit {
    override suspend fun invoke(dragScope: CoroutineScope, velocityPx: Float) {
        strip.release(
            scope,
            if (layoutDirection == LayoutDirection.Rtl) -velocityPx else velocityPx,
            with(density) { MinimumFlingVelocity.toPx() },
        )
    }
}
