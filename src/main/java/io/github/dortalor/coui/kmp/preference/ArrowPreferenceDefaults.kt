/*
 * Supplies the default colors for the arrow at the end of an ArrowPreference, built from the
 * current COUITheme color scheme.
 */
package io.github.dortalor.coui.kmp.preference

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Defaults for [ArrowPreference].
 */
object ArrowPreferenceDefaults {
    /**
     * Default colors for the end action (e.g. arrow icon).
     */
    @Composable
    fun endActionColors(): EndActionColors {
        val labelTertiary = COUITheme.colorScheme.labelTertiary
        val disabledNeutral = COUITheme.colorScheme.disabledNeutral
        // Keyed on both theme colors, so the same EndActionColors instance is reused until either
        // of them changes.
        return remember(labelTertiary, disabledNeutral) {
            EndActionColors(
                color = labelTertiary,
                disabledColor = disabledNeutral
            )
        }
    }
}
