/*
 * A full-width hairline in the theme's divider colour.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme

@Composable
fun HorizontalDivider(
    modifier: Modifier = Modifier,
    color: Color = COUITheme.colorScheme.divider,
    thickness: Dp = DividerDefaults.thickness,
) {
    // The Box has no content; background fills the strip that is thickness tall, 0.5 dp by
    // default.
    Box(modifier.fillMaxWidth().height(thickness).background(color))
}
