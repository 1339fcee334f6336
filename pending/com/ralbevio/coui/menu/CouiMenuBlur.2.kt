/*
 * Turns a blur radius into fast Kawase blur parameters and remembers a CouiMenuBlur that holds a
 * backdrop, a background colour, the radius and a list of graphics layers. fastKawaseSpec yields a
 * downsample count, an extra-pass count and a sample offset, and the layer count follows from
 * those values. Two AGSL shader sources hold a four-tap downsample and a five-tap pass.
 */
package com.ralbevio.coui.menu

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.rememberGraphicsLayer
import com.ralbevio.coui.backdrop.CouiBackdrop
import kotlin.math.ceil

@Composable
fun rememberCouiMenuBlur(
    backdrop: CouiBackdrop,
    background: Color,
): CouiMenuBlur? = rememberCouiKawaseBlur(
    backdrop = backdrop,
    background = background,
    radius = CouiMenuBlurRadius,
)

/**
 * Radius bands set the downsample count and how much is subtracted before dividing by 9, and the
 * pass count is capped at FastKawaseMaxPasses. Example: a radius of 160 gives downsampleCount 8,
 * input 150 and blurRadius about 16.67. That makes 17 passes, capped to 10, so kawasePasses is 9
 * and the offset is 16.67/10/8, about 0.208.
 */
internal fun fastKawaseSpec(radius: Int): FastKawaseSpec {
    if (radius <= 0) return FastKawaseSpec(4, 0, 0f)
    val downsampleCount = when {
        radius <= FastKawaseQuarterMaxRadius -> 4
        radius <= FastKawaseEighthMaxRadius -> 8
        else -> 16
    }
    val input = when {
        radius <= FastKawaseQuarterMaxRadius -> radius.toFloat()
        radius <= FastKawaseEighthMaxRadius -> (radius - 10).coerceAtLeast(0).toFloat()
        else -> (radius - 26).coerceAtLeast(0).toFloat()
    }
    val blurRadius = input / 9f
    val passCount = ceil(blurRadius).toInt().coerceAtMost(FastKawaseMaxPasses)
    val kawasePasses = (passCount - 1).coerceAtLeast(0)
    val offset = if (passCount > 1) blurRadius / passCount / downsampleCount else 0f
    return FastKawaseSpec(downsampleCount, kawasePasses, offset)
}

@Composable
internal fun rememberCouiKawaseBlur(
    backdrop: CouiBackdrop,
    background: Color,
    radius: Int,
): CouiMenuBlur? {
    // Below API 33 no blur object is created and null is returned.
    if (Build.VERSION.SDK_INT < 33) return null
    val spec = remember(radius) { fastKawaseSpec(radius) }
    // A non-positive radius needs no layers. A radius of 160 needs 8 + 9 = 17 layers.
    val layerCount = if (radius <= 0) 0 else spec.downsampleCount + spec.kawasePasses.coerceAtLeast(1)
    // 层数变化时整组重建图层
    val layers = key(layerCount) {
        List(layerCount) { rememberGraphicsLayer() }
    }
    // layers is a key, so rebuilding the layer list also yields a new CouiMenuBlur.
    return remember(backdrop, background, radius, layers) {
        CouiMenuBlur(backdrop, background, radius, layers)
    }
}

/**
 * 菜单背景模糊半径。
 */
private const val CouiMenuBlurRadius: Int = 160

private const val FastKawaseMaxPasses = 10
private const val FastKawaseQuarterMaxRadius = 80
private const val FastKawaseEighthMaxRadius = 250

/**
 * Averages four samples a quarter pixel around the scaled position, clamped half a pixel inside
 * the input, with alpha forced to 1.
 */
private const val KawaseDownsampleShader = """
    uniform shader child;
    uniform float2 inputSize;
    uniform float2 inputScale;
    uniform float2 outputSize;

    half4 sampleChild(float2 xy) {
        return child.eval(clamp(xy * inputScale, float2(0.5), inputSize - 0.5));
    }

    half4 main(float2 xy) {
        // RenderEffect 的输出仍占输入层尺寸，后续只读取原厂目标网格。
        if (any(greaterThanEqual(xy, outputSize))) return half4(0.0);
        half4 c = sampleChild(xy + float2(+0.25, +0.25));
        c += sampleChild(xy + float2(+0.25, -0.25));
        c += sampleChild(xy + float2(-0.25, -0.25));
        c += sampleChild(xy + float2(-0.25, +0.25));
        return half4(c.rgb * 0.25, 1.0);
    }
"""

/**
 * Gives equal 0.2 weights to the centre and four diagonal taps at in_blurOffset, with alpha forced
 * to 1.
 */
private const val KawasePassShader = """
    uniform shader child;
    uniform float2 inputSize;
    uniform float in_blurOffset;

    half4 sampleChild(float2 xy) {
        return child.eval(clamp(xy, float2(0.5), inputSize - 0.5));
    }

    half4 main(float2 xy) {
        half4 c = sampleChild(xy);
        c += sampleChild(xy + float2(+in_blurOffset, +in_blurOffset));
        c += sampleChild(xy + float2(+in_blurOffset, -in_blurOffset));
        c += sampleChild(xy + float2(-in_blurOffset, -in_blurOffset));
        c += sampleChild(xy + float2(-in_blurOffset, +in_blurOffset));
        return half4(c.rgb * 0.2, 1.0);
    }
"""
