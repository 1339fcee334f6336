/*
 * How a material surface treats what lies behind it: a blur radius, then colour layers each drawn
 * with its blend mode (two plain layers, or a tint and an overlay). The *Defaults objects build
 * these for chip tabs, the floating bars and the floating action button. onMaterialBackdropLayerReady,
 * when set, receives the layer the blurred backdrop was recorded into.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer

@Immutable
data class MaterialBackdropSpec(
    val blurRadius: Float = 0f,
    val blurRadiusPx: Float = blurRadius,
    val layer1: Color = Color.Transparent,
    val mode1: BlendMode = BlendMode.SrcOver,
    val layer2: Color = Color.Transparent,
    val mode2: BlendMode = BlendMode.SrcOver,
    val tintColor: Color = Color.Transparent,
    val tintBlendMode: BlendMode = BlendMode.SrcOver,
    val overlayColor: Color = Color.Transparent,
    val overlayBlendMode: BlendMode = BlendMode.SrcOver,
    val onMaterialBackdropLayerReady: ((GraphicsLayer) -> Unit)? = null,
)
