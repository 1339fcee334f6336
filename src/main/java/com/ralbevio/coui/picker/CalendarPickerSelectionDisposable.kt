/*
 * Disposes the captured selection motion when its DisposableEffect leaves composition or restarts.
 */
package com.ralbevio.coui.picker

import androidx.compose.runtime.DisposableEffectResult

internal class CalendarPickerSelectionDisposable(
    private val selection: CouiCalendarSelectionMotion,
) : DisposableEffectResult {
    override fun dispose() {
        selection.dispose()
    }
}
