/*
 * Draws a backdrop with a vertical gradient blur that is strongest at the top edge and fades
 * toward the bottom, with an optional tinted overlay. One path builds AGSL source text.
 * gradientKernelRadius turns a reference radius into an integer kernel radius, and gradientPadding
 * turns that into an edge margin. gradientGaussianShader then splices the radius, the curve from
 * gradientPosition and either a plain or a tinted main into a shader that narrows its Gaussian row
 * by row. The other path, drawComposeGradientBackdrop, chains a platform blur, a DST_IN mask and
 * TintOutputShader (filled by setGradientTint) inside a remembered lambda that caches its effects
 * and rebuilds them only when size or tint changes. Both copies of TintOutputShader need
 * blur(coord) and GradientNoiseShader declared earlier in the source.
 */
package com.ralbevio.coui.effect

import android.graphics.BlendMode
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.Shader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toColorLong
import androidx.compose.ui.platform.LocalDensity
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.CouiBackdropEffectScope
import com.ralbevio.coui.backdrop.drawCouiBackdrop
import kotlin.math.ceil

/** 模糊半径换算 sigma 的系数。 */
private const val SigmaScale = 0.57735f

/** 相邻采样点的间距（px）。 */
private const val BlurOffsetPx = 2.0f

/**
 * 着色输出 AGSL：按 tintBounds 计算纵向遮罩并叠加 tintColor，
 * 在半透明叠加区加入抖动噪声以减轻色带。
 */
private const val TintOutputShader = """
    layout(color) uniform half4 tintColor;
    uniform float2 tintBounds;
    uniform float backgroundOpacity;
    uniform int darkTint;

    half4 main(float2 coord) {
        float4 blurred = blur(coord);
        float4 result = blurred * backgroundOpacity;
        if (tintColor.a == 0.0) return half4(result);

        float y = clamp((coord.y - tintBounds.x) / tintBounds.y, 0.0, 1.0);
        float mask = 0.4 * (1.0 - y);
        if (darkTint == 0) {
            float linear = min(1.0 - 0.50326794 * y, 1.7450982 * (1.0 - y));
            float blend = max(0.12 - abs(y - 0.6), 0.0);
            mask = linear - 2.5871465 * blend * blend;
        }
        float alpha = mask * tintColor.a * backgroundOpacity;
        result = float4(float3(tintColor.rgb) * alpha, alpha) + result * (1.0 - alpha);

        if (alpha > 0.0 && alpha < 1.0 && any(notEqual(float3(tintColor.rgb) * blurred.a, blurred.rgb))) {
            float noise = (interleavedGradientNoise(coord) - 0.5) / 255.0;
            float3 limit = float3(result.a);
            result.rgb += clamp(result.rgb + noise, float3(0.0), limit)
                - clamp(result.rgb, float3(0.0), limit);
        }
        return half4(result);
    }
"""

/** 交错梯度噪声，用于抖动。 */
private const val GradientNoiseShader = """
    float interleavedGradientNoise(float2 coord) {
        const float3 magicNumbers = float3(0.06711056, 0.00583715, 52.9829189);
        return fract(magicNumbers.z * fract(dot(coord, magicNumbers.xy)));
    }
"""

/** 由参考模糊半径推算卷积核半径。 */
internal fun gradientKernelRadius(referenceBlurRadiusPx: Float): Int =
    ceil(((referenceBlurRadiusPx * SigmaScale + 0.5f) * 3f) / 2f).toInt()

/**
 * Fills the uniforms declared in TintOutputShader, so it only suits a shader whose source includes
 * that text. tintBounds takes (padding, height), so the mask's y is 0 at the content top (offset
 * by the padding) and 1 one content height below. For example, padding 55 and height 200 give y =
 * 0.5 at coord.y 155, where the dark mask is 0.4 * 0.5 = 0.2.
 */
internal fun RuntimeShader.setGradientTint(
    tint: CouiGradientTint,
    padding: Float,
    height: Float,
) {
    // The shader declares this uniform layout(color), so the packed color long is passed as a
    // color, not as raw floats.
    setColorUniform("tintColor", tint.color.toColorLong())
    setFloatUniform("tintBounds", padding, height)
    setFloatUniform("backgroundOpacity", tint.opacity)
    // The flag goes in as an int because the shader branches on darkTint == 0; a false dark flag
    // selects the non-dark mask curve.
    setIntUniform("darkTint", if (tint.dark) 1 else 0)
}

/**
 * Emits AGSL that maps coord.y to a 0..1 position between gradientTop and gradientTop +
 * gradientHeight. It also computes a ratio that scales the kernel radius, running from 1 at the
 * top to 0 at the bottom. A null speed uses smoothstep of 1 - position; with speed 2 at position
 * 0.5 the ratio is 1 - 0.25 = 0.75. The speed is written into the source as its Kotlin text.
 */
private fun gradientPosition(gradientSpeed: Float?) = """
    float position = clamp((coord.y - gradientTop) / gradientHeight, 0.0, 1.0);
    float ratio = ${
    if (gradientSpeed == null) "smoothstep(0.0, 1.0, 1.0 - position)"
    else "position <= 0.0 ? 1.0 : 1.0 - pow(position, $gradientSpeed)"
};
""".trimIndent()

/**
 * 生成渐变高斯模糊 AGSL；模糊半径随纵向位置变化。
 * tint 为 true 时附加着色输出，否则直接输出模糊结果。
 */
internal fun gradientGaussianShader(
    kernelRadius: Int,
    gradientSpeed: Float?,
    tint: Boolean,
): String = """
    const int in_blurRadius = $kernelRadius;
    const float PI = 3.1415926;
    uniform shader child;
    uniform float2 inputSize;
    uniform float gradientTop;
    uniform float gradientHeight;
    uniform float in_random;
    uniform half2 in_blurOffset;

    float4 sampleChild(float2 coord) {
        return child.eval(clamp(coord, float2(0.5), inputSize - 0.5));
    }

    float getWeight(int i, int radius) {
        float sigma = float(radius) / 3.0;
        float value = (1.0 / sqrt(2.0 * PI * sigma * sigma))
            * exp(float(-i * i) / (2.0 * sigma * sigma + 0.00000001));
        return clamp(value, 0.0, 1.0);
    }

    $GradientNoiseShader

    float4 blur(float2 coord) {
        float4 c = sampleChild(coord);
        ${gradientPosition(gradientSpeed)}
        int radius = int(float(in_blurRadius) * ratio);
        if (radius <= 1) return c;
        // 卷积结果恢复中心 alpha 后恒为零; 保留清晰端直通, 不截断低但非零的覆盖率。
        if (c.a == 0.0) return float4(0.0);
        float2 offset = float2(0.0);
        float sumWeight = 0.0;
        // 颜色累加与覆盖率归一保持 float，避免 half 舍入随整数半径形成横向色带。
        float4 finalColor = float4(0.0);
        for (int i = 1; i <= in_blurRadius; i++) {
            if (i > radius) break;
            float weight = getWeight(i, radius);
            offset.x = min(in_blurOffset.x, float(radius)) * float(i);
            offset.y = min(in_blurOffset.y, float(radius)) * float(i);
            finalColor += sampleChild(coord - offset) * weight;
            finalColor += sampleChild(coord + offset) * weight;
            sumWeight += 2.0 * weight;
        }
        finalColor += c * (1.0 - sumWeight);
        // 屏幕外没有页面采样; 恢复有效颜色但不扩张中心覆盖度, 避免顶边变暗或补成不透明。
        if (finalColor.a <= 0.0) return float4(0.0);
        finalColor = float4(finalColor.rgb * (c.a / finalColor.a), c.a);
        float noise = interleavedGradientNoise(coord + in_random) - 0.5;
        finalColor.rgb = clamp(finalColor.rgb + noise * c.a / 200.0, float3(0.0), float3(c.a));
        return finalColor;
    }
    ${if (tint) TintOutputShader else "half4 main(float2 coord) { return half4(blur(coord)); }"}
""".trimIndent()

/** 模糊采样向各边预留的像素边距。 */
internal fun gradientPadding(kernelRadius: Int): Float = kernelRadius * BlurOffsetPx + 1f

/**
 * 以渐变模糊绘制 backdrop。
 */
@Composable
fun Modifier.drawCouiGradientBackdrop(
    backdrop: CouiBackdrop,
    /** 渐变过渡高度（px）。 */
    fadeHeightPx: Float,
    /** 参考模糊半径（px）。 */
    referenceBlurRadiusPx: Float,
    /** 渐变曲线指数；null 使用 smoothstep 曲线，否则须为正的有限值。 */
    gradientSpeed: Float? = null,
): Modifier = drawCouiGradientBackdrop(
    backdrop = backdrop,
    fadeHeightPx = fadeHeightPx,
    referenceBlurRadiusPx = referenceBlurRadiusPx,
    gradientSpeed = gradientSpeed,
    tint = null,
)

/**
 * 以渐变模糊绘制 backdrop，可选叠加着色。
 */
@Composable
fun Modifier.drawCouiGradientBackdrop(
    backdrop: CouiBackdrop,
    /** 渐变过渡高度（px）。 */
    fadeHeightPx: Float,
    /** 参考模糊半径（px）。 */
    referenceBlurRadiusPx: Float,
    /** 渐变曲线指数；null 使用 smoothstep 曲线，否则须为正的有限值。 */
    gradientSpeed: Float?,
    /** 非空时叠加在模糊输出上的着色。 */
    tint: CouiGradientTint?,
): Modifier {
    // The speed becomes shader source text and a pow exponent, so NaN, infinite, zero or negative
    // values throw IllegalArgumentException here, before any shader is built.
    require(gradientSpeed == null || (gradientSpeed.isFinite() && gradientSpeed > 0f))
    return this
        .graphicsLayer {
            // The rectangular clip plus an offscreen layer keep the drawn effect inside the node's
            // bounds and composite it as one buffer.
            shape = RectangleShape
            clip = true
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .then(
            GradientBackdropElement(
                backdrop = backdrop,
                fadeHeightPx = fadeHeightPx,
                referenceBlurRadiusPx = referenceBlurRadiusPx,
                gradientSpeed = gradientSpeed,
                tint = tint,
            ),
        )
}

/**
 * 基于平台 RenderEffect 的渐变模糊 backdrop 绘制，并叠加着色。
 */
@Composable
fun Modifier.drawComposeGradientBackdrop(
    backdrop: CouiBackdrop,
    /** 渐变过渡高度（px）。 */
    fadeHeightPx: Float,
    /** 参考模糊半径（px）。 */
    referenceBlurRadiusPx: Float,
    /** 渐变曲线指数；null 使用 smoothstep 曲线，否则须为正的有限值。 */
    gradientSpeed: Float?,
    /** 叠加在模糊输出上的着色。 */
    tint: CouiGradientTint,
): Modifier {
    require(gradientSpeed == null || (gradientSpeed.isFinite() && gradientSpeed > 0f))
    val density = LocalDensity.current
    // Reading tint through this state lets the remembered lambda see the latest tint without being
    // recreated; a new tint then trips the lastTint comparison below.
    val tintState = rememberUpdatedState(tint)
    // The whole pipeline, including the cached state below, is recreated only when one of these
    // keys changes.
    val drawEffect = remember(density, fadeHeightPx, referenceBlurRadiusPx, gradientSpeed) {
        // Computed once per key set. For example, a reference radius of 30 gives kernel radius
        // ceil(((30 * 0.57735 + 0.5) * 3) / 2) = ceil(26.73) = 27, and padding 27 * 2 + 1 = 55 px.
        val padding = gradientPadding(gradientKernelRadius(referenceBlurRadiusPx))
        // 先反预乘底层像素，再进行模糊。
        val unpremultiplyEffect = RenderEffect.createRuntimeShaderEffect(
            RuntimeShader(
                """
                uniform shader child;
                half4 main(float2 coord) {
                    float4 c = child.eval(coord);
                    if (c.a <= 0.0) return half4(0.0);
                    return half4(float4(c.rgb / c.a, 1.0));
                }
                """.trimIndent(),
            ),
            "child",
        )
        // A zero offset with no input yields the backdrop content itself, so it serves as the
        // source alpha for the DST_IN mask below.
        val offsetEffect = RenderEffect.createOffsetEffect(0f, 0f)
        // Here blur only returns the input, because blurring happens in the platform effect
        // upstream; TintOutputShader then applies only backgroundOpacity, the tint mask and
        // dithering. GradientNoiseShader must come first because TintOutputShader calls
        // interleavedGradientNoise.
        val shader = RuntimeShader(
            """
            uniform shader child;
            float4 blur(float2 coord) { return child.eval(coord); }
            $GradientNoiseShader
            $TintOutputShader
            """.trimIndent(),
        )
        // These variables live in the remembered closure and persist across calls. The first call
        // always counts as a size change: padding is at least 3 (even for radius 0), so the padded
        // size never equals Size.Zero. This guarantees blendEffect is set before it is read.
        var lastSize = Size.Zero
        var lastTint: CouiGradientTint? = null
        var blendEffect: RenderEffect? = null
        var effect: androidx.compose.ui.graphics.RenderEffect? = null
        { backdropScope: CouiBackdropEffectScope ->
            backdropScope.padding = padding

            // Matches the layer grown by padding on every side; for example, a 100 x 200 backdrop
            // with padding 55 becomes 210 x 310.
            val padded = Size(
                width = backdropScope.size.width + padding * 2f,
                height = backdropScope.size.height + padding * 2f,
            )
            val sizeChanged = padded != lastSize
            if (sizeChanged) {
                // 尺寸变化时重建模糊与 DstIn 混合效果。
                val blurRadius = referenceBlurRadiusPx.coerceAtLeast(1f)
                // The radius is clamped to at least 1 px, so a reference radius of 0 still blurs
                // by 1. CLAMP extends edge pixels instead of fading to transparent at the layer
                // border.
                val blurEffect = RenderEffect.createBlurEffect(
                    blurRadius,
                    blurRadius,
                    Shader.TileMode.CLAMP,
                )
                val blurredEffect =
                    RenderEffect.createChainEffect(unpremultiplyEffect, blurEffect)
                // DST_IN scales the blurred result by the original content's alpha, cutting the
                // opaque output of the unpremultiply shader back to the backdrop's own coverage.
                blendEffect =
                    RenderEffect.createBlendModeEffect(
                        blurredEffect,
                        offsetEffect,
                        BlendMode.DST_IN,
                    )
                // Recorded only after the effects are rebuilt, so later calls with the same padded
                // size skip this block.
                lastSize = padded
            }
            val currentTint = tintState.value
            // A size change also forces this branch, so the tint effect is always rebuilt on top
            // of a freshly built blendEffect. A tint equal to the last one by equals reuses the
            // cached effect.
            if (sizeChanged || currentTint != lastTint) {
                // height is the unpadded content height, so the tint mask spans the content and
                // not the padding below it.
                shader.setGradientTint(
                    tint = currentTint,
                    padding = padding,
                    height = backdropScope.size.height,
                )
                val shaderEffect =
                    RenderEffect.createRuntimeShaderEffect(shader, "child")
                // The chain runs blendEffect first and passes its output to the tint shader as
                // child. checkNotNull cannot fail, because the first call always enters the size
                // branch above.
                effect = RenderEffect.createChainEffect(
                    shaderEffect,
                    checkNotNull(blendEffect),
                ).asComposeRenderEffect()
                // Stored only after the new effect exists, so if building it throws, the next call
                // tries again.
                lastTint = currentTint
            }
            // Assigned on every call, including calls that changed nothing, so the scope always
            // carries the cached effect.
            backdropScope.renderEffect = effect
        }
    }
    // Draws the backdrop with a rectangle shape; the lambda sets padding and the render effect on
    // the scope it receives.
    return drawCouiBackdrop(backdrop, { RectangleShape }, drawEffect)
}
