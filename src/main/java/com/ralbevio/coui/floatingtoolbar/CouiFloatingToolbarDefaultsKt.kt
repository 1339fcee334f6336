/*
 * Provides the current toolbar style, and reading it with no provider throws.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalCouiFloatingToolbarStyle = staticCompositionLocalOf<CouiFloatingToolbarStyle> {
    error("悬浮操作栏的按钮项必须位于 FloatingToolbar 内")
}
