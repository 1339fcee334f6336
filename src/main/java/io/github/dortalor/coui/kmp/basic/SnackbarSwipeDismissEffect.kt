/*
 * Dismisses the entry as soon as the swipe state's current anchor is anything other than Settled,
 * and otherwise does nothing.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.AnchoredDraggableState

// 被滑离原位后关闭
internal suspend fun SnackbarSwipeDismissEffect(
    entry: SnackbarHostState.SnackbarEntry,
    anchoredDraggableState: AnchoredDraggableState<SnackbarSwipeToDismissValue>,
) {
    if (anchoredDraggableState.currentValue != SnackbarSwipeToDismissValue.Settled) {
        entry.data.dismiss()
    }
}
