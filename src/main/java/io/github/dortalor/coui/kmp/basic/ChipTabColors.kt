/*
 * Chip tab styling: its colours, the two backdrop materials (blurred or not), and the backdrop of
 * a tab at rest and selected in each theme, which ChipTabDefaults.backdropSpec blends between.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec

/**
 * Holds the six colours as read-only values. It is a plain class, not a data class, so two
 * instances with the same colours are still unequal, and a freshly built one counts as a change to
 * Compose.
 */
@Immutable
class ChipTabColors(
    val containerColor: Color,
    val selectedContainerColor: Color,
    val selectedHighlightColor: Color,
    val selectedStrokeColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color,
)

/**
 * Names the two materials. The specs below come as a blurred set (blurRadiusPx 40f) and an
 * unblurred set (0f), and each set has a rest and a selected spec for light and dark.
 */
enum class ChipTabMaterialType { Default, NoBlur }

/**
 * Light, at rest, blurred: layer1 is laid over the blur with SrcOver, and layer2 multiplies, which
 * can only darken.
 */
internal val ChipTabBlurLight = MaterialBackdropSpec(blurRadiusPx = 40f, layer1 = Color(0x66F5F5F5), mode1 = BlendMode.SrcOver, layer2 = Color(0x0D000000), mode2 = BlendMode.Multiply)
/**
 * Dark, at rest, blurred: the same as light, except that layer2 uses Overlay rather than Multiply.
 */
internal val ChipTabBlurDark = MaterialBackdropSpec(blurRadiusPx = 40f, layer1 = Color(0x66262626), mode1 = BlendMode.SrcOver, layer2 = Color(0x14FFFFFF), mode2 = BlendMode.Overlay)
/**
 * Light, selected, blurred: layer1 with SrcOver, then layer2 with Overlay.
 */
internal val ChipTabSelectedBlurLight = MaterialBackdropSpec(blurRadiusPx = 40f, layer1 = Color(0xE6FFFFFF), mode1 = BlendMode.SrcOver, layer2 = Color(0x40FFFFFF), mode2 = BlendMode.Overlay)
internal val ChipTabSelectedBlurDark = MaterialBackdropSpec(blurRadiusPx = 40f, layer1 = Color(0xCC4D4D4D), mode1 = BlendMode.SrcOver, layer2 = Color(0x26FFFFFF), mode2 = BlendMode.Overlay)
/**
 * With no blur, layer2 is Color.Transparent under SrcOver, which leaves the result unchanged, so
 * layer1 alone tints the tab.
 */
internal val ChipTabNoBlurLight = MaterialBackdropSpec(blurRadiusPx = 0f, layer1 = Color(0x0F000000), mode1 = BlendMode.SrcOver, layer2 = Color.Transparent, mode2 = BlendMode.SrcOver)
internal val ChipTabNoBlurDark = MaterialBackdropSpec(blurRadiusPx = 0f, layer1 = Color(0x1FFFFFFF), mode1 = BlendMode.SrcOver, layer2 = Color.Transparent, mode2 = BlendMode.SrcOver)
/**
 * Color.White is opaque, so the selected light tab hides what is behind it.
 */
internal val ChipTabSelectedNoBlurLight = MaterialBackdropSpec(blurRadiusPx = 0f, layer1 = Color.White, mode1 = BlendMode.SrcOver, layer2 = Color.Transparent, mode2 = BlendMode.SrcOver)
internal val ChipTabSelectedNoBlurDark = MaterialBackdropSpec(blurRadiusPx = 0f, layer1 = Color(0xFF4D4D4D), mode1 = BlendMode.SrcOver, layer2 = Color.Transparent, mode2 = BlendMode.SrcOver)

/** The colour [fraction] of the way from [start] to [end], channel by channel. */
internal fun argbEvaluate(fraction: Float, start: Color, end: Color): Color = Color(
    red = start.red + (end.red - start.red) * fraction,
    green = start.green + (end.green - start.green) * fraction,
    blue = start.blue + (end.blue - start.blue) * fraction,
    alpha = start.alpha + (end.alpha - start.alpha) * fraction,
)
