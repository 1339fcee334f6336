/*
 * Lays out dropdown groups, either as composable content for a popup or as lazy-list items for a
 * dialog. Both walk the groups in order and emit an optional header, one row per item and a
 * divider after every group but the last. Each click is reported as (groupIndex, itemIndex). The
 * popup shows a horizontal group as one strip, while the dialog skips it. A disabled group
 * disables all of its rows.
 */
package io.github.dortalor.coui.kmp.popup

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownGroupDivider
import io.github.dortalor.coui.kmp.basic.DropdownHeaderItem
import io.github.dortalor.coui.kmp.basic.DropdownHorizontalItems
import io.github.dortalor.coui.kmp.basic.DropdownImpl

/**
 * Total item count across all groups at which the popup starts placing dividers after vertical
 * groups; two groups of one item each total 2, so no divider is drawn.
 */
const val POPUP_GROUP_MIN_ITEMS = 3

@Composable
internal fun DropdownEntriesPopupContent(
    entries: List<DropdownEntry>,
    dropdownColors: DropdownColors,
    onItemClick: (groupIndex: Int, itemIndex: Int) -> Unit,
) {
    // For an empty list this is -1 and the loop below never runs, so nothing is emitted.
    val lastGroupIndex = entries.lastIndex
    // Counts items in every group, horizontal ones included, not the number of groups.
    val showDividersBetweenGroups = entries.sumOf { it.items.size } >= POPUP_GROUP_MIN_ITEMS
    // Checked over all groups so every row reserves the same icon space, even rows in groups
    // without icons.
    val hasIcon = remember(entries) {
        entries.any { group -> group.items.any { it.icon != null } }
    }

    entries.forEachIndexed { groupIndex, group ->
        if (group.horizontal) {
            // The tag keeps this group's strip, header and divider keys apart, because they share
            // the same groupIndex.
            key(groupIndex, "horizontal") {
                DropdownHorizontalItems(
                    items = group.items,
                    onItemClick = remember(onItemClick, groupIndex) {
                        { itemIndex -> onItemClick(groupIndex, itemIndex) }
                    },
                    enabled = group.enabled,
                    dropdownColors = dropdownColors
                )
            }

            // After a horizontal group a divider is drawn without the item-count threshold.
            if (groupIndex != lastGroupIndex) {
                key(groupIndex, "divider") {
                    DropdownGroupDivider()
                }
            }
        } else {
            group.title?.let { title ->
                key(groupIndex, "header") {
                    DropdownHeaderItem(
                        text = title,
                        color = dropdownColors.headerColor
                    )
                }
            }

            group.items.forEachIndexed { itemIndex, item ->
                key(groupIndex, itemIndex) {
                    // The remembered lambda stays the same object while onItemClick and groupIndex
                    // are unchanged, and it turns the row's own index into a (group, item) pair.
                    DropdownImpl(
                        item = item,
                        index = itemIndex,
                        optionSize = group.items.size,
                        isSelected = item.selected,
                        dropdownColors = dropdownColors,
                        enabled = group.enabled && item.enabled,
                        reserveIconSlot = hasIcon,
                        onSelectedIndexChange = remember(onItemClick, groupIndex) {
                            { clickedIndex -> onItemClick(groupIndex, clickedIndex) }
                        }
                    )
                }
            }

            // Vertical groups are separated only once the whole popup has at least
            // POPUP_GROUP_MIN_ITEMS items.
            if (groupIndex != lastGroupIndex && showDividersBetweenGroups) {
                key(groupIndex, "divider") {
                    DropdownGroupDivider()
                }
            }
        }
    }
}

/**
 * String keys such as "header-1", "1-0" and "divider-1" stay unique across the whole lazy list.
 */
internal fun LazyListScope.dropdownEntriesDialogItems(
    entries: List<DropdownEntry>,
    dropdownColors: DropdownColors,
    onItemClick: (groupIndex: Int, itemIndex: Int) -> Unit,
) {
    val lastGroupIndex = entries.indexOfLast { !it.horizontal }
    entries.forEachIndexed { groupIndex, group ->
        // Horizontal groups are not shown in dialog lists.
        if (group.horizontal) return@forEachIndexed

        group.title?.let { title ->
            item(key = "header-$groupIndex") {
                DropdownHeaderItem(
                    text = title,
                    color = dropdownColors.headerColor
                )
            }
        }

        // The item's own enabled flag only matters when its group is enabled.
        items(
            count = group.items.size,
            key = { "$groupIndex-$it" }
        ) { itemIndex ->
            DropdownImpl(
                item = group.items[itemIndex],
                index = itemIndex,
                optionSize = group.items.size,
                isSelected = group.items[itemIndex].selected,
                dropdownColors = dropdownColors,
                enabled = group.enabled && group.items[itemIndex].enabled,
                dialogMode = true,
                onSelectedIndexChange = { clickedIndex -> onItemClick(groupIndex, clickedIndex) }
            )
        }

        // In the dialog, every shown group but the last shown one is followed by a divider, with no
        // item-count threshold.
        if (groupIndex != lastGroupIndex) {
            item(key = "divider-$groupIndex") {
                DropdownGroupDivider()
            }
        }
    }
}
