/*
 * The thin light rim of a material panel (a sheet), drawn over its content along the panel's
 * squircle outline: [topCorner] rounds the top corners and [bottomCorner] the bottom ones. The rim
 * takes the light or the dark preset's width (dp) and opacity; off when not [enabled].
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.squircle.SquircleShape
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object MaterialStrokePresets {
    val sheetLight = StrokeEffectParams(0.2f, 1f, 0f, 0.6f, 1f, 1f)
    val sheetDark = StrokeEffectParams(0.8f, 1f, 0f, 0.12f, 1f, 1f)
}

@Composable
fun Modifier.materialStroke(
    light: StrokeEffectParams,
    dark: StrokeEffectParams,
    topCorner: Dp,
    bottomCorner: Dp,
    enabled: Boolean,
): Modifier {
    if (!enabled) return this
    val params = if (COUITheme.colorScheme.isDark()) dark else light
    val shape = SquircleShape(topCorner, topCorner, bottomCorner, bottomCorner, COUIRoundCorner.Large.weight)
    return drawWithContent {
        drawContent()
        val width = params.edgeWidth * density
        drawOutline(shape.createOutline(size, layoutDirection, this), Color.White.copy(alpha = params.edgeAlpha), style = Stroke(width))
    }
}
