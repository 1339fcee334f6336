/*
 * Supplies the default spacing, size and colour values for dialog button bars. Each colour factory
 * is a composable whose default arguments are read from the current COUITheme colour scheme when
 * the call runs, so they follow theme changes. Each factory wraps its four colours in a
 * TextButtonColors held by remember, so the same instance comes back until one of the colours
 * changes. The factories differ only in their defaults: plain, material-fill, error-tinted
 * neutral, and primary-filled recommended.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.TextButtonColors
import io.github.dortalor.coui.kmp.theme.COUITheme

object DialogButtonBarDefaults {
    /**
     * Both fills are white in ARGB and differ only in alpha: 0xA6 is about 65% opacity for light
     * themes and 0x33 about 20% for dark themes.
     */
    private val materialFillLight = Color(0xA6FFFFFF)
    private val materialFillDark = Color(0x33FFFFFF)

    val ButtonHorizontalPadding = 12.dp

    val CellPaddingEdge = 16.dp
    val CellPaddingCentral = 4.dp
    val CellPaddingTop = 4.dp
    val CellPaddingBottom = 16.dp

    /**
     * The two stacked heights pair with LabelMaxLines, which allows up to two lines of label text.
     */
    val StackedButtonMinHeight = 44.dp
    val StackedButtonMinHeightMultiline = 56.dp
    val LabelMaxLines = 2

    @Composable
    fun buttonColors(
        color: Color = COUITheme.colorScheme.dialogButton,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledNeutral
    ): TextButtonColors {
        // Keying remember on all four colours lets a theme switch or a caller override build a new
        // TextButtonColors, while otherwise recompositions reuse the old one.
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor
            )
        }
    }

    @Composable
    fun materialButtonColors(
        color: Color = if (isDarkTheme()) materialFillDark else materialFillLight,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledNeutral
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor
            )
        }
    }

    @Composable
    fun materialNeutralButtonColors(
        color: Color = if (isDarkTheme()) materialFillDark else materialFillLight,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.error,
        disabledTextColor: Color = COUITheme.colorScheme.error.copy(alpha = 0.3f)
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor
            )
        }
    }

    @Composable
    fun recommendedButtonColors(
        color: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disable,
        textColor: Color = COUITheme.colorScheme.onPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor
            )
        }
    }

    @Composable
    fun neutralButtonColors(
        color: Color = COUITheme.colorScheme.dialogButton,
        disabledColor: Color = COUITheme.colorScheme.dialogButton,
        textColor: Color = COUITheme.colorScheme.error,
        disabledTextColor: Color = COUITheme.colorScheme.error.copy(alpha = 0.3f)
    ): TextButtonColors {
        return remember(color, disabledColor, textColor, disabledTextColor) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor
            )
        }
    }

    /**
     * Its only use is choosing the material fill defaults above.
     */
    @Composable
    private fun isDarkTheme(): Boolean = COUITheme.colorScheme.isDark()
}
