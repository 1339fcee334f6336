/*
 * The press spotlight: a soft white light that glows up under the finger, follows it and fades out
 * on release, growing a little as it fades. SpotLightState holds the animated progress and
 * position; SpotLightShader draws one light from them; SpotLightType gives the size, strength and
 * blend of each kind of control.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import io.github.dortalor.coui.kmp.shader.RuntimeShader

enum class SpotLightType(val endRadius: Float, private val lightIntensity: Float, private val darkIntensity: Float) {
    OpaqueSmall1(120f, 0.30f, 0.18f),
    OpaqueSmall2(140f, 0.22f, 0.14f),
    OpaqueMedium2(220f, 0.22f, 0.14f);

    fun endIntensity(isDark: Boolean): Float = if (isDark) darkIntensity else lightIntensity

    /** On dark surfaces the light adds up; on light ones it lifts the colours below. */
    fun blendMode(isDark: Boolean): BlendMode = if (isDark) BlendMode.Plus else BlendMode.Overlay
}

object SpotLightShader {
    val source: String = """
        uniform float2 u_center;
        uniform float u_radius;
        uniform float u_intensity;

        half4 main(float2 coord) {
            float d = distance(coord, u_center) / max(u_radius, 1.0);
            float a = u_intensity * (1.0 - smoothstep(0.0, 1.0, d));
            return half4(half3(a), half(a));
        }
    """.trimIndent()

    /** Grows from half to full [endRadius] while lighting; while fading it widens up to 1.2 ×. */
    fun radius(progress: Float, extinguishing: Boolean, endRadius: Float = SpotLightType.OpaqueSmall2.endRadius): Float =
        if (extinguishing) endRadius * (1f + 0.2f * (1f - progress)) else endRadius * (0.5f + 0.5f * progress)

    fun setUniforms(shader: RuntimeShader, x: Float, y: Float, radius: Float, intensity: Float) {
        shader.setFloatUniform("u_center", x, y)
        shader.setFloatUniform("u_radius", radius)
        shader.setFloatUniform("u_intensity", intensity)
    }
}

class SpotLightState {
    val progress = Animatable(0f)
    val position: MutableState<Offset> = mutableStateOf(Offset.Zero)
    var extinguishing by mutableStateOf(false)
        private set

    suspend fun glow(at: Offset) {
        extinguishing = false
        position.value = at
        progress.animateTo(1f, tween(GlowMillis))
    }

    fun follow(to: Offset) {
        position.value = to
    }

    suspend fun extinguish() {
        extinguishing = true
        progress.animateTo(0f, tween(ExtinguishMillis))
    }

    private companion object {
        const val GlowMillis = 200
        const val ExtinguishMillis = 350
    }
}
