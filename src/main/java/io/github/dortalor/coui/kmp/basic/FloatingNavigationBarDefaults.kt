/*
 * Shared look of the floating navigation bar and the surfaces built like it (accessory buttons,
 * floating toolbars, the edit toolbar): colour, capsule geometry, shadow, backdrop material and the
 * shadow-and-edge stroke, and how an accessory fades as the bar's capsule covers it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.effect.ShadowEdgePresets
import io.github.dortalor.coui.kmp.effect.StrokeEffectParams
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

object FloatingNavigationBarDefaults {
    val cornerRadius: Dp = COUIRoundCorner.full
    val height: Dp = 56.dp
    /** Side room of the bar in compact windows; wider windows centre it without side room. */
    val horizontalOutSidePadding: Dp = 16.dp
    val verticalOutSidePadding: Dp = 12.dp
    /** Below this width the window counts as compact. */
    val compactWidthBreakpoint: Dp = 600.dp
    /** Gap between the capsule and an accessory. */
    val expansionSpacing: Dp = 8.dp
    val shadowElevation: Dp = 16.dp

    private val BackdropLight = MaterialBackdropSpec(
        blurRadius = 30f,
        layer1 = Color(0x66333333),
        mode1 = BlendMode.ColorDodge,
        layer2 = Color(0x99F5F5F5),
        mode2 = BlendMode.Luminosity,
    )
    private val BackdropDark = MaterialBackdropSpec(
        blurRadius = 30f,
        layer1 = Color(0xCC262626),
        mode1 = BlendMode.SrcOver,
        layer2 = Color(0xB37F7F7F),
        mode2 = BlendMode.Overlay,
    )

    @Composable
    fun color(): Color = COUITheme.colorScheme.bar

    fun backdropSpec(isDark: Boolean): MaterialBackdropSpec = if (isDark) BackdropDark else BackdropLight
}

/** The bar's drop shadow at [elevation]: that much blur, a fifth of it downward. */
internal fun floatingNavigationBarShadow(elevation: Dp = FloatingNavigationBarDefaults.shadowElevation): Shadow =
    Shadow(radius = elevation, color = Color.Black, offset = DpOffset(0.dp, elevation * 0.2f), alpha = 0.11764706f)

internal val floatingNavigationBarStrokeLight: StrokeEffectParams = ShadowEdgePresets.capsuleLight
internal val floatingNavigationBarStrokeDark: StrokeEffectParams = ShadowEdgePresets.capsuleDark

/** Sets the shadow-and-edge shader up for a capsule [width] × [height] with [cornerRadius] px corners. */
internal fun Density.configureFloatingNavigationBarEdge(
    shader: RuntimeShader,
    width: Float,
    height: Float,
    cornerRadius: Float,
    strokeColor: StrokeEffectParams,
) = with(COUIMaterialEffect) {
    configureShadowEdge(shader, width, height, cornerRadius, COUIRoundCorner.UnspecifiedWeight, true, strokeColor)
}

/** Opacity of an accessory of which [coveredFraction] lies under the capsule: fully shown when free, gone when covered. */
internal fun floatingNavigationExpansionAlpha(coveredFraction: Float): Float = (1f - coveredFraction).coerceIn(0f, 1f)
