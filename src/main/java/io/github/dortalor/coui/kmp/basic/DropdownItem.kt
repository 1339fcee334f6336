/*
 * One option of a dropdown: its text and optional summary, an icon drawn into the cell modifier it
 * is handed, a state icon shown in place of the check, a hint at the end, an alert (destructive)
 * flag, whether it can be picked, whether it is the picked one, and what picking it does (in a
 * DropdownEntry of a dropdown popup).
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

@Immutable
class DropdownItem(
    val text: String,
    val summary: String? = null,
    val icon: (@Composable (Modifier) -> Unit)? = null,
    val stateIcon: ImageVector? = null,
    val hint: (@Composable () -> Unit)? = null,
    val alert: Boolean = false,
    val enabled: Boolean = true,
    val selected: Boolean = false,
    val onClick: (() -> Unit)? = null,
)

/** Colours of dropdown rows, in the order rememberDropdownColorsImpl passes them. */
@Immutable
class DropdownColors(
    val contentColor: Color,
    val summaryColor: Color,
    val containerColor: Color,
    val selectedContentColor: Color,
    val selectedSummaryColor: Color,
    val selectedContainerColor: Color,
    val selectedIndicatorColor: Color,
    val disabledContentColor: Color,
    val alertContentColor: Color,
    val headerColor: Color,
    val submenuIndicatorColor: Color,
)
