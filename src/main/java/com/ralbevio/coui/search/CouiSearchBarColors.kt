package com.ralbevio.coui.search

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Colors used by [CouiSearchBar]. */
@Immutable
data class CouiSearchBarColors internal constructor(
    /** Text/icon color inside the search surface. */
    val foreground: Color,
    /** Muted icon color for the fixed cancel label and collapsed magnifier. */
    val secondary: Color,
    /** Fallback surface color used when the backdrop effect is unavailable. */
    val fallbackBackground: Color,
    /** Fill color for the clear/collapse button. */
    val clear: Color,
)
