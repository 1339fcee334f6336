/*
 * Gives a menu's visible bounds only to views in the same window hierarchy as the menu's own view.
 */
package com.ralbevio.coui.menu

import android.view.View
import androidx.compose.ui.unit.IntRect

/**
 * The bounds lambda runs on every call, so each result reflects the current layout.
 */
class CouiMenuVisibleBounds(
    private val view: View,
    private val bounds: () -> IntRect
) {
    // Bounds are only meaningful for views attached to the same window
    fun boundsInWindow(view: View): IntRect? {
        return if (this.view.rootView == view.rootView) bounds() else null
    }
}
