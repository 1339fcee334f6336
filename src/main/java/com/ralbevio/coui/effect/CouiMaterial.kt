/*
 * Builds an Android RenderEffect that recolors the content it is applied to with an AGSL
 * RuntimeShader assembled from string constants. The composable puts three const bool lines in
 * front of the shared helpers, the dither function and the main shader, which fixes RGB or
 * luminosity mixing, dithering and theme tinting when the shader is compiled. The mix and blend
 * colors are passed as float uniforms and the blend mode as a 0/1 float. The theme tint is set
 * only when its resolved alpha is above zero, and remember caches the effect until an input
 * changes.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * luminosity keeps the destination's hue but takes the source's luminance, pulling out-of-range
 * channels back toward that luminance: a destination of (0.2,0.2,0.2) with a source luminance of
 * 0.5 becomes (0.5,0.5,0.5). overlay multiplies when the destination is below 0.5 and screens
 * otherwise, so a source of 0.5 leaves a destination of 0.25 or 0.75 unchanged, and
 * materialOverlay does the same in half precision.
 */
const val CouiMaterialShaderFunctions =
    """
    float lum(float3 color) {
        return dot(color, float3(0.3, 0.59, 0.11));
    }

    float3 luminosity(float3 source, float3 destination) {
        float destinationLum = lum(destination);
        float sourceLum = lum(source);
        float3 color = destination + (sourceLum - destinationLum);
        float minColor = min(min(color.x, color.y), color.z);
        float maxColor = max(max(color.x, color.y), color.z);
        if (minColor < 0.0) {
            return sourceLum + ((color - sourceLum) * sourceLum) / (sourceLum - minColor);
        } else if (maxColor > 1.0) {
            return sourceLum + ((color - sourceLum) * (1.0 - sourceLum)) / (maxColor - sourceLum);
        }
        return color;
    }

    half3 applyCouiThemeTint(half3 rgb, half4 tint) {
        float3 clamped = clamp(float3(rgb), 0.0, 1.0);
        return half3(mix(clamped, luminosity(clamped, float3(tint.rgb)), float(tint.a)));
    }

    float overlay(float source, float destination) {
        return destination < 0.5
            ? 2.0 * source * destination
            : 1.0 - 2.0 * (1.0 - source) * (1.0 - destination);
    }

    float3 overlay(float3 source, float3 destination) {
        return float3(
            overlay(source.x, destination.x),
            overlay(source.y, destination.y),
            overlay(source.z, destination.z)
        );
    }

    half materialOverlay(half source, half destination) {
        return destination < 0.5
            ? 2.0 * source * destination
            : 1.0 - 2.0 * (1.0 - source) * (1.0 - destination);
    }

    half3 materialOverlay(half3 source, half3 destination) {
        return half3(
            materialOverlay(source.r, destination.r),
            materialOverlay(source.g, destination.g),
            materialOverlay(source.b, destination.b)
        );
    }

    half4 couiMaterial(half4 inColor, float4 mixColor, float4 blendColor) {
        half4 tint = half4(mixColor);
        half4 blend = half4(blendColor);
        half3 luminosityColor = luminosity(tint.rgb, inColor.rgb);
        inColor.rgb = mix(inColor.rgb, luminosityColor, tint.a);
        inColor.rgb = mix(inColor.rgb, materialOverlay(blend.rgb, inColor.rgb), blend.a);
        return inColor;
    }
"""

/**
 * Gives an offset between -0.005 and 0.005 that depends only on the coordinate, so a pixel always
 * gets the same offset, and main adds it to unpremultiplied RGB.
 */
const val CouiSlightDitherShaderFunction =
    """
    float slightDither(float2 coordinate) {
        float noise = fract(sin(dot(coordinate, float2(12.9898, 78.233))) * 43758.5453);
        return mix(-0.005, 0.005, noise);
    }
"""

// RGB_MIX       为真时直接按 RGB 混入 mix 色，否则按亮度混入。
// SLIGHT_DITHER 常量控制是否启用噪点抖动。
// THEME_TINT    为真时应用 themeTint。
// uMixColor     混入的颜色，alpha 为混合强度。
// uBlendColor   第二层混合颜色，alpha 为混合强度。
// uColorDodge   为 1 时使用内容色除法；为 0 时使用内容色叠加。
// uThemeTint    主题色，alpha 为染色强度。
private const val CouiMaterialShader =
    CouiMaterialShaderFunctions + CouiSlightDitherShaderFunction +
        """
    uniform shader content;
    uniform float4 uMixColor;
    uniform float4 uBlendColor;
    uniform float uColorDodge;
    layout(color) uniform half4 uThemeTint;

    half4 main(float2 coordinate) {
        half4 color = content.eval(coordinate);
        if (SLIGHT_DITHER || THEME_TINT) {
            // 染色和抖动使用非预乘颜色，随后恢复放大采样的覆盖度。
            if (color.a == 0.0) return half4(0.0);
            color.rgb /= color.a;
        }
        if (RGB_MIX) {
            // 原厂的 RGB 混色与第二层混合均使用 half；ColorDodge 保留未限幅结果。
            half4 mixColor = half4(uMixColor);
            half4 blendColor = half4(uBlendColor);
            color.rgb = mix(color.rgb, mixColor.rgb, mixColor.a);
            half3 blend = uColorDodge < 0.5
                ? materialOverlay(blendColor.rgb, color.rgb)
                : color.rgb / (half3(1.0) - blendColor.rgb);
            color.rgb = mix(color.rgb, blend, blendColor.a);
        } else {
            float3 tint = luminosity(uMixColor.rgb, color.rgb);
            color.rgb = mix(color.rgb, tint, uMixColor.a);
            float3 blend = uColorDodge < 0.5
                ? overlay(uBlendColor.rgb, color.rgb)
                : color.rgb / (1.0 - uBlendColor.rgb);
            color.rgb = mix(color.rgb, blend, uBlendColor.a);
        }
        if (THEME_TINT) {
            // ColorDodge 可超过 SDR 白点，染色以可见的材质亮度为准。
            color.rgb = applyCouiThemeTint(color.rgb, uThemeTint);
        }
        if (SLIGHT_DITHER) {
            color.rgb = (color.rgb + slightDither(coordinate)) * color.a;
        } else if (THEME_TINT) {
            color.rgb *= color.a;
        }
        return color;
    }
"""

// 主题色混入材质的强度。
const val CouiMaterialTintStrength = 0.3f

// 未指定或完全透明的基色不着色。
fun resolveCouiThemeTint(
    baseColor: Color,
) = if (baseColor != Color.Unspecified && baseColor.alpha > 0f) {
    // Any visible color keeps its RGB but gets alpha 0.3, so opaque and half-transparent inputs
    // tint at the same strength.
    baseColor.copy(alpha = CouiMaterialTintStrength)
} else {
    // An alpha of 0 here turns theme tinting off in the composable.
    Color.Transparent
}

/** 基于 RuntimeShader 的材质 RenderEffect。 */
@Composable
fun rememberCouiMaterialEffect(
    mix: Color,
    blend: Color,
    blendMode: CouiMaterialBlendMode = CouiMaterialBlendMode.Overlay,
    themeTint: Color = Color.Transparent,
): RenderEffect = rememberCouiMaterialEffect(
    mix = mix,
    blend = blend,
    blendMode = blendMode,
    rgbMix = false,
    themeTint = themeTint,
)

/** @param rgbMix 为真时直接按 RGB 混入 mix 色，否则按亮度混入；不改变 Overlay/ColorDodge 第二层混色。 */
@Composable
fun rememberCouiMaterialEffect(
    mix: Color,
    blend: Color,
    blendMode: CouiMaterialBlendMode,
    rgbMix: Boolean,
    slightDither: Boolean = false,
    themeTint: Color = Color.Transparent,
): RenderEffect {
    // Resolving before remember makes the key depend on the resolved value, so for example
    // Color.Unspecified and Color.Transparent share one cached effect.
    val resolvedThemeTint = resolveCouiThemeTint(themeTint)
    // Every input that changes the shader source or a uniform is a key, and a change recompiles
    // the shader.
    return remember(mix, blend, blendMode, rgbMix, slightDither, resolvedThemeTint) {
        // When this is false, main neither unpremultiplies for tinting nor reads uThemeTint.
        val themeTintEnabled = resolvedThemeTint.alpha > 0f
        // The constants must come before CouiMaterialShader because main refers to them, and
        // Kotlin writes the Booleans as true or false.
        val shader = RuntimeShader(
            (
                "const bool RGB_MIX = $rgbMix;\n" +
                    "const bool SLIGHT_DITHER = $slightDither;\n" +
                    "const bool THEME_TINT = $themeTintEnabled;\n" +
                    CouiMaterialShader
                ),
        )
        // The components, from 0 to 1, go in without premultiplying, and the alpha is the mix
        // strength.
        shader.setFloatUniform("uMixColor", mix.red, mix.green, mix.blue, mix.alpha)
        shader.setFloatUniform("uBlendColor", blend.red, blend.green, blend.blue, blend.alpha)
        // main tests uColorDodge < 0.5, so 1 selects division and 0 selects overlay.
        shader.setFloatUniform(
            "uColorDodge",
            if (blendMode == CouiMaterialBlendMode.ColorDodge) 1f else 0f,
        )
        // Only when THEME_TINT is true does main read this uniform.
        if (themeTintEnabled) {
            shader.setColorUniform("uThemeTint", resolvedThemeTint.toArgb())
        }
        // "content" must match the uniform shader name that main samples.
        RenderEffect.createRuntimeShaderEffect(shader, "content")
    }
}
