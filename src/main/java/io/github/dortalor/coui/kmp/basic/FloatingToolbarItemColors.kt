/*
 * Content colours of floating toolbar and edit toolbar items, enabled and disabled, and how a
 * toolbar spreads its groups: Spread pins the outer groups to the edges, Packed centres them as one block.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class FloatingToolbarItemColors(private val contentColor: Color, private val disabledContentColor: Color) {
    fun contentColor(enabled: Boolean): Color = if (enabled) contentColor else disabledContentColor
}

typealias FloatingEditToolbarColors = FloatingToolbarItemColors

enum class FloatingToolbarGroupArrangement { Spread, Packed }
