/*
 * Sizes, timing and colours of Badge: a red dot, or a capsule whose width steps with the number of
 * digits, in the theme's error colour with white text.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

@Immutable
class BadgeColors(val containerColor: Color, val contentColor: Color, val strokeColor: Color)

object BadgeDefaults {
    val dotDiameter = 6.dp
    val height = 16.dp
    /** The label size, kept in dp so that font scaling does not grow the badge. */
    val textSize = 10.dp
    val naviSmallWidth = 16.dp
    val smallWidth = 20.dp
    val mediumWidth = 26.dp
    val largeWidth = 32.dp
    val dotOverhang = 4.dp
    val strokeWidth = 1.dp
    val ellipsisDotDiameter = 2.dp
    val ellipsisSpacing = 2.dp
    const val scaleAnimDurationMillis = 300

    /** The stroke matches the surface, so a stroked badge looks cut out of what it overlaps. */
    @Composable
    fun badgeColors(
        containerColor: Color = COUITheme.colorScheme.error,
        contentColor: Color = COUITheme.colorScheme.onError,
        strokeColor: Color = COUITheme.colorScheme.surface,
    ): BadgeColors = BadgeColors(containerColor, contentColor, strokeColor)
}
