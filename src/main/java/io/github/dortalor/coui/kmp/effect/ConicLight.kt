/*
 * The conic light of IntentSlider: a glow that fans out from the progress point over the filled
 * part of the track, in two cones (a bright narrow one and a wider faint one), while the slider
 * plays or is dragged. ConicLightShader draws it in an area 600 px wider than the track and
 * 450 px tall, centred on the track; the state that animates its parameters lives with the slider.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.shader.RuntimeShader

enum class ConicLightMode { Off, Playing, Dragging }

object ConicLightShader {
    val source: String = """
        uniform float2 u_size;
        uniform float u_progress;
        uniform float u_track;
        uniform float u_height;
        uniform float u_falloff;
        uniform float u_alpha1;
        uniform float u_alpha2;
        uniform float u_w0;
        uniform float u_coneK;
        uniform float u_secondConeK;
        uniform float u_rtl;
        uniform half4 u_color;

        half4 main(float2 coord) {
            float center = u_size.x * 0.5 - u_track * 0.5 + u_progress * u_track;
            float behind = (u_rtl > 0.5 ? coord.x - center : center - coord.x) / max(u_track, 1.0);
            float dy = abs(coord.y - u_size.y * 0.5) / u_size.y;
            float along = max(behind + u_w0, 0.0);
            float reach = exp(-along / max(u_falloff, 0.001));
            float cone1 = 1.0 - smoothstep(0.0, u_height * (u_w0 + u_coneK * along), dy);
            float cone2 = 1.0 - smoothstep(0.0, u_height * (u_w0 + u_secondConeK * along), dy);
            float a = clamp((u_alpha1 * cone1 + u_alpha2 * cone2) * reach, 0.0, 1.0) * u_color.a;
            return half4(u_color.rgb * a, a);
        }
    """.trimIndent()

    /** The glow is lower near the start of the track: from 40 % at 0 to full height from 20 % on. */
    fun heightScale(progressFraction: Float): Float = 0.4f + 0.6f * (progressFraction / 0.2f).coerceIn(0f, 1f)

    fun setUniforms(
        shader: RuntimeShader,
        width: Float,
        progressFraction: Float,
        trackWidth: Float,
        height: Float,
        heightFalloff: Float,
        alpha1: Float,
        alpha2: Float,
        w0: Float,
        coneK: Float,
        secondConeK: Float,
        isRtl: Boolean,
        color: Color,
    ) {
        shader.setFloatUniform("u_size", width, 450f)
        shader.setFloatUniform("u_progress", progressFraction)
        shader.setFloatUniform("u_track", trackWidth)
        shader.setFloatUniform("u_height", height)
        shader.setFloatUniform("u_falloff", heightFalloff)
        shader.setFloatUniform("u_alpha1", alpha1)
        shader.setFloatUniform("u_alpha2", alpha2)
        shader.setFloatUniform("u_w0", w0)
        shader.setFloatUniform("u_coneK", coneK)
        shader.setFloatUniform("u_secondConeK", secondConeK)
        shader.setFloatUniform("u_rtl", if (isRtl) 1f else 0f)
        shader.setFloatUniform("u_color", color.red, color.green, color.blue, color.alpha)
    }
}
