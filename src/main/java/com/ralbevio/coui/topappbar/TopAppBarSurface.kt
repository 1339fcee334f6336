/*
 * Draws a top app bar whose background blurs whatever lies behind it, with the blur fading out
 * toward the bottom, and lays the bar's content on top. On API 33 and above, a gradient backdrop
 * modifier with a tint does the drawing. Below API 33, three RenderEffect blurs, each masked by
 * its own linear gradient, are stacked, and a separate brush adds the tint. A custom layout
 * measures the content first, then sizes the background to the content height plus the top and
 * bottom extensions and shifts it upward. The surface passes its own backdrop and shared
 * transition scope down to the content through composition locals.
 */
package com.ralbevio.coui.topappbar

import android.graphics.BlendMode
import android.graphics.ColorSpace
import android.graphics.LinearGradient
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.CouiBackdropEffectScope
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.backdrop.drawCouiBackdrop
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.effect.CouiCoverageBlurEffect
import com.ralbevio.coui.effect.CouiGradientTint
import com.ralbevio.coui.effect.CouiLightTintCurve
import com.ralbevio.coui.effect.drawComposeGradientBackdrop
import com.ralbevio.coui.effect.drawCouiGradientBackdrop
import com.ralbevio.coui.theme.CouiTheme

/**
 * Null outside a TopAppBarSurface; inside one, it holds the backdrop that records the bar's
 * background.
 */
val LocalCouiToolbarBackdrop = staticCompositionLocalOf<CouiBackdrop?> { null }

val LocalCouiToolbarOverlay = staticCompositionLocalOf<SharedTransitionScope?> { null }

/**
 * Defaults to false, so the Compose gradient path is used unless a provider sets it.
 */
val LocalUseCouiTopAppBarBlur = compositionLocalOf { false }

@Composable
fun ProvideCouiTopAppBarBlur(
    useComposeBlur: Boolean,
    content: @Composable () -> Unit,
) {
    // The flag is inverted: useComposeBlur = true stores false, which makes TopAppBarSurface pick
    // drawComposeGradientBackdrop.
    CompositionLocalProvider(LocalUseCouiTopAppBarBlur provides !useComposeBlur, content = content)
}

/**
 * Shared length of FadeColors and every BlurLayers positions array, because LinearGradient needs
 * colors and positions of equal length.
 */
private const val FadeStopCount = 65

/**
 * Eight segments give nine sampled stops of the light tint curve.
 */
private const val LightTintTransitionSegments = 8

// 三层渐进模糊：每层为模糊半径及其渐变蒙版的停止位置。
private val BlurLayers = listOf(
    Triple(2.7.dp, 0.68f, 1f),
    Triple(6.3.dp, 0.44f, 0.82f),
    Triple(CouiTopAppBarDefaults.referenceBlurRadius, 0.28f, 0.68f),
).map { (radius, start, end) ->
    radius to FloatArray(FadeStopCount) { index -> start + (end - start) * index / (FadeStopCount - 1f) }
}

private val GradientColorSpace = ColorSpace.get(ColorSpace.Named.EXTENDED_SRGB)

// Smoothstep 透明度蒙版，预先计算一次。
private val FadeColors = LongArray(FadeStopCount) { index ->
    val t = index / (FadeStopCount - 1f)
    // Alpha is 1 minus smoothstep(t). Index 0 gives 1, index 64 gives 0, and index 32 (t = 0.5)
    // gives 0.5.
    android.graphics.Color.pack(0f, 0f, 0f, 1f - t * t * (3f - 2f * t), GradientColorSpace)
}

/**
 * 顶栏 —— API 33 及以上使用梯度模糊 backdrop 叠加渐变着色，
 * 更低版本使用三层 RenderEffect 模糊配合线性渐变蒙版实现渐进模糊。
 *
 * 背景使用 [topExtension] 向上延伸，[bottomExtension] 向下延伸，
 * 内容区域仍只占内容本身的高度。
 *
 * backgroundAlpha 是顶栏背景的透明度。
 */
@Composable
fun TopAppBarSurface(
    modifier: Modifier = Modifier,
    backdrop: CouiBackdrop = LocalCouiBackdrop.current
        ?: error("顶栏需要显式 backdrop 或 ProvideCouiBackdrop 作用域"),
    fadeHeight: Dp = CouiTopAppBarDefaults.fadeHeight,
    referenceBlurRadius: Dp = CouiTopAppBarDefaults.referenceBlurRadius,
    bottomExtension: Dp = CouiTopAppBarDefaults.bottomExtension,
    backgroundAlpha: Float = 1f,
    gradientSpeed: Float? = null,
    gradientColor: Color = Color.Unspecified,
    dark: Boolean = CouiTheme.isDark,
    topExtension: () -> Dp = { 0.dp },
    useCouiBlur: Boolean = LocalUseCouiTopAppBarBlur.current,
    content: @Composable () -> Unit,
) {
    val actualBackdrop = backdrop
    val density = LocalDensity.current.density
    // Child backdrop that records the background Box through couiBackdrop and is handed to the
    // content.
    val blurBackdrop = rememberCouiBackdrop(actualBackdrop)
    // 关闭空闲时的 backdrop 隔离
    SideEffect { blurBackdrop.isolateWhenIdle = false }
    // An explicit gradientColor wins; otherwise the theme default is derived from the background
    // of the light or dark scheme.
    val hazeColor = gradientColor
        .takeIf(Color::isSpecified)
        ?: CouiTopAppBarDefaults.defaultBackgroundColor(CouiTheme.colorSchemeFor(dark).background)
    // If even the default is unspecified, the color becomes transparent, so its alpha of 0
    // disables the fallback tint.
    val effectiveHazeColor = if (hazeColor.isSpecified) hazeColor else Color.Transparent
    // Out-of-range values are clamped, e.g. 1.5 becomes 1 and -0.2 becomes 0.
    val effectiveAlpha = backgroundAlpha.coerceIn(0f, 1f)
    // Dp value times density gives pixels, e.g. 24 dp at density 3 is 72 px.
    val fadeDistance = fadeHeight.value * density
    val referenceBlurDistance = referenceBlurRadius.value * density

    // ==================== Blur & Fade ====================
    // API 33+ -> 梯度模糊 backdrop + 渐变着色
    // API 33 以下 -> 分层 RenderEffect 模糊 + 线性渐变蒙版
    val blurModifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val gradientTint = CouiGradientTint(
            color = effectiveHazeColor,
            opacity = effectiveAlpha,
            dark = dark,
        )
        // Both branches receive identical parameters; only the drawing implementation differs.
        when (useCouiBlur) {
            true -> Modifier.drawCouiGradientBackdrop(
                backdrop = actualBackdrop,
                referenceBlurRadiusPx = referenceBlurDistance,
                fadeHeightPx = fadeDistance,
                gradientSpeed = gradientSpeed,
                tint = gradientTint,
            )

            false -> Modifier.drawComposeGradientBackdrop(
                backdrop = actualBackdrop,
                referenceBlurRadiusPx = referenceBlurDistance,
                fadeHeightPx = fadeDistance,
                gradientSpeed = gradientSpeed,
                tint = gradientTint,
            )
        }
    } else {
        // 每层模糊按各自的渐变蒙版叠加，形成渐进模糊。
        val blurEffects = remember(density) {
            // One blur per layer, in BlurLayers order, because progressiveBlur pairs them by
            // index. The list is rebuilt when the density changes, since the radii are in pixels.
            BlurLayers.map { (radius, _) ->
                CouiCoverageBlurEffect(radius.value * density)
            }
        }
        Modifier
            .graphicsLayer {
                // ModulateAlpha applies the bar alpha to each draw without an offscreen buffer.
                compositingStrategy = CompositingStrategy.ModulateAlpha
                alpha = effectiveAlpha
            }
            .drawCouiBackdrop(
                backdrop = actualBackdrop,
                shape = { RectangleShape },
                effects = { progressiveBlur(blurEffects, fadeHeight) },
            )
    }

    // ==================== API 33 以下的渐变着色 ====================
    val fallbackGradient = remember(effectiveHazeColor, dark) {
        // On API 33 and above the tint already comes from gradientTint, so this brush exists only
        // for older devices and a visible haze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && effectiveHazeColor.alpha != 0f) {
            val full = effectiveHazeColor.copy(alpha = 1f)
            val transparent = full.copy(alpha = 0f)
            // Dark theme fades linearly from 40% haze to transparent.
            if (dark) {
                Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to full.copy(alpha = 0.4f),
                        1f to transparent,
                    ),
                    startY = 0f,
                )
            } else {
                // Light theme starts fully opaque, follows CouiLightTintCurve around the 0.6 mark,
                // then reaches transparent at the bottom.
                Brush.verticalGradient(
                    colorStops = buildList(LightTintTransitionSegments + 3) {
                        add(0f to full)
                        repeat(LightTintTransitionSegments + 1) { index ->
                            val t = (index * 2f / LightTintTransitionSegments - 1f) * 0.12f + 0.6f
                            add(t to full.copy(alpha = CouiLightTintCurve.alphaAt(t)))
                        }
                        add(1f to transparent)
                    }.toTypedArray(),
                    startY = 0f,
                )
            }
        } else null
    }

    // ==================== Layout ====================
    SharedTransitionScope { overlayModifier ->
        Layout(
            modifier = modifier.then(overlayModifier).pointerInput(Unit) { /* absorb touch */ },
            content = {
                // ==================== background layout ====================
                Box(Modifier.couiBackdrop(blurBackdrop)) {
                    Spacer(
                        Modifier
                            .matchParentSize()
                            .then(blurModifier),
                    )
                    // The brush colors use full haze alpha, so alpha multiplies bar alpha by haze
                    // alpha, e.g. 0.5 × 0.8 = 0.4.
                    fallbackGradient?.let { brush ->
                        Spacer(
                            Modifier
                                .matchParentSize()
                                .drawBehind { drawRect(brush, alpha = effectiveAlpha * effectiveHazeColor.alpha) },
                        )
                    }
                }
                // ==================== content layout ====================
                Box(Modifier) {
                    // Nested content can reuse this bar's backdrop and overlay scope instead of
                    // the outer ones.
                    CompositionLocalProvider(
                        LocalCouiToolbarBackdrop provides blurBackdrop,
                        LocalCouiToolbarOverlay provides this@SharedTransitionScope,
                        content = content,
                    )
                }
            },
            measurePolicy = remember(topExtension, bottomExtension) {
                // Relies on child order: index 0 is the background Box and index 1 is the content
                // Box. topExtension is invoked during measurement, so its value is re-read on
                // every measure pass.
                MeasurePolicy { measurables, constraints ->
                    // Content first: its height is the visible top app bar height.
                    val contentPlaceable = measurables[1].measure(
                        constraints.copy(minHeight = 0),
                    )

                    // And then get px
                    val topExtP = with(this) { topExtension().roundToPx() }

                    // Background height = content height + top extension + bottom extension
                    val bgHeight = contentPlaceable.height + topExtP + bottomExtension.roundToPx()
                    // Example: content 56 px high, top extension 24 px and bottom extension 16 px
                    // give a 96 px background at content width.
                    val bgPlaceable = measurables[0].measure(
                        Constraints.fixed(contentPlaceable.width, bgHeight),
                    )

                    // Surface wraps content, but its background extends upward by the top extension.
                    layout(contentPlaceable.width, contentPlaceable.height) {
                        // Placed at -topExtP, so the background reaches above the surface while
                        // the reported size stays the content size and does not push siblings.
                        bgPlaceable.placeRelative(0, -topExtP)
                        contentPlaceable.placeRelative(0, 0)
                    }
                }
            },
        )
    }
}

/**
 * Stacks the layers by masking each blur with its gradient (DST_IN) and drawing it over the
 * accumulated result (SRC_OVER). Later layers have larger radii, so the strongest blur ends up on
 * top.
 */
private fun CouiBackdropEffectScope.progressiveBlur(
    blurEffects: List<CouiCoverageBlurEffect>,
    fadeHeight: Dp,
) {
    // With an unknown or empty size the renderEffect is left unchanged.
    if (size == Size.Unspecified || size.height <= 0f) return

    // The largest padding gives every blur room, and it must be set before the loop because
    // fadeEffect reads it.
    padding = blurEffects.maxOf(CouiCoverageBlurEffect::padding)
    // A zero offset serves as the neutral starting effect for the SRC_OVER chain.
    var blurredBackdrop = RenderEffect.createOffsetEffect(0f, 0f)
    BlurLayers.forEachIndexed { index, (_, positions) ->
        val fadedBlur = RenderEffect.createBlendModeEffect(
            blurEffects[index].effect,
            fadeEffect(positions, fadeHeight),
            BlendMode.DST_IN,
        )
        blurredBackdrop = RenderEffect.createBlendModeEffect(
            blurredBackdrop,
            fadedBlur,
            BlendMode.SRC_OVER,
        )
    }
    renderEffect = blurredBackdrop.asComposeRenderEffect()
}

private fun CouiBackdropEffectScope.fadeEffect(
    positions: FloatArray,
    fadeHeight: Dp,
): RenderEffect {
    // The gradient ends at padding + height and spans fadeHeight above that, e.g. padding 20,
    // height 200 and a 50 px fade give 170 to 220.
    val bottomPx = padding + size.height
    val startPx = bottomPx - fadeHeight.toPx()
    // CLAMP holds the end colors beyond the stops. The third layer stays fully opaque above 28% of
    // the fade and is gone below 68%, while the first layer stays opaque down to 68% and then
    // fades to the bottom.
    return RenderEffect.createShaderEffect(
        LinearGradient(
            0f,
            startPx,
            0f,
            bottomPx,
            FadeColors,
            positions,
            Shader.TileMode.CLAMP,
        ),
    )
}
