/*
 * Turns a two-argument label color function into a per-tab one by fixing the index, leaving only
 * the selected flag to supply.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color

internal class TabLabelColor(
    private val labelColor: (Int, Boolean) -> Color,
    private val index: Int,
) : (Boolean) -> Color {
    override fun invoke(selected: Boolean): Color = labelColor(index, selected)
}
