/*
 * Draws one tab of a lazy tab row. For each index it takes the item, its geometry slot and its
 * slot width. It builds a remembered click action and a remembered label-color callback, then
 * hands them with a text style to UnderlineTab.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * Holds the inputs shared by every tab. The lazy list calls invoke once per visible index.
 */
internal class TabRowItemContent(
    private val items: List<TabRowItem>,
    private val geometry: UnderlineTabGeometry,
    private val selectedTabIndex: Int,
    private val enabled: Boolean,
    private val currentOnTabSelected: State<(Int) -> Unit>,
    private val density: Density,
    private val labelColor: (Int, Boolean) -> Color,
    private val weightIndex: Int,
    private val selectedStyle: TextStyle,
    private val normalStyle: TextStyle,
    private val cornerRadius: Dp,
    private val interactionSource: MutableInteractionSource,
    private val indication: Indication
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items, geometry.tabs and geometry.slotWidths must each have an entry for every index
        // the lazy list asks for, or this throws.
        val item = items[index]
        val slot = geometry.tabs[index]
        // The click action is rebuilt only when the currentOnTabSelected state object or the
        // index changes. Otherwise the remembered instance is reused.
        val onClick = remember(currentOnTabSelected, index) { TabClickAction(index, currentOnTabSelected) }
        // The width is cut to whole pixels before conversion. For example, 120.7 px becomes
        // 120 px, which is 60 dp at a density of 2.
        val slotWidthDp = with(density) { geometry.slotWidths[index].toInt().toDp() }
        // Like the click action, the color callback is rebuilt only when labelColor or the
        // index changes.
        val tabLabelColor = remember(labelColor, index) { TabLabelColor(labelColor, index) }
        UnderlineTab(
            item,
            selectedTabIndex == index,
            enabled && item.enabled,
            onClick,
            slotWidthDp,
            slot,
            tabLabelColor,
            if (weightIndex == index) selectedStyle else normalStyle,
            cornerRadius,
            interactionSource,
            indication,
        )
    }
}
