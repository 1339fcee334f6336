/*
 * The small types of the preference rows: where a checkbox sits, the arrow's colours, a list
 * preference's entries and colours, the title and start-margin types of a category header, and the
 * sizes of the edit-text field.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

enum class CheckboxLocation { Start, End }

/** A category title in the small style; a null type keeps the regular one. */
enum class PreferenceCategoryTitleType { Small }

/** A category header indented by the large start margin; a null type keeps the regular one. */
enum class PreferenceCategoryMarginStartType { Large }

@Immutable
class EndActionColors(
    val color: Color,
    val disabledColor: Color,
) {
    fun color(enabled: Boolean): Color = if (enabled) color else disabledColor
}

@Immutable
class ListPreferenceEntry(
    val text: String,
    val summary: String? = null,
    val enabled: Boolean = true,
)

@Immutable
class ListPreferenceColors(
    val selectedIndicatorColor: Color,
    val disabledSelectedIndicatorColor: Color,
    val itemTextColor: Color,
    val disabledItemTextColor: Color,
    val itemSummaryColor: Color,
    val disabledItemSummaryColor: Color,
) {
    fun selectedIndicatorColor(enabled: Boolean): Color = if (enabled) selectedIndicatorColor else disabledSelectedIndicatorColor

    fun itemTextColor(enabled: Boolean): Color = if (enabled) itemTextColor else disabledItemTextColor

    fun itemSummaryColor(enabled: Boolean): Color = if (enabled) itemSummaryColor else disabledItemSummaryColor
}
