/*
 * Disposal result that clears a shared window size when its effect ends.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

class WindowSizeResetDisposable(
    private val windowSizeState: MutableState<IntSize>,
) : DisposableEffectResult {
    /**
     * 重置窗口尺寸。
     */
    override fun dispose() {
        // Resets the size to 0×0, so readers no longer see the last measured size.
        windowSizeState.value = IntSize.Zero
    }
}
