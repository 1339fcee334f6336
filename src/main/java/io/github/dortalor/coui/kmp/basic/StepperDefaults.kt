/*
 * Groups the stepper's fixed defaults: a value range of -999 to 9999, button and glyph sizes,
 * spacing, a repeat interval in milliseconds and a minimum indicator width. It also has two
 * composable helpers that read the current COUITheme for text style and colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

object StepperDefaults {
    val MinValue = -999
    val MaxValue = 9999
    val ButtonSize = 32.dp
    val GlyphSize = 15.2.dp
    val GlyphStrokeWidth = 1.6.dp
    val Spacing = 12.dp
    val RepeatIntervalMillis = 100L
    val IndicatorMinWidth = 44.dp
    /**
     * Uses the theme's headlineS style with the weight changed to Medium.
     */
    @Composable fun textStyle() = COUITheme.textStyles.headlineS.copy(fontWeight = FontWeight.Medium)
    /**
     * Remembered on all three colors, so the same StepperColors instance is returned until one of
     * them changes.
     */
    @Composable
    fun stepperColors(
        buttonColor: Color = COUITheme.colorScheme.dialogButton,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.divider
    ) = remember(
        buttonColor,
        contentColor,
        disabledContentColor,
    ) {
        StepperColors(
            buttonColor = buttonColor,
            contentColor = contentColor,
            disabledContentColor = disabledContentColor,
        )
    }
}
