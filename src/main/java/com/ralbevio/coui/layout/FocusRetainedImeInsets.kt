/*
 * Wraps the IME insets and reports only the bottom edge, with left, top and right always zero.
 * Each read measures the IME and updates the kept value.
 */
package com.ralbevio.coui.layout

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal class FocusRetainedImeInsets(
    private val ime: WindowInsets,
    private val windowInfo: WindowInfo,
) : WindowInsets {
    /**
     * Starts at 0, so a wrapper created while the window is unfocused reports 0 until the window
     * gains focus.
     */
    private var bottom = 0

    override fun getBottom(density: Density): Int {
        val measuredBottom = ime.getBottom(density)
        // While the window is unfocused the bottom inset may only shrink, never grow.
        bottom = if (windowInfo.isWindowFocused) measuredBottom else minOf(bottom, measuredBottom)
        return bottom
    }

    override fun getLeft(density: Density, layoutDirection: LayoutDirection): Int = 0

    override fun getRight(density: Density, layoutDirection: LayoutDirection): Int = 0

    override fun getTop(density: Density): Int = 0
}
