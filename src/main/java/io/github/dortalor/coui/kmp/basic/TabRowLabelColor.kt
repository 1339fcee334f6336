/*
 * Works out a tab label's color from its index and whether it is selected. A disabled row or item
 * always wins, then the selected flag. After that, if the pager position is not NaN, colors blend
 * between the settled page and the page nearest the pager position. Otherwise the color follows
 * the progress animation between previousIndex and targetIndex. All of these states are read on
 * every call, so the result tracks them as they change.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs
import kotlin.math.roundToInt

internal class TabRowLabelColor(
    private val enabled: Boolean,
    private val items: List<TabRowItem>,
    private val disabledColor: Color,
    private val selectedColor: Color,
    private val normalColor: Color,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val pagerPosition: State<Float>,
    private val pagerSettledIndex: MutableIntState,
    private val targetIndex: MutableIntState,
    private val previousIndex: MutableIntState
) : Function2<Int, Boolean, Color> {
    override fun invoke(index: Int, selected: Boolean): Color {
        val pagerPositionValue = pagerPosition.value
        // An index outside items gives null here, not false, so it falls through to the rules
        // below instead of counting as disabled.
        if (!enabled || items.getOrNull(index)?.enabled == false) {
            return disabledColor
        }
        if (selected) {
            return selectedColor
        }
        // While a pager drives the row, blend colors by how far the pager has moved from the settled page
        if (!pagerPositionValue.isNaN()) {
            val settledIndex = pagerSettledIndex.intValue
            val hoveredPage = pagerPositionValue.roundToInt()
            // Blending starts only once the pager is more than half a page away. For example, with
            // the settled page at 1 and the position at 1.75, the hovered page is 2 and the
            // fraction is 0.5. Tab 2 is then halfway toward selected and tab 1 halfway toward
            // normal.
            val fraction = (abs(pagerPositionValue - settledIndex.toFloat()) * 2f - 1f)
                .coerceIn(0f, 1f)
            return when {
                // When the position rounds back to the settled page, the settled tab stays fully
                // selected and every other tab is normal.
                hoveredPage == settledIndex && index == settledIndex -> selectedColor
                hoveredPage == settledIndex -> normalColor
                index == hoveredPage -> lerp(normalColor, selectedColor, fraction)
                index == settledIndex -> lerp(selectedColor, normalColor, fraction)
                else -> normalColor
            }
        }
        val slideProgress = progress.value
        // If targetIndex equals previousIndex, the target branch is checked first, so that tab
        // goes toward selected.
        return when (index) {
            targetIndex.intValue -> {
                if (slideProgress < 1f) {
                    lerp(normalColor, selectedColor, slideProgress)
                } else {
                    selectedColor
                }
            }

            previousIndex.intValue -> {
                // This mirrors the target tab. At a progress of 0.25, the previous tab is a
                // quarter of the way from selected to normal.
                lerp(selectedColor, normalColor, slideProgress)
            }

            else -> normalColor
        }
    }
}
