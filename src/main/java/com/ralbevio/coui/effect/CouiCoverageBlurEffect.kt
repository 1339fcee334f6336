/*
 * Wraps a decal-mode Gaussian blur as a RenderEffect. On API 33 and later, it chains a shader that
 * divides blurred color by its alpha. Edge pixels that the blur made partly transparent come back
 * at full strength and fully opaque. Where nothing was covered, the result stays transparent.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import androidx.annotation.RequiresApi
import kotlin.math.ceil

class CouiCoverageBlurEffect(radiusPx: Float) {
    /**
     * Rounds the radius up, so 2.3 gives 3 px of margin for the blur spread.
     */
    val padding: Float = ceil(radiusPx)
    private val blur: RenderEffect = RenderEffect.createBlurEffect(radiusPx, radiusPx, Shader.TileMode.DECAL)
    val effect: RenderEffect = if (Build.VERSION.SDK_INT >= 33) {
        // createChainEffect applies the blur first and then normalizes its output. Older APIs lack
        // RuntimeShader, so they keep the plain blur.
        normalizeCoverage(blur)
    } else {
        blur
    }
}

@RequiresApi(33)
private fun normalizeCoverage(blurEffect: RenderEffect): RenderEffect {
    val normalizationShader = RuntimeShader(
        """
        uniform shader content;

        float4 main(float2 coord) {
            float4 blurred = content.eval(coord);
            if (blurred.a > 0.0) {
                return float4(blurred.rgb / blurred.a, 1.0);
            }
            return float4(0.0);
        }
        """.trimIndent()
    )
    val normalizeEffect = RenderEffect.createRuntimeShaderEffect(normalizationShader, "content")
    return RenderEffect.createChainEffect(normalizeEffect, blurEffect)
}
