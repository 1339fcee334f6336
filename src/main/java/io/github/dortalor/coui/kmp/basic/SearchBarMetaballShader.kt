/*
 * The liquid "neck" that joins a floating bar's capsule to an accessory next to it, as two drops
 * merge: a smooth union of the capsule and the accessory's circle, of which only the bridge outside
 * both shapes is drawn, in the bar's surface colour or its backdrop layers.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import io.github.dortalor.coui.kmp.shader.RuntimeShader
import io.github.dortalor.coui.kmp.shader.asBrush

internal object SearchBarMetaballShader {
    val source: String = """
        uniform float4 u_capsule;
        uniform float4 u_circle;
        uniform float u_k;
        uniform float4 u_color;

        float roundBox(float2 p, float2 c, float2 h, float r) {
            float2 q = abs(p - c) - h + r;
            return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
        }

        half4 main(float2 coord) {
            float2 cc = (u_capsule.xy + u_capsule.zw) * 0.5;
            float2 ch = (u_capsule.zw - u_capsule.xy) * 0.5;
            float d1 = roundBox(coord, cc, ch, min(ch.x, ch.y));
            float2 oc = (u_circle.xy + u_circle.zw) * 0.5;
            float orad = min(u_circle.z - u_circle.x, u_circle.w - u_circle.y) * 0.5;
            float d2 = length(coord - oc) - orad;
            float h = clamp(0.5 + 0.5 * (d2 - d1) / u_k, 0.0, 1.0);
            float d = mix(d2, d1, h) - u_k * h * (1.0 - h);
            if (d >= 0.0 || d1 < 0.0 || d2 < 0.0) return half4(0.0);
            return half4(u_color * clamp(-d, 0.0, 1.0));
        }
    """.trimIndent()

    /** How far apart, in px, the two shapes still merge, as a share of the accessory's size. */
    private const val BlendFraction = 0.5f

    fun drawNeck(
        drawScope: DrawScope,
        shaders: List<RuntimeShader>,
        capsuleRect: Rect,
        neckRect: Rect,
        alpha: Float,
        backdropLayers: List<Pair<Color, BlendMode>>?,
        surfaceColor: Color,
    ) {
        if (alpha <= 0f || neckRect.isEmpty || capsuleRect.isEmpty) return
        val layers = backdropLayers ?: listOf(surfaceColor to BlendMode.SrcOver)
        val bounds = Rect(
            minOf(capsuleRect.left, neckRect.left), minOf(capsuleRect.top, neckRect.top),
            maxOf(capsuleRect.right, neckRect.right), maxOf(capsuleRect.bottom, neckRect.bottom),
        )
        layers.take(shaders.size).forEachIndexed { i, (color, mode) ->
            val shader = shaders[i]
            shader.setFloatUniform("u_capsule", capsuleRect.left, capsuleRect.top, capsuleRect.right, capsuleRect.bottom)
            shader.setFloatUniform("u_circle", neckRect.left, neckRect.top, neckRect.right, neckRect.bottom)
            shader.setFloatUniform("u_k", neckRect.minDimension * BlendFraction)
            val a = color.alpha * alpha
            shader.setFloatUniform("u_color", color.red * a, color.green * a, color.blue * a, a)
            drawScope.drawRect(shader.asBrush(), Offset(bounds.left, bounds.top), bounds.size, blendMode = mode)
        }
    }
}
