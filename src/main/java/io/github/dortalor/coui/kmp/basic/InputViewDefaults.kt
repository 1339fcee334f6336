/*
 * Holds the fixed sizes, font sizes and line limit for the input view, plus composable helpers
 * that build its text styles and colour holders from COUITheme. The style and colour helpers read
 * the theme, so they must be called during composition. textStyle and inputViewColors wrap their
 * results in remember, so the same object is returned across recompositions until one of their
 * inputs changes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

internal object InputViewDefaults {
    val CornerRadius = COUIRoundCorner.Normal.XL
    val ContentPadding = 16.dp
    val TitlePaddingTop = 12.dp
    val TitlePaddingBottom = 4.dp
    val TitleMinHeight = 22.dp
    val FieldPaddingVertical = 15.dp
    val FieldPaddingBottomWithTitle = 12.dp
    val MultiFieldPadding = 13.dp
    val MultiInputHeight = 152.dp
    val MultiCountMarginBottom = 12.dp
    val MultiCountFontSize = 12.sp
    val CountFontSize = 10.sp
    val ErrorFontSize = 10.sp
    val ErrorPaddingTop = 4.dp
    val MaxLines = 5

    @Composable
    fun textStyle(): TextStyle {
        val bodyL = COUITheme.textStyles.bodyL
        // Keyed on bodyL, so the copy with the overridden font size is rebuilt only when the
        // theme's body style changes.
        return remember(bodyL) {
            bodyL.copy(fontSize = InputFontSize)
        }
    }

    @Composable
    fun titleTextStyle(): TextStyle =
        COUITheme.textStyles.headlineXS.copy(fontWeight = FontWeight.Medium)

    @Composable
    fun textFieldColors(labelColor: Color = COUITheme.colorScheme.labelTertiary): TextFieldColors =
        TextFieldDefaults.textFieldColors(labelColor)

    /**
     * All five colours are remember keys, so a new InputViewColors is made only when a caller or
     * the theme changes one of them.
     */
    @Composable
    fun inputViewColors(
        cardColor: Color = COUITheme.colorScheme.cardBackground,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTitleColor: Color = COUITheme.colorScheme.disabledNeutral,
        countColor: Color = COUITheme.colorScheme.labelTertiary,
        errorColor: Color = COUITheme.colorScheme.error
    ): InputViewColors = remember(cardColor, titleColor, disabledTitleColor, countColor, errorColor) {
        InputViewColors(
            cardColor,
            titleColor,
            disabledTitleColor,
            countColor,
            errorColor
        )
    }
}
