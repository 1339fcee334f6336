/*
 * Wraps the given content in a box that opens a dropdown popup of menu entries through a
 * context-menu gesture. One remembered anchor state is passed both to the anchor modifier and to
 * the popup. The `expanded` flag is the single open/closed state. The long-press handler only ever
 * sets it to true, and the popup's dismiss handler only ever sets it to false. Each real change is
 * reported once through `onExpandedChange`.
 */
package io.github.dortalor.coui.kmp.menu

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.basic.DropdownColors
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.preciseClickAnchor
import io.github.dortalor.coui.kmp.basic.rememberPreciseClickState
import io.github.dortalor.coui.kmp.popup.WindowDropdownPopup

@Composable
public fun WindowContextMenu(
    entries: List<DropdownEntry>,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    maxHeight: Dp? = null,
    collapseOnSelection: Boolean = true,
    hapticFeedbackEnabled: Boolean = true,
    onExpandedChange: ((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val anchorState = rememberPreciseClickState()
    var expanded by remember { mutableStateOf(false) }
    // Remembered lambdas capture these delegates rather than the raw parameters, so they call
    // whatever callback was passed on the latest recomposition.
    val currentOnExpandedChange by rememberUpdatedState(onExpandedChange)
    val hapticFeedback = LocalHapticFeedback.current
    val latestHapticFeedback by rememberUpdatedState(hapticFeedback)
    val latestHapticFeedbackEnabled by rememberUpdatedState(hapticFeedbackEnabled)

    // Entries without items are dropped, and the filter reruns only when a different list instance
    // arrives. If every entry is empty, the gesture is disabled and no popup is composed.
    val activeEntries = remember(entries) { entries.filter { it.items.isNotEmpty() } }
    val hasEntries = activeEntries.isNotEmpty()

    val anchoredModifier = modifier.preciseClickAnchor(anchorState)

    // The updated states are read at call time, so the handler itself never needs recreating.
    val handleLongPress = remember {
        { pressed: Boolean ->
            if (pressed && latestHapticFeedbackEnabled) {
                latestHapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            // Long presses while already open change nothing and do not report `true` again.
            if (!expanded) {
                expanded = true
                currentOnExpandedChange?.invoke(true)
            }
        }
    }

    // The gesture receives `false` when the menu is disabled or has no entries.
    val mergedModifier = anchoredModifier.contextMenuGesture(enabled && hasEntries, handleLongPress)

    Box(modifier = mergedModifier, propagateMinConstraints = true) {
        content()

        if (hasEntries) {
            val handleDismiss = remember {
                {
                    // Dismissing an already closed menu reports nothing, so each `false` matches
                    // an earlier `true`.
                    if (expanded) {
                        expanded = false
                        currentOnExpandedChange?.invoke(false)
                    }
                }
            }

            val handleEmpty = remember { {} }

            WindowDropdownPopup(
                entries = activeEntries,
                expanded = expanded,
                onDismissRequest = handleDismiss,
                onEmpty = handleEmpty,
                maxHeight = maxHeight,
                dropdownColors = dropdownColors,
                collapseOnSelection = collapseOnSelection,
                anchorState = anchorState
            )
        }
    }
}
