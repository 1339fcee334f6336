/*
 * Turns in-progress back gestures into drag targets for the sheet. Each event's progress is scaled
 * to a pixel offset, added to the resting offset and sent through a channel, and the dim level
 * follows the same progress.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.navigationevent.NavigationEventTransitionState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class BottomSheetGestureCollector(
    private val sheetHeightPx: MutableIntState,
    private val allowDismiss: Boolean,
    private val dragSnapChannel: Channel<Float>,
    private val restOffset: () -> Float,
    private val dimAlpha: MutableFloatState,
    private val currentGeometry: State<SheetGeometry>
) : FlowCollector<NavigationEventTransitionState> {
    override suspend fun emit(value: NavigationEventTransitionState) {
        if (value is NavigationEventTransitionState.InProgress) {
            val event = value.latestEvent
            if (value.direction == -1) {
                // An unmeasured height of zero falls back to 500 px, so a progress of 0.4 gives a
                // 200 px offset.
                val h = if (sheetHeightPx.intValue > 0) sheetHeightPx.intValue.toFloat() else 500f
                val edgeOffset = event.progress * h
                // A sheet that can't be dismissed only follows a tenth of the gesture
                val finalPx = if (!allowDismiss) edgeOffset * 0.1f else edgeOffset
                // trySend never suspends, so a value the channel cannot accept is dropped instead
                // of stalling collection.
                dragSnapChannel.trySend(restOffset() + finalPx)
                if (allowDismiss && !currentGeometry.value.handlePanel) dimAlpha.floatValue = 1f - event.progress
            }
        }
    }
}
