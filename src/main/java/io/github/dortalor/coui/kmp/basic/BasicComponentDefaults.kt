/*
 * Defaults of the list row (BasicComponent): text colours, paddings, the minimum height, the
 * spacing around the start and end slots and the sizes of the end decorations. A start slot gets a
 * vertical margin that shrinks as the slot grows, so small icons still leave the row its height.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/** A text colour and its disabled form. */
@Immutable
class BasicComponentColors(private val color: Color, private val disabledColor: Color) {
    fun color(enabled: Boolean): Color = if (enabled) color else disabledColor
}

object BasicComponentDefaults {
    val insideMargin = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    val minHeight: Dp = 52.dp
    val startActionSpacing: Dp = 12.dp
    val endActionsSpacing: Dp = 8.dp
    /** The end slot keeps at least this width when the title wants the whole row. */
    val endLowPriorityMinWidth: Dp = 80.dp
    /** A start slot aligned with the first two text lines stays this far below the row's top. */
    val startActionMinTopMargin: Dp = 12.dp
    val startBadgeInset: Dp = 2.dp
    val endDecorationSpacing: Dp = 8.dp
    val endIconSize: Dp = 24.dp

    /** The margin above and below a start slot [height] dp tall beside [lineCount] text lines. */
    fun startActionVerticalMargin(height: Int, lineCount: Int): Dp = when {
        lineCount > 1 -> 12.dp
        height <= 24 -> 16.dp
        height <= 40 -> 12.dp
        else -> 8.dp
    }

    @Composable
    fun titleColor(
        color: Color = COUITheme.colorScheme.labelPrimary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): BasicComponentColors = remember(color, disabledColor) { BasicComponentColors(color, disabledColor) }

    @Composable
    fun summaryColor(
        color: Color = COUITheme.colorScheme.labelSecondary,
        disabledColor: Color = COUITheme.colorScheme.disabledNeutral,
    ): BasicComponentColors = remember(color, disabledColor) { BasicComponentColors(color, disabledColor) }
}
