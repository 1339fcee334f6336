/*
 * Switches the host Activity window to resize for the soft keyboard while any composable needs IME
 * insets, and supplies those insets. ConfigureCouiImeWindow finds the window and counts its users
 * in the shared map. The first user saves the original adjust mode and scroll-container flag, and
 * the last one to leave restores them.
 */
package com.ralbevio.coui.layout

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.window.DialogWindowProvider
import java.util.WeakHashMap

/**
 * Keyed weakly by window, so an entry does not keep a discarded window alive.
 */
internal val imeWindowAdjustments = WeakHashMap<Window, ImeWindowAdjustment>()

@Composable
fun rememberCouiImeInsets(): WindowInsets {
    ConfigureCouiImeWindow()
    val ime = WindowInsets.ime
    val windowInfo = LocalWindowInfo.current

    // A new wrapper, with its kept bottom back at zero, is made only when the IME insets or the
    // window info change.
    return remember(ime, windowInfo) {
        FocusRetainedImeInsets(ime = ime, windowInfo = windowInfo)
    }
}

@Composable
internal fun ConfigureCouiImeWindow() {
    val view = LocalView.current
    val window = remember(view) {
        // Views hosted inside a Compose dialog are left untouched.
        val dialogParent = generateSequence(view) { it.parent as? View }
            .any { it is DialogWindowProvider }
        if (dialogParent) return@remember null

        var context = view.context
        while (context is ContextWrapper && context !is Activity) {
            context = context.baseContext
        }
        val window = (context as? Activity)?.window
        // Throws IllegalStateException when no Activity is reached, since there is then no window
        // to adjust.
        window ?: error("IME 避让需要 Activity 或 Compose Dialog 窗口")
    }

    if (window == null) return

    DisposableEffect(window) {
        val decorView = window.decorView
        val state =
            imeWindowAdjustments.getOrPut(window) {
                val original = window.attributes.softInputMode and
                    WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
                ImeWindowAdjustment(
                    originalAdjustment = original,
                    originalScrollContainer = decorView.isScrollContainer,
                ).also {
                    decorView.isScrollContainer = true
                    window.setImeAdjustment(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                    )
                }
            }
        // With two composables on one window, users becomes 2, and the settings are restored only
        // after both are disposed.
        state.users++

        onDispose {
            state.users--
            if (state.users == 0) {
                decorView.isScrollContainer = state.originalScrollContainer
                window.setImeAdjustment(state.originalAdjustment)
                imeWindowAdjustments.remove(window)
            }
        }
    }
}

internal fun Window.setImeAdjustment(adjustment: Int) {
    val softInputMode =
        attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()
    // The attributes are assigned back, not just changed in place, so the window applies the new
    // mode.
    attributes =
        attributes.apply {
            // Only the adjust bits are replaced; the state bits of the old mode are kept.
            this.softInputMode = softInputMode or adjustment
        }
}
