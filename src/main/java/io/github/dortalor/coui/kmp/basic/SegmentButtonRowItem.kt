/*
 * Renders one segment of a segmented button row as a lazy-list item. invoke is called once per
 * index and looks up that index's label and precomputed pixel width. It then passes them to
 * SegmentTab along with the colors, font size, alignment and interaction objects that every
 * segment shares.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit

private class SegmentButtonRowItem(
    private val items: List<String>,
    private val selectedTabIndex: Int,
    private val currentOnTabSelectedDelegate: State<((Int) -> Unit)?>,
    private val density: Density,
    private val colors: TabRowColors,
    private val labelFontSize: TextUnit,
    private val contentAlignment: Alignment,
    private val interactionSource: MutableInteractionSource?,
    private val indication: Indication?,
    private val onSelectedPressedChange: (Boolean) -> Unit,
    private val segmentWidthsPx: List<Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A segment is selected only when its index equals selectedTabIndex, so a negative or
        // out-of-range selectedTabIndex leaves every segment unselected.
        val selected = selectedTabIndex == index
        // The lambda reads the delegate State when clicked, so a newly supplied callback takes
        // effect without rebuilding it, and a null callback makes clicks do nothing.
        val onClick = remember(index, currentOnTabSelectedDelegate) {
            { currentOnTabSelectedDelegate.value?.invoke(index) }
        }
        SegmentTab(
            text = item,
            selected = selected,
            onClick = onClick,
            itemWidth = with(density) { segmentWidthsPx[index].toDp() },
            color = colors.contentColor(selectedTabIndex == index),
            labelFontSize = labelFontSize,
            contentAlignment = contentAlignment,
            interactionSource = interactionSource,
            indication = indication,
            onSelectedPressedChange = onSelectedPressedChange
        )
    }
}
