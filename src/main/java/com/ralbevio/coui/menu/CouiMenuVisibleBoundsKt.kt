/*
 * Holds the current menu's visible bounds and is null when nothing provides a value higher in the
 * composition.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalCouiMenuVisibleBounds: ProvidableCompositionLocal<CouiMenuVisibleBounds?> =
    staticCompositionLocalOf { null }
