/*
 * Waits out the entry's display time and then dismisses it, unless it is being touched when the
 * effect starts or has left its settled anchor by the time the wait ends.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.AccessibilityManager
import kotlinx.coroutines.delay

internal suspend fun SnackbarAutoDismissEffect(
    entry: SnackbarHostState.SnackbarEntry,
    accessibilityManager: AccessibilityManager,
    anchoredDraggableState: AnchoredDraggableState<SnackbarSwipeToDismissValue>,
    isTouched: MutableState<Boolean>,
) {
    // 正在被触摸时不自动消失
    if (isTouched.value) {
        return
    }

    // 显示时长取决于 duration、是否有 action 以及无障碍设置
    val timeout = entry.data.visuals.duration.toMillis(
        entry.data.visuals.actionLabel != null,
        accessibilityManager,
    )
    // If the calling coroutine is cancelled during this delay, the effect ends without dismissing.
    delay(timeout)

    // 只有停在原位时才自动关闭
    if (anchoredDraggableState.currentValue != SnackbarSwipeToDismissValue.Settled) {
        return
    }

    entry.data.dismiss()
}
