/*
 * Blurs whatever the backdrop draws behind a menu. prepare records the backdrop into the first
 * GraphicsLayer at a size tied to the menu's on-screen extent. Each later layer draws its
 * predecessor, and the RenderEffects attached by recordBlurPasses and updateEffects turn that
 * chain into box-downsample and Kawase passes. draw then either stretches the last layer over the
 * menu or, when prepare returns null, falls back to the flat background. Chain recording and
 * effect setup are cached in the recorded fields and effectBlurSize, so only the first layer is
 * re-recorded while size, density and direction stay the same.
 */
package com.ralbevio.coui.menu

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.ralbevio.coui.backdrop.CouiBackdrop
import kotlin.math.ceil
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.rememberGraphicsLayer

/**
 * 基于 RuntimeShader 的 Fast Kawase 模糊：先做盒式降采样，再做若干次 Kawase 迭代，
 * 每一步的结果依次录制到 GraphicsLayer 链中，最后一个 layer 即为模糊结果。
 */
class CouiMenuBlur(
    private val backdrop: CouiBackdrop,
    private val background: Color,
    private val radius: Int,
    private val layers: List<GraphicsLayer>,
) {

    /**
     * Pass counts, offset step and scale divisor all come from this spec; it is fixed per
     * instance, which lets the caches compare only sizes.
     */
    private val spec = fastKawaseSpec(radius)

    /**
     * Created only for a positive radius; prepare returns null otherwise, so no downsample pass is
     * ever set up then.
     */
    private val boxDownsample = if (radius > 0) {
        RuntimeShader(KawaseDownsampleShader)
    } else {
        null
    }

    /**
     * One shader instance serves every Kawase pass, and each pass sets in_blurOffset before its
     * RenderEffect is created. Five taps are averaged with weight 0.2, and alpha is forced to 1.
     */
    private val kawase = RuntimeShader(KawasePassShader)

    // 上一次录制模糊链时的参数；参数不变时跳过重录。
    private var recordedBlocks = IntSize.Zero

    private var recordedCaptureSize = IntSize.Zero

    private var recordedDensity: Density? = null

    private var recordedLayoutDirection: LayoutDirection? = null

    /**
     * Blur size that updateEffects last configured the Kawase layers for.
     */
    private var effectBlurSize = IntSize.Zero

    /**
     * Every layer starts with no effect. Effects are attached later only to layers that act as
     * pass inputs, and clip keeps drawing inside each recorded size.
     */
    init {
        layers.forEach { layer ->
            layer.compositingStrategy = CompositingStrategy.Offscreen
            layer.clip = true
            layer.renderEffect = null
        }
    }

    /**
     * Public entry with no sampling scale, offset or dimming.
     */
    fun draw(scope: DrawScope, coordinates: LayoutCoordinates) = draw(
        scope = scope,
        coordinates = coordinates,
        sampleScale = 1f,
        translation = Offset.Zero,
        dimAmount = 0f,
    )

    /**
     * 带采样缩放、平移和暗化的绘制入口；模糊不可用时退回背景色，radius 为 0 时直接绘制源内容。
     */
    internal fun draw(
        scope: DrawScope,
        coordinates: LayoutCoordinates,
        sampleScale: Float,
        translation: Offset,
        dimAmount: Float = 0f,
    ) {
        // Detached or empty targets draw nothing at all, not even the background.
        if (!coordinates.isAttached || scope.size.width <= 0f || scope.size.height <= 0f) return
        val recorded = prepare(scope, scope.layoutDirection, scope.size, coordinates, sampleScale, translation, dimAmount)
        // The last layer has blurSize pixels, so it is stretched by targetSize / blurSize from the
        // top-left corner to cover the menu.
        if (recorded != null) {
            scope.withTransform({
                scale(
                    scaleX = recorded.scaleX,
                    scaleY = recorded.scaleY,
                    pivot = Offset.Zero,
                )
            }) {
                drawLayer(recorded.layer)
            }
        } else {
            scope.drawRect(background)
            // Only a zero radius shows the unblurred backdrop. A negative radius, an empty layer
            // list or an unusable screen size leave just the background and the dim.
            if (radius == 0) drawSource(scope, coordinates, sampleScale, translation)
            if (dimAmount > 0f) scope.drawRect(Color.Black, alpha = dimAmount)
        }
    }

    /**
     * 按菜单在屏幕上的实际边长计算采样尺寸，录制源内容和模糊链；条件不满足时返回 null。
     */
    internal fun prepare(
        density: Density,
        layoutDirection: LayoutDirection,
        targetSize: Size,
        coordinates: LayoutCoordinates,
        sampleScale: Float = 1f,
        translation: Offset = Offset.Zero,
        dimAmount: Float = 0f,
    ): PreparedKawaseBlur? {
        if (radius <= 0 || layers.isEmpty() || !coordinates.isAttached) return null
        if (targetSize.width <= 0f || targetSize.height <= 0f) return null
        // Three screen-space corners give the true edge lengths after any rotation or scaling of
        // the menu, so a scaled-down menu samples fewer pixels.
        val topLeft = coordinates.localToScreen(Offset.Zero)
        val topRight = coordinates.localToScreen(Offset(targetSize.width, 0f))
        val bottomLeft = coordinates.localToScreen(Offset(0f, targetSize.height))
        val screenWidth = (topRight - topLeft).getDistance() * sampleScale
        val screenHeight = (bottomLeft - topLeft).getDistance() * sampleScale
        // 非有限或非正的尺寸不录制。
        if (!screenWidth.isFinite() || !screenHeight.isFinite() || screenWidth <= 0f || screenHeight <= 0f) return null
        // 以 16px 为一块计算块数，每个方向至少 1 块。
        val stableBlocks = IntSize(
            width = ceil(screenWidth / 16f).toInt().coerceAtLeast(1),
            height = ceil(screenHeight / 16f).toInt().coerceAtLeast(1),
        )
        // With scaleDivisor 8 the capture uses 8 px per block: a 100 x 50 screen extent gives 7 x
        // 4 blocks and a 56 x 32 capture. Any other divisor captures at the rounded-up screen
        // size.
        val captureSize = if (spec.scaleDivisor == 8) {
            IntSize(stableBlocks.width * 8, stableBlocks.height * 8)
        } else {
            IntSize(ceil(screenWidth).toInt(), ceil(screenHeight).toInt())
        }
        // 模糊尺寸为块数乘以 16 / scaleDivisor。
        val blurSize = IntSize(
            width = stableBlocks.width * (16 / spec.scaleDivisor),
            height = stableBlocks.height * (16 / spec.scaleDivisor),
        )
        // 16 / scaleDivisor is integer division; with divisor 8 each block becomes 2 px, so the
        // example gives a 14 x 8 blur.
        updateEffects(blurSize)
        // Snapshots the two values, so the stored copy does not keep the DrawScope that was passed
        // as density.
        val recordDensity = Density(density.density, density.fontScale)
        val rootLayer = layers.first()
        // The root is re-recorded on every call. Later layers only hold drawLayer calls on their
        // predecessor, so re-recording the root refreshes the blurred result even when the chain
        // is cached.
        rootLayer.record(recordDensity, layoutDirection, captureSize) {
            drawRect(background)
            withTransform({
                // Maps the menu's local size onto the capture grid, e.g. 100 x 50 onto 56 x 32.
                scale(
                    scaleX = captureSize.width / targetSize.width,
                    scaleY = captureSize.height / targetSize.height,
                    pivot = Offset.Zero,
                )
            }) {
                drawSource(this, coordinates, sampleScale, translation)
            }
            // The dim is baked into the source, so the blurred result already carries it and draw
            // does not dim again.
            if (dimAmount > 0f) drawRect(Color.Black, alpha = dimAmount)
        }
        recordBlurPasses(recordDensity, layoutDirection, stableBlocks.width, stableBlocks.height, captureSize, blurSize)
        // These factors map blurSize back to targetSize, e.g. 100 / 14 ≈ 7.14 horizontally.
        return PreparedKawaseBlur(
            layer = layers.last(),
            scaleX = targetSize.width / blurSize.width,
            scaleY = targetSize.height / blurSize.height,
        )
    }

    private fun drawSource(
        target: DrawScope,
        coordinates: LayoutCoordinates,
        sampleScale: Float,
        translation: Offset,
    ) {
        target.withTransform({
            // Applies the inverse of the sampling scale, then an offset of -translation, before
            // the backdrop draws.
            scale(1f / sampleScale, 1f / sampleScale, Offset.Zero)
            translate(-translation.x, -translation.y)
        }) {
            backdrop.draw(target, coordinates)
        }
    }

    private fun recordBlurPasses(
        recordingDensity: Density,
        layoutDirection: LayoutDirection,
        blocksW: Int,
        blocksH: Int,
        captureSize: IntSize,
        blurSize: IntSize,
    ) {
        val neededBlocks = IntSize(blocksW, blocksH)
        // Only size, density and direction are compared. blurSize is not compared, because it
        // follows from the blocks and the fixed spec.
        val layoutMatches = recordedBlocks == neededBlocks &&
            recordedCaptureSize == captureSize &&
            recordedDensity?.density == recordingDensity.density &&
            recordedDensity?.fontScale == recordingDensity.fontScale &&
            recordedLayoutDirection == layoutDirection
        if (layoutMatches) return
        var input = captureSize
        // Layer index-1 is the input of pass index. Its RenderEffect runs when layer index records
        // drawLayer(layer), so the effect on the input becomes the content of the output.
        for (index in 1..layers.lastIndex) {
            val layer = layers[index - 1]
            // The first downsampleCount inputs get box downsampling. Inputs after that keep the
            // Kawase effects from updateEffects, or none.
            val hasDownsample = index <= spec.downsampleCount
            val output = when {
                // Intermediate downsamples land on a 4 px per block grid, and the last one lands
                // on blurSize. With two downsamples and divisor 8, 56 x 32 goes to 28 x 16, then
                // to 14 x 8.
                index < spec.downsampleCount -> IntSize(blocksW * 4, blocksH * 4)
                else -> blurSize
            }
            if (hasDownsample && boxDownsample != null) {
                boxDownsample.setFloatUniform("inputSize", input.width.toFloat(), input.height.toFloat())
                // inputScale maps output pixels back to input pixels. At 56 / 28 = 2, the four
                // ±0.25 taps fall at ±0.5 input pixels around each scaled point.
                boxDownsample.setFloatUniform(
                    "inputScale",
                    input.width / output.width.toFloat(),
                    input.height / output.height.toFloat(),
                )
                boxDownsample.setFloatUniform("outputSize", output.width.toFloat(), output.height.toFloat())
                layer.renderEffect = RenderEffect
                    .createRuntimeShaderEffect(boxDownsample, "child")
                    .asComposeRenderEffect()
            }
            layers[index].record(recordingDensity, layoutDirection, output) { drawLayer(layer) }
            input = output
        }
        // Stored only after the whole chain is recorded, so a later call with equal parameters
        // returns early.
        recordedBlocks = neededBlocks
        recordedCaptureSize = captureSize
        recordedDensity = recordingDensity
        recordedLayoutDirection = layoutDirection
    }

    private fun updateEffects(blurSize: IntSize) {
        // Also skipped when there are no Kawase passes; effectBlurSize then stays at its last
        // value.
        if (effectBlurSize == blurSize || spec.kawasePasses == 0) return
        // inputSize clamps the taps to the blur grid, so edge taps repeat border pixels instead of
        // reading beyond blurSize.
        kawase.setFloatUniform("inputSize", blurSize.width.toFloat(), blurSize.height.toFloat())
        for (step in 1..spec.kawasePasses) {
            // Offsets grow linearly: with a step of 1, the passes sample diagonally at ±1, ±2, ±3
            // pixels and so on.
            kawase.setFloatUniform("in_blurOffset", step * spec.step)
            // Pass step goes on layers[downsampleCount + step - 1], the input of the pass after
            // the last downsample. layers must hold at least downsampleCount + kawasePasses
            // entries for this index.
            val layer = layers[spec.downsampleCount + step - 1]
            layer.renderEffect = RenderEffect
                .createRuntimeShaderEffect(kawase, "child")
                .asComposeRenderEffect()
        }
        effectBlurSize = blurSize
    }
}

/*
 * Turns a blur radius into fast Kawase blur parameters and remembers a CouiMenuBlur that holds a
 * backdrop, a background colour, the radius and a list of graphics layers. fastKawaseSpec yields a
 * scale divisor, an extra-pass count and a sample offset, and the layer count follows from
 * those values. Two AGSL shader sources hold a four-tap downsample and a five-tap pass.
 */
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
 * Radius bands set the scale divisor and how much is subtracted before dividing by 9, and the
 * pass count is capped at FastKawaseMaxPasses. Example: a radius of 160 gives scaleDivisor 8,
 * input 150 and blurRadius about 16.67. That makes 17 passes, capped to 10, so kawasePasses is 9
 * and the offset is 16.67/10/8, about 0.208.
 */
internal fun fastKawaseSpec(radius: Int): FastKawaseSpec {
    if (radius <= 0) return FastKawaseSpec(4, 0, 0f)
    val scaleDivisor = when {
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
    val offset = if (passCount > 1) blurRadius / passCount / scaleDivisor else 0f
    return FastKawaseSpec(scaleDivisor, kawasePasses, offset)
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
    // A non-positive radius needs no layers. A radius of 160 needs 1 + 9 = 10 layers.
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
