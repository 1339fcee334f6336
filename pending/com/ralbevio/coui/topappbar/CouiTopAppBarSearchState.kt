/*
 * Holds the search bar's floating renderer, a search motion that starts expanded and follows the
 * given expanded state, and Compose-observed geometry: an optional source centre and an expanded
 * width that stays 0 until it is set.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.motion.CouiSearchMotion

public class CouiTopAppBarSearchState internal constructor(
    internal val renderer: CouiFloatingRenderer,
    expandedState: State<Boolean>,
) {
    internal val motion: CouiSearchMotion = CouiSearchMotion(
        initiallyExpanded = true,
        expandedState = expandedState,
    )
    internal var sourceCenter: Offset? by mutableStateOf(null)
    internal var expandedWidth: Float by mutableFloatStateOf(0f)
}
