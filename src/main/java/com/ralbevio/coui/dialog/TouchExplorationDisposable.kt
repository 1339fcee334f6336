/*
 * Disposal result that detaches a touch-exploration listener when its effect leaves composition.
 */
package com.ralbevio.coui.dialog

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

class TouchExplorationDisposable(
    private val manager: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    /**
     * 移除无障碍监听并清理资源。
     */
    override fun dispose() {
        // With no accessibility manager there is nothing registered, so nothing is removed.
        manager?.removeTouchExplorationStateChangeListener(listener)
    }
}
