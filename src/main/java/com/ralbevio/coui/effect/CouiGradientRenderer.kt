/*
 * Blurs a backdrop through two chained graphics layers, each filtered by a runtime-shader effect,
 * into a gradient fade. Each draw refreshes the uniforms, records the backdrop shifted by padding
 * into the first layer, lets the second layer replay it, and draws the result shifted back.
 * Callers set height before drawing.
 */
package com.ralbevio.coui.effect

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlin.random.Random

internal class CouiGradientRenderer(
    private val fadeHeightPx: Float,
    referenceBlurRadiusPx: Float,
    private val gradientSpeed: Float?,
    private val density: Density,
    private val passes: List<GraphicsLayer>,
    hasTint: Boolean,
) {
    private val kernelRadius = gradientKernelRadius(referenceBlurRadiusPx)

    // Two separable blur passes: horizontal first, then vertical.
    private val shaders = List(2) {
        RuntimeShader(
            gradientGaussianShader(
                kernelRadius = kernelRadius,
                gradientSpeed = gradientSpeed,
                tint = hasTint && it == 1,
            ),
        ).apply {
            // Shader 0 offsets its samples along x and shader 1 along y.
            setFloatUniform(
                "in_blurOffset",
                if (it == 0) 2f else 0f,
                if (it == 1) 2f else 0f,
            )
        }
    }
    /**
     * NaN never equals height, so the first updateEffects always uploads the geometry uniforms.
     */
    private var lastSize = IntSize.Zero
    private var lastHeight = Float.NaN
    private var recordedSize = IntSize.Zero
    private var recordedLayoutDirection: LayoutDirection? = null
    var height = 0f
    val padding = gradientPadding(kernelRadius)

    /**
     * Each pass renders offscreen and clipped, so its effect filters only that layer's content.
     */
    init {
        passes.forEach { pass ->
            pass.compositingStrategy = CompositingStrategy.Offscreen
            pass.clip = true
        }
    }

    fun draw(
        scope: DrawScope,
        drawBackdrop: DrawScope.() -> Unit,
        tint: CouiGradientTint?,
    ) {
        // Empty sizes draw nothing; other sizes are truncated, e.g. 100.7 wide becomes 100.
        if (scope.size.width <= 0f || scope.size.height <= 0f) return
        val size = IntSize(
            scope.size.width.toInt(),
            scope.size.height.toInt(),
        )
        updateEffects(size, tint)

        passes[0].record(density, scope.layoutDirection, size) {
            translate(padding, padding) {
                drawBackdrop()
            }
        }
        // The second pass only references the first, so it is re-recorded just when the size or
        // layout direction changes.
        if (
            recordedSize != size ||
            recordedLayoutDirection != scope.layoutDirection
        ) {
            val source = passes[0]
            passes[1].record(density, scope.layoutDirection, size) {
                drawLayer(source)
            }
            recordedSize = size
            recordedLayoutDirection = scope.layoutDirection
        }

        scope.translate(-padding, -padding) {
            drawLayer(passes[1])
        }
    }

    private fun updateEffects(size: IntSize, tint: CouiGradientTint?) {
        // With a speed, the fade spans the whole height, which puts gradientTop at padding;
        // without one, e.g. padding 10, height 100 and fadeHeightPx 40 give gradientTop 70.
        val effectiveHeight = if (gradientSpeed == null) fadeHeightPx else height
        val sizeChanged = lastSize != size || lastHeight != height
        // One noise value from 0.00 to 1.00 in 0.01 steps, shared by both shaders and drawn anew
        // on each call.
        val noise = Random.nextInt(101).toFloat() / 100f
        shaders.forEachIndexed { index, shader ->
            if (sizeChanged) {
                shader.setFloatUniform(
                    "inputSize",
                    size.width.toFloat(),
                    size.height.toFloat(),
                )
                shader.setFloatUniform(
                    "gradientTop",
                    padding + height - effectiveHeight,
                )
                shader.setFloatUniform("gradientHeight", effectiveHeight)
            }
            // Tint uniforms reach only the second shader.
            if (index == 1 && tint != null) {
                shader.setGradientTint(
                    tint = tint,
                    padding = padding,
                    height = height,
                )
            }
            shader.setFloatUniform("in_random", noise)
            // A new effect wraps each shader on every call, after its uniforms are set.
            passes[index].renderEffect = RenderEffect
                .createRuntimeShaderEffect(shader, "child")
                .asComposeRenderEffect()
        }
        lastSize = size
        lastHeight = height
    }
}
