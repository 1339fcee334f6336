/*
 * This is a drag-start callback that only tells the strip a drag began, ignoring its scope and
 * offset.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope

private class TabStripDragStart(
    private val strip: TabStripScroller,
) : suspend (CoroutineScope, Offset) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, offset: Offset) {
        strip.dragStarted()
    }
}
