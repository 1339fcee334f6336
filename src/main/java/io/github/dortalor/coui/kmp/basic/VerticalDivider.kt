/*
 * A full-height hairline in the theme's divider colour.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Draws nothing but its own box: a line as tall as the parent allows, [thickness] wide, filled
 * with [color].
 */
@Composable
fun VerticalDivider(
    modifier: Modifier = Modifier,
    color: Color = DividerDefaults.dividerColor,
    thickness: Dp = DividerDefaults.thickness,
) {
    // fillMaxHeight takes the parent's maximum height, so the divider's length comes from the
    // parent's height limit rather than from any content.
    Box(modifier.fillMaxHeight().width(thickness).background(color))
}
