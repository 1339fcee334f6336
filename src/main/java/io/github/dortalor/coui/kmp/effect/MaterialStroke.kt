/*
 * Shared pieces of the COUI material: the global switch, the stroke parameters and presets of the
 * shadow-and-edge shader, the content-button material types, and the split of one configured
 * shadow-and-edge pair into a shadow pass and an edge pass.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.shader.RuntimeShader

/** Switches the material effects (stroke, spotlight, press motion) on or off for a subtree. */
val LocalCOUIMaterialEffectEnabled = staticCompositionLocalOf { true }

/** The edge pass is drawn over the shadow pass with this mode, so the rim lightens what is below. */
val frameworkEdgeBlendMode: BlendMode = BlendMode.Overlay

/**
 * Stroke design values: [k] scales the shadow, [edge] is the rim width in dp, [cross] the angle of
 * the light in radians, [strength] the rim opacity, [elasticity] how softly the shadow fades in at
 * the outline and [boldness] how slowly it fades out away from it.
 */
class StrokeEffectParams(
    val k: Float,
    val edge: Float,
    val cross: Float,
    val strength: Float,
    val elasticity: Float,
    val boldness: Float,
) {
    val shadowFadeScale: Float get() = k
    val shadowFadeIn: Float get() = elasticity
    val shadowFadeOut: Float get() = boldness
    val edgeWidth: Float get() = edge
    val edgeAlpha: Float get() = strength
    val edgeAngle: Float get() = cross
}

object ShadowEdgePresets {
    val capsuleLight = StrokeEffectParams(0.2f, 2.3f, 0f, 0.10f, 1f, 1f)
    val capsuleDark = StrokeEffectParams(0.8f, 2.5f, 0f, 0.03f, 1f, 1f)
    val circleLight = StrokeEffectParams(0.25f, 2.5f, 0f, 0.12f, 1f, 1f)
    val circleDark = StrokeEffectParams(0.8f, 2.5f, 0f, 0.04f, 1f, 1f)

    /** Shadow opacity, blur in dp and downward offset in dp at full scale. */
    val capsuleShadow = floatArrayOf(0.12f, 16f, 3.2f)
    val circleShadow = floatArrayOf(0.14f, 12f, 3f)

    /** Rim width factor and rim opacity factor. */
    val capsuleEdge = floatArrayOf(1f, 1f)
    val circleEdge = floatArrayOf(1f, 1.2f)
}

/** The material of a content button; drawable types are drawn in one pass without the edge split. */
enum class ContentButtonMaterialType(
    val spotLight: SpotLightType,
    val drawable: Boolean,
    private val light: StrokeEffectParams,
    private val dark: StrokeEffectParams,
) {
    Primary(SpotLightType.OpaqueSmall1, false, StrokeEffectParams(0.25f, 2.5f, 0f, 0.15f, 1f, 1f), ShadowEdgePresets.capsuleDark),
    Secondary(SpotLightType.OpaqueSmall2, false, ShadowEdgePresets.capsuleLight, ShadowEdgePresets.capsuleDark),
    Transparent(SpotLightType.OpaqueSmall2, false, StrokeEffectParams(0.1f, 2.3f, 0f, 0.06f, 1f, 1f), StrokeEffectParams(0.4f, 2.5f, 0f, 0.02f, 1f, 1f)),
    DrawablePrimary(SpotLightType.OpaqueSmall1, true, ShadowEdgePresets.circleLight, ShadowEdgePresets.circleDark),
    DrawableSecondary(SpotLightType.OpaqueSmall2, true, ShadowEdgePresets.circleLight, ShadowEdgePresets.circleDark);

    /** Disabled strokes keep 30 % of the shadow and rim, fade in more slowly and fade out twice as slowly. */
    fun stroke(isDark: Boolean, enabled: Boolean): StrokeEffectParams {
        val p = if (isDark) dark else light
        return if (enabled) p else StrokeEffectParams(p.k * 0.3f, p.edge, p.cross, p.strength * 0.3f, 0.3f, 2f)
    }

    /** The blurred backdrop behind a button filled with [color]: the fill as a tint, dimmed when disabled, under a light overlay. */
    fun backdropSpec(isDark: Boolean, enabled: Boolean, color: Color): MaterialBackdropSpec = MaterialBackdropSpec(
        blurRadius = 10f,
        tintColor = if (enabled) color else color.copy(alpha = color.alpha * 0.3f),
        tintBlendMode = BlendMode.SrcOver,
        overlayColor = if (isDark) Color(0x19FFFFFF) else Color(0x1AFFFFFF),
        overlayBlendMode = BlendMode.Overlay,
    )
}

/**
 * Takes a pair configured with identical uniforms and leaves the shadow in [shadowPass] and the rim
 * in [edgePass], which the caller draws with [frameworkEdgeBlendMode].
 */
fun splitFrameworkStroke(shadowPass: RuntimeShader, edgePass: RuntimeShader) {
    shadowPass.setFloatUniform("u_edge", 0f)
    edgePass.setFloatUniform("u_shadow", 0f)
}
