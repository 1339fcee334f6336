/* Colours of a search history: its title, the clear icon and its press, the chips and the fold toggle. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class SearchHistoryColors(
    val titleColor: Color,
    val clearIconColor: Color,
    val clearPressColor: Color,
    val chipColor: Color,
    val chipContentColor: Color,
    val toggleButtonColor: Color,
    val toggleIconColor: Color,
)
