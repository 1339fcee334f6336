/*
 * Drawing pieces the sliders share: a brush that always hands out the same shader (for unit-wide
 * gradients stretched by a transform), and the thumb, a disc over a soft shadow.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope

internal fun FixedShaderBrush(shader: Shader): ShaderBrush = ShaderBrush(shader)

/** The shadow spreads 1.5 dp round the thumb, a little lower, and is left out when disabled. */
internal fun DrawScope.drawThumbWithShadow(center: Offset, radius: Float, color: Color, shadowColor: Color, enabled: Boolean) {
    if (enabled) {
        val spread = 1.5f * density
        drawCircle(shadowColor, radius + spread, center + Offset(0f, spread / 2f))
    }
    drawCircle(color, radius, center)
}
