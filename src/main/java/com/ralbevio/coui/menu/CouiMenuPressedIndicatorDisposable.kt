/*
 * Releases the pressed-indicator progress when the owning effect leaves composition or restarts.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.DisposableEffectResult
import com.ralbevio.coui.effect.CouiStateProgress

class CouiMenuPressedIndicatorDisposable(
    private val progress: CouiStateProgress
) : DisposableEffectResult {
    override fun dispose() {
        progress.dispose()
    }
}
