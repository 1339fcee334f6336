/*
 * How a material surface draws the backdrop behind it: blurred by blurRadiusPx, then two colour
 * layers, each composited with its own blend mode. onMaterialBackdropLayerReady, when set,
 * receives the layer the blurred backdrop was recorded into.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer

@Immutable
data class MaterialBackdropSpec(
    val blurRadiusPx: Float,
    val layer1: Color,
    val mode1: BlendMode,
    val layer2: Color,
    val mode2: BlendMode,
    val onMaterialBackdropLayerReady: ((GraphicsLayer) -> Unit)? = null,
)
