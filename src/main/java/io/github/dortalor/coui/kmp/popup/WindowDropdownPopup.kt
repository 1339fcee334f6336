/*
 * Dropdown entries in a list popup of its own window (WindowListPopup), opened against the
 * composable it is declared in, or at the last press when given an anchor state. A picked item
 * runs its onClick and, with collapseOnSelection, the popup asks to close. Entries without any
 * item make no popup: onEmpty is called instead when it is asked to open.
 */
package io.github.dortalor.coui.kmp.popup

import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.window.WindowListPopup

@Composable
fun WindowDropdownPopup(
    entries: List<DropdownEntry>,
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    onEmpty: () -> Unit,
    maxHeight: Dp? = null,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    collapseOnSelection: Boolean = true,
    anchorState: PreciseClickState? = null,
) {
    if (entries.all { it.items.isEmpty() }) {
        LaunchedEffect(expanded) { if (expanded) onEmpty() }
        return
    }
    val latestEntries = rememberUpdatedState(entries)
    val latestCollapse = rememberUpdatedState(collapseOnSelection)
    val latestOnDismiss = rememberUpdatedState(onDismissRequest)
    val handleItemClick = remember {
        { entryIndex: Int, itemIndex: Int ->
            latestEntries.value.getOrNull(entryIndex)?.items?.getOrNull(itemIndex)?.onClick?.invoke()
            if (latestCollapse.value) latestOnDismiss.value()
        }
    }
    // With an anchor state the popup opens at the press, else against the whole anchor.
    val positionProvider = remember(anchorState) {
        anchorState?.let { state ->
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowBounds: IntRect,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                    alignment: PopupPositionProvider.Align,
                ): IntOffset = ListPopupDefaults.dropdownPositionProvider.calculatePosition(
                    state.anchorBounds(anchorBounds), windowBounds, layoutDirection, popupContentSize, alignment,
                )
            }
        } ?: ListPopupDefaults.dropdownPositionProvider
    }
    WindowListPopup(
        show = expanded,
        modifier = if (maxHeight != null) Modifier.heightIn(max = maxHeight) else Modifier,
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
    ) {
        ListPopupColumn {
            DropdownEntriesPopupContent(
                entries = entries,
                dropdownColors = dropdownColors,
                onItemClick = handleItemClick,
            )
        }
    }
}
