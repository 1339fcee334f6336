/*
 * Holds fixed sizes and two status colors for a complete-state display, and builds a remembered
 * CompleteStateColors bundle whose title and subtitle defaults come from COUITheme.colorScheme,
 * which is why the builder is composable.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object CompleteStateDefaults {

    val AnimationSize: Dp = 100.dp

    val TextPaddingHorizontal: Dp = 8.dp

    val TitleMarginTop: Dp = 8.dp

    val SubtitleMarginTop: Dp = 8.dp

    val SuccessColor = Color(0xFF33B054)

    val FailedColor = Color(0xFFED4040)

    /**
     * Waiting falls back to SuccessColor rather than a color of its own, so callers who want a
     * distinct waiting tint must pass one.
     */
    @Composable
    fun completeStateColors(
        successColor: Color = SuccessColor,
        failedColor: Color = FailedColor,
        waitingColor: Color = SuccessColor,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        subtitleColor: Color = COUITheme.colorScheme.labelSecondary
    ): CompleteStateColors {
        // Keyed on all five inputs, so the same CompleteStateColors instance is returned until any
        // one of them changes.
        return remember(successColor, failedColor, waitingColor, titleColor, subtitleColor) {
            CompleteStateColors(
                successColor = successColor,
                failedColor = failedColor,
                waitingColor = waitingColor,
                titleColor = titleColor,
                subtitleColor = subtitleColor
            )
        }
    }
}
