/*
 * Watches the navigation event state's transition state and passes each new value to a
 * BottomSheetGestureCollector built from the given sheet state.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationEventState
import kotlinx.coroutines.channels.Channel

private suspend fun collectNavigationEvents(
    navigationEventState: NavigationEventState<NavigationEventInfo.None>,
    sheetHeightPx: MutableIntState,
    allowDismiss: Boolean,
    dragSnapChannel: Channel<Float>,
    restOffset: () -> Float,
    dimAlpha: MutableFloatState,
    currentGeometry: State<SheetGeometry>,
) {
    // snapshotFlow reads transitionState again whenever a snapshot value it read changes, and
    // emits only distinct values. collect suspends for as long as the calling coroutine runs, so
    // this call never returns on its own.
    snapshotFlow { navigationEventState.transitionState }.collect(
        BottomSheetGestureCollector(
            sheetHeightPx = sheetHeightPx,
            allowDismiss = allowDismiss,
            dragSnapChannel = dragSnapChannel,
            restOffset = restOffset,
            dimAlpha = dimAlpha,
            currentGeometry = currentGeometry
        )
    )
}
