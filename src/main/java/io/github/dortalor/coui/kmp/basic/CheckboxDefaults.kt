/*
 * Supplies the default color sets for checkboxes, where each parameter falls back to a theme color
 * or a fixed color and any of them can be overridden by the caller. `checkboxColors` builds a
 * `CheckboxColors` from its eight colors and caches it with `remember`. The cache is keyed on
 * every color, so a new instance is made only when one of them changes. `shapeCheckboxColors`
 * keeps the same theme defaults for the checked states. It replaces the unchecked defaults with
 * translucent white and black values and then delegates to `checkboxColors`, so both functions
 * share one caching path. Both must be called during composition because their defaults read
 * `COUITheme`.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Contains the default values used in the [Checkbox] composable.
 */
object CheckboxDefaults {

    /**
     * Creates a [CheckboxColors] that represents the default colors used in a [Checkbox].
     *
     * @param checkedForegroundColor The color for the checkmark when [Checkbox] is checked.
     * @param disabledCheckedForegroundColor The color for the checkmark when [Checkbox] is checked
     * and disabled.
     * @param checkedBackgroundColor The color for the background when [Checkbox] is checked.
     * @param uncheckedBackgroundColor The color for the icon when [Checkbox] is unchecked.
     * @param disabledCheckedBackgroundColor The color for the background when [Checkbox] is checked
     * and disabled.
     * @param disabledUncheckedBackgroundColor The color for the icon when [Checkbox] is unchecked
     * and disabled.
     * @param uncheckedFillColor The fill color of the background when [Checkbox] is unchecked.
     * @param disabledUncheckedFillColor The fill color of the background when [Checkbox] is
     * unchecked and disabled.
     */
    @Composable
    fun checkboxColors(
        checkedForegroundColor: Color = COUITheme.colorScheme.onPrimary,
        disabledCheckedForegroundColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
        checkedBackgroundColor: Color = COUITheme.colorScheme.primary,
        uncheckedBackgroundColor: Color = COUITheme.colorScheme.labelTertiary,
        disabledCheckedBackgroundColor: Color = COUITheme.colorScheme.disable,
        disabledUncheckedBackgroundColor: Color = COUITheme.colorScheme.quarternaryNeutral,
        uncheckedFillColor: Color = Color.Transparent,
        disabledUncheckedFillColor: Color = Color.Transparent,
    ): CheckboxColors = remember(
        checkedForegroundColor, disabledCheckedForegroundColor,
        checkedBackgroundColor, uncheckedBackgroundColor,
        disabledCheckedBackgroundColor, disabledUncheckedBackgroundColor,
        uncheckedFillColor, disabledUncheckedFillColor
    ) {
        // This block runs only when a key differs from the previous composition. For example, a
        // theme switch that changes `primary` changes `checkedBackgroundColor`, so a fresh object
        // is built, while recompositions with identical colors reuse the cached one. Every
        // parameter must appear in the key list above, because a color left out of it could change
        // without replacing the cached instance. The plain variant defaults both fill colors to
        // `Color.Transparent`, whereas the shape variant uses 0.4 and 0.08 alpha black.
        CheckboxColors(
            checkedForegroundColor = checkedForegroundColor,
            disabledCheckedForegroundColor = disabledCheckedForegroundColor,
            checkedBackgroundColor = checkedBackgroundColor,
            uncheckedBackgroundColor = uncheckedBackgroundColor,
            disabledCheckedBackgroundColor = disabledCheckedBackgroundColor,
            disabledUncheckedBackgroundColor = disabledUncheckedBackgroundColor,
            uncheckedFillColor = uncheckedFillColor,
            disabledUncheckedFillColor = disabledUncheckedFillColor,
        )
    }

    /**
     * Creates a [CheckboxColors] for shape checkboxes, defaulting to a translucent white ring
     * and a translucent black fill when unchecked.
     */
    @Composable
    fun shapeCheckboxColors(
        checkedForegroundColor: Color = COUITheme.colorScheme.onPrimary,
        disabledCheckedForegroundColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
        checkedBackgroundColor: Color = COUITheme.colorScheme.primary,
        uncheckedBackgroundColor: Color = Color.White.copy(alpha = 0.4f),
        disabledCheckedBackgroundColor: Color = COUITheme.colorScheme.disable,
        disabledUncheckedBackgroundColor: Color = Color.White.copy(alpha = 0.3019608f),
        uncheckedFillColor: Color = Color.Black.copy(alpha = 0.4f),
        disabledUncheckedFillColor: Color = Color.Black.copy(alpha = 0.08f)
    ): CheckboxColors = checkboxColors(
        checkedForegroundColor = checkedForegroundColor,
        disabledCheckedForegroundColor = disabledCheckedForegroundColor,
        checkedBackgroundColor = checkedBackgroundColor,
        uncheckedBackgroundColor = uncheckedBackgroundColor,
        disabledCheckedBackgroundColor = disabledCheckedBackgroundColor,
        disabledUncheckedBackgroundColor = disabledUncheckedBackgroundColor,
        uncheckedFillColor = uncheckedFillColor,
        disabledUncheckedFillColor = disabledUncheckedFillColor
    )
}
