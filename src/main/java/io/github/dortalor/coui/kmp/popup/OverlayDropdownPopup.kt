/*
 * Shows dropdown entries either as an anchored list popup or as a titled dialog, and each form has
 * a single-entry overload that forwards to the list overload. In both forms, an item click is
 * routed through one click handler that is built only once. The handler finds the item by entry
 * index and item index, then runs its onClick. If collapseOnSelection is set, it then calls
 * onDismiss. The dialog form also plays a confirm haptic and adds a footer button that dismisses
 * it.
 */
package io.github.dortalor.coui.kmp.popup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.ListPopupColumn
import io.github.dortalor.coui.kmp.basic.ListPopupDefaults
import io.github.dortalor.coui.kmp.basic.PopupPositionProvider
import io.github.dortalor.coui.kmp.basic.PreciseClickState
import io.github.dortalor.coui.kmp.basic.TextButton
import io.github.dortalor.coui.kmp.effect.LocalCOUIMaterialEffectEnabled
import io.github.dortalor.coui.kmp.layout.DialogDefaults
import io.github.dortalor.coui.kmp.overlay.OverlayDialog
import io.github.dortalor.coui.kmp.overlay.OverlayListPopup

/**
 * Top padding for the dialog footer button: the dialog's custom-content bottom padding is
 * subtracted from 12.dp. If that padding were 8.dp, the value would be 4.dp. If the padding
 * exceeds 12.dp, the value is negative.
 */
val DropdownDialogButtonTopPadding = 12.dp - DialogDefaults.CustomContentPaddingBottom

/**
 * Overlay dropdown popup. The body is [DropdownEntriesPopupContent], hosted
 * in an [OverlayListPopup].
 */
@Composable
public fun OverlayDropdownPopup(
    entry: DropdownEntry,
    show: Boolean,
    onDismiss: () -> Unit,
    onDismissFinished: () -> Unit,
    maxHeight: Dp?,
    dropdownColors: DropdownColors,
    renderInRootScaffold: Boolean,
    backgroundModifier: Modifier = Modifier,
    collapseOnSelection: Boolean = true,
    preciseClickState: PreciseClickState? = null,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
) {
    // The one-element list is kept across recompositions until entry changes, so the list overload
    // gets the same instance each time. The default collapseOnSelection here is true, which
    // matches the list default for a single entry.
    val entryListState = remember(entry) { listOf(entry) }
    OverlayDropdownPopup(
        entries = entryListState,
        show = show,
        onDismiss = onDismiss,
        onDismissFinished = onDismissFinished,
        maxHeight = maxHeight,
        dropdownColors = dropdownColors,
        renderInRootScaffold = renderInRootScaffold,
        backgroundModifier = backgroundModifier,
        collapseOnSelection = collapseOnSelection,
        preciseClickState = preciseClickState,
        backgroundColor = backgroundColor,
        materialBlur = materialBlur,
        materialEffect = materialEffect,
    )
}

/**
 * Lists entries in an anchored popup. By default, collapseOnSelection is true for zero or one
 * entry and false otherwise, so with three entries the popup stays open after a pick.
 */
@Composable
public fun OverlayDropdownPopup(
    entries: List<DropdownEntry>,
    show: Boolean,
    onDismiss: () -> Unit,
    onDismissFinished: () -> Unit,
    maxHeight: Dp?,
    dropdownColors: DropdownColors,
    renderInRootScaffold: Boolean,
    backgroundModifier: Modifier = Modifier,
    collapseOnSelection: Boolean = entries.size <= 1,
    preciseClickState: PreciseClickState? = null,
    backgroundColor: Color = ListPopupDefaults.backgroundColor(),
    materialBlur: Boolean = LocalCOUIMaterialEffectEnabled.current,
    materialEffect: Boolean = LocalCOUIMaterialEffectEnabled.current,
) {
    // The click handler below is created once, so it reads these holders to see the current
    // entries, flag and onDismiss instead of the values from the first composition.
    val latestEntries = rememberUpdatedState(entries)
    val latestCollapse = rememberUpdatedState(collapseOnSelection)
    val latestOnDismiss = rememberUpdatedState(onDismiss)

    // The handler is remembered with no keys, so its identity never changes. Indices are resolved
    // at click time with getOrNull. If entryIndex is 2 but there are only two entries, no onClick
    // runs, but dismissal still follows when collapse is on.
    val handleItemClick = remember {
        { entryIndex: Int, itemIndex: Int ->
            latestEntries.value.getOrNull(entryIndex)
                ?.items?.getOrNull(itemIndex)
                ?.onClick?.invoke()

            // Dismissal happens only after the item's onClick has returned, so the item's action
            // runs before onDismiss.
            if (latestCollapse.value) {
                latestOnDismiss.value()
            }
        }
    }

    // The popup is aligned to the end of its anchor. Outside dismiss requests go straight to
    // onDismiss, bypassing the collapse flag.
    OverlayListPopup(
        show = show,
        backgroundModifier = backgroundModifier,
        alignment = PopupPositionProvider.Align.End,
        onDismissRequest = onDismiss,
        onDismissFinished = onDismissFinished,
        maxHeight = maxHeight,
        renderInRootScaffold = renderInRootScaffold,
        preciseClickState = preciseClickState,
        backgroundColor = backgroundColor,
        materialBlur = materialBlur,
        materialEffect = materialEffect,
    ) {
        // The content receives this composition's entries, while the handler looks items up
        // through latestEntries at click time.
        ListPopupColumn {
            DropdownEntriesPopupContent(
                entries = entries,
                dropdownColors = dropdownColors,
                onItemClick = handleItemClick,
            )
        }
    }
}

/**
 * Overlay dropdown dialog, hosted in an [OverlayDialog] with a dismiss
 * button in the footer.
 */
@Composable
public fun OverlayDropdownDialog(
    entry: DropdownEntry,
    title: String,
    dialogButtonString: String,
    show: Boolean,
    onDismiss: () -> Unit,
    onDismissFinished: () -> Unit,
    dropdownColors: DropdownColors,
    popupModifier: Modifier = Modifier,
    renderInRootScaffold: Boolean = true,
    collapseOnSelection: Boolean = true,
) {
    val entryListState = remember(entry) { listOf(entry) }
    OverlayDropdownDialog(
        entries = entryListState,
        title = title,
        dialogButtonString = dialogButtonString,
        show = show,
        onDismiss = onDismiss,
        onDismissFinished = onDismissFinished,
        dropdownColors = dropdownColors,
        popupModifier = popupModifier,
        renderInRootScaffold = renderInRootScaffold,
        collapseOnSelection = collapseOnSelection,
    )
}

@Composable
public fun OverlayDropdownDialog(
    entries: List<DropdownEntry>,
    title: String,
    dialogButtonString: String,
    show: Boolean,
    onDismiss: () -> Unit,
    onDismissFinished: () -> Unit,
    dropdownColors: DropdownColors,
    popupModifier: Modifier = Modifier,
    renderInRootScaffold: Boolean = true,
    collapseOnSelection: Boolean = entries.size <= 1,
) {
    val latestEntries = rememberUpdatedState(entries)
    val latestCollapse = rememberUpdatedState(collapseOnSelection)
    val latestOnDismiss = rememberUpdatedState(onDismiss)
    // The haptic source is held like the other values, so the fixed handler uses the current
    // LocalHapticFeedback.
    val latestHaptic = rememberUpdatedState(LocalHapticFeedback.current)

    // The confirm haptic fires on every click, before the lookup, even when no matching item or
    // onClick is found.
    val handleItemClick = remember {
        { entryIndex: Int, itemIndex: Int ->
            latestHaptic.value.performHapticFeedback(HapticFeedbackType.Confirm)
            latestEntries.value.getOrNull(entryIndex)
                ?.items?.getOrNull(itemIndex)
                ?.onClick?.invoke()

            if (latestCollapse.value) {
                latestOnDismiss.value()
            }
        }
    }

    // outsideMargin is DpSize(0.dp, 24.dp): a width of 0 and a height of 24.dp.
    OverlayDialog(
        show = show,
        title = title,
        onDismissRequest = onDismiss,
        onDismissFinished = onDismissFinished,
        modifier = popupModifier,
        renderInRootScaffold = renderInRootScaffold,
        content = {
            LazyColumn {
                // The dialog form emits entries as lazy list items, whereas the popup form renders
                // them inside a ListPopupColumn.
                dropdownEntriesDialogItems(
                    entries = entries,
                    dropdownColors = dropdownColors,
                    onItemClick = handleItemClick,
                )
            }
        },
        outsideMargin = DpSize(0.dp, 24.dp),
        footer = {
            TextButton(
                text = dialogButtonString,
                onClick = onDismiss,
                modifier = Modifier
                    .padding(
                        start = 24.dp,
                        top = DropdownDialogButtonTopPadding,
                        end = 24.dp,
                    )
                    .fillMaxWidth(),
                minHeight = 50.dp,
            )
        },
    )
}
