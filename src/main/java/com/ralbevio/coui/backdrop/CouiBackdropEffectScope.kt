/*
 * Collects the effects applied to a sampled backdrop. Each blur chains a BlurEffect onto the
 * previous effect and widens padding, the extra content border sampling needs.
 */
package com.ralbevio.coui.backdrop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.unit.Density
import kotlin.math.ceil
import kotlin.math.max

/**
 * 背景特效作用域。
 * 模糊半径同时决定采样需要扩展的内容边界。
 */
class CouiBackdropEffectScope internal constructor(
    internal val recordingDensity: Density
): Density by recordingDensity {
    var padding = 0f
    var renderEffect: RenderEffect? = null
    var size: Size = Size.Zero
        internal set

    fun blur(radius: Float, edgeTreatment: TileMode = TileMode.Clamp) {
        if (radius <= 0f) return
        // Radii 2.3 then 1.5 give padding 3, then max(3, 2) = 3.
        padding = max(padding, ceil(radius))
        renderEffect = BlurEffect(renderEffect, radius, radius, edgeTreatment)
    }
}
