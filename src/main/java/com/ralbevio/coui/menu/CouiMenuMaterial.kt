/*
 * Bundles drawing and input modifiers with an optional material source for one menu.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.Modifier
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.resolveCouiThemeTint
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.shape.CouiShape
import kotlin.math.ceil

internal data class CouiMenuMaterial(
    val drawing: Modifier = Modifier,
    val input: Modifier = Modifier,
    val source: CouiMenuMaterialSource? = null,
)

/*
 * Builds the glass-like material behind a menu as a modifier chain. On each draw it records the
 * backdrop into a graphics layer clipped to the menu shape and draws that layer. During a collapse
 * it can also fade in another menu's material and erase a soft band along the outline, then it
 * draws the menu content and the spotlight on top. On API 33 and above the blur and edge come from
 * the SDK-backed helpers; below that, a layer `BlurEffect` plus blend-mode tint rectangles stand
 * in. Layout coordinates from `onGloballyPositioned` feed both the draw pass and the returned
 * source, so until the first layout only the plain surface fill is drawn.
 */
@Composable
internal fun couiMenuMaterial(
    backdrop: CouiBackdrop,
    shape: Shape,
    interactive: Boolean,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    themeTintEnabled: Boolean,
    inputTarget: ((Offset, Boolean) -> LayoutCoordinates?)? = null,
    transitionProgress: (() -> Float)? = null,
    parentTouchMotion: CouiTouchMotion? = null,
    collapseBlend: (() -> Float)? = null,
    mergeSource: CouiMenuMaterialSource? = null
): CouiMenuMaterial {
    backdrop.RetainWhileComposed()
    val style = LocalCouiMenuStyle.current
    val surface = style.colors.surface
    val dark = style.isDark
    val refractionBase = if (dark) Color(0x99262626) else Color(0x99CDCDCD)
    val refractionOverlay = if (dark) Color(0x99262626) else Color(0xBFEEEEEE)
    val resolvedThemeTint = style.themeTint
    // When theme tint is disabled this is fully transparent, so the `alpha > 0f` check in the
    // fallback draw skips the tint rectangle.
    val themeTint = if (themeTintEnabled) resolveCouiThemeTint(resolvedThemeTint) else Color.Transparent
    val sdkInt = Build.VERSION.SDK_INT
    // TIRAMISU is API 33; this flag picks between the SDK blur and edge path and the layer-blur
    // fallback everywhere below.
    val supportsSdkEffect = sdkInt >= Build.VERSION_CODES.TIRAMISU
    val sdkBlur = rememberCouiMenuBlur(backdrop, surface)
    val menuContentLayer = rememberGraphicsLayer()
    // Re-created only when the layer or shape changes; other menus read this object as their
    // `mergeSource`.
    val source = remember(menuContentLayer, shape) { CouiMenuMaterialSource(menuContentLayer, shape) }
    val density = LocalDensity.current
    // The extra layer exists only when there is another material to blend in.
    val backSurfaceSourceLayer = if (mergeSource == null) null else rememberGraphicsLayer()
    val collapseFadeLayer = if (collapseBlend == null) null else rememberGraphicsLayer()
    val edgeFadeSpreadPx = CouiMenuDefaults.subMenuEdgeFadeWidth.value * density.density
    val edgeFadeBlurPx = CouiMenuDefaults.subMenuEdgeFadeBlurRadius.value * density.density
    // Room around the fade layer so the stroke and its blur are not clipped
    val edgeFadeLayerPadding = ceil(edgeFadeSpreadPx + edgeFadeBlurPx * 3f).toInt()
    if (collapseFadeLayer != null) {
        collapseFadeLayer.topLeft = IntOffset(-edgeFadeLayerPadding, -edgeFadeLayerPadding)
        // `DstOut` makes the blurred black stroke erase what is already drawn beneath it, leaving
        // a soft transparent edge instead of painting black.
        collapseFadeLayer.blendMode = BlendMode.DstOut
        collapseFadeLayer.renderEffect = remember(edgeFadeBlurPx) {
            BlurEffect(renderEffect = null, radiusX = edgeFadeBlurPx, edgeTreatment = TileMode.Decal)
        }
    }
    val initialBlurRadius = 12.dp.value * density.density
    // Without the SDK effect the blur is applied on the layer, which then needs padding
    val blurPadding = if (supportsSdkEffect) 0 else initialBlurRadius.toInt()
    val radius = style.resolvedRadius.value * density.density
    // Falls back to 2.5 when the style shape is not a `CouiShape`.
    val cornerFactor = (style.shape as? CouiShape)?.cornerWeight ?: 2.5f
    val sdkEdge = if (supportsSdkEffect) {
        rememberCouiMenuEdge(
            dark = dark,
            radiusPx = radius,
            cornerWeight = cornerFactor,
            mix = refractionBase,
            blend = refractionOverlay,
            themeTint = themeTint
        )
    } else {
        null
    }
    if (!supportsSdkEffect) {
        menuContentLayer.renderEffect = remember(initialBlurRadius) {
            BlurEffect(renderEffect = null, radiusX = initialBlurRadius, edgeTreatment = TileMode.Decal)
        }
    }
    menuContentLayer.clip = true
    // The negative offset puts the padded layer's origin outside the host, so the padding ring
    // lines up around the menu.
    menuContentLayer.topLeft = IntOffset(-blurPadding, -blurPadding)
    val (spotlightSource, spotlightDraw) = couiMenuSpotlight(
        interactive = interactive,
        dark = dark,
        inputTarget = inputTarget
    )
    // `neverEqualPolicy` makes every positioning callback count as a change, even if the same
    // coordinates object comes back after a move. Draws that read it are then invalidated.
    val contentCoordinates = remember {
        mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy())
    }

    val modifier = Modifier
        .graphicsLayer {
            this.shape = shape
            clip = true
            // Offscreen compositing keeps the `DstOut` fade and the blend-mode rectangles inside
            // the menu's own buffer rather than mixing with whatever is behind the window.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .onGloballyPositioned { coordinates ->
            contentCoordinates.value = coordinates
            source.coordinates = coordinates
        }
        .drawWithContent {
            // The result is ignored. Calling it here only lets any snapshot state the lambda reads
            // be observed by this draw block, so changes redraw the menu.
            transitionProgress?.invoke()
            val mergeAlpha = if (collapseBlend == null) 0f else collapseBlend().coerceIn(0f, 1f)
            val frame = motion.frame
            val combinedScaleX = if (parentTouchMotion == null) {
                frame.scale * touchMotion.scaleX.value
            } else {
                // Parent and child scales are combined additively around 1. For example, frame 1,
                // parent 0.95 and child 0.98 give 1 × 0.95 + 0.98 − 1 = 0.93.
                frame.scale * parentTouchMotion.scaleX.value + touchMotion.scaleX.value - 1f
            }
            val combinedScaleY = if (parentTouchMotion == null) {
                frame.scale * touchMotion.scaleY.value
            } else {
                frame.scale * parentTouchMotion.scaleY.value + touchMotion.scaleY.value - 1f
            }
            val combinedOffset = frame.translation + Offset(
                x = touchMotion.translationX.value + (parentTouchMotion?.translationX?.value ?: 0f),
                y = touchMotion.translationY.value + (parentTouchMotion?.translationY?.value ?: 0f)
            )

            val source = contentCoordinates.value
            val hostSize = size
            val hasValidMenuSize = source != null &&
                source.isAttached &&
                hostSize.width > 0f &&
                hostSize.height > 0f
            val hasUsableScale = combinedScaleX > 0f && combinedScaleY > 0f
            val hasFiniteOffset = combinedOffset.isFinite

            // The base fill is always drawn, so a menu that fails the checks below still shows its
            // surface color.
            drawRect(surface)

            // Recording is skipped when the coordinates are missing or detached, the size is zero,
            // a combined scale has collapsed to zero or below, or the offset is not finite.
            if (hasValidMenuSize && hasUsableScale && hasFiniteOffset) {
                if (supportsSdkEffect) {
                    // The edge effect depends on the current size, so it is rebuilt on every
                    // recording pass.
                    sdkEdge?.let { menuContentLayer.renderEffect = it.renderEffect(size, density.density) }
                }
                menuContentLayer.record(
                    density = density,
                    layoutDirection = layoutDirection,
                    size = IntSize(
                        size.width.toInt() + blurPadding * 2,
                        size.height.toInt() + blurPadding * 2
                    )
                ) {
                    if (supportsSdkEffect && sdkBlur != null) {
                        sdkBlur.draw(this, source)
                    } else {
                        drawRect(surface)
                        // The content is shifted into the padding ring. The `finally` restores the
                        // transform even if the backdrop draw throws, so later drawing in this
                        // layer is not left offset.
                        drawContext.transform.translate(blurPadding.toFloat(), blurPadding.toFloat())
                        try {
                            backdrop.draw(this, source)
                        } finally {
                            drawContext.transform.translate(
                                -blurPadding.toFloat(),
                                -blurPadding.toFloat()
                            )
                        }
                    }
                }
                drawLayer(menuContentLayer)
                val backSurfaceLayer = backSurfaceSourceLayer
                // A back surface is recorded only while blending is active. Its alpha follows the
                // clamped collapse value, so it fades in as `mergeAlpha` rises from 0 to 1.
                if (backSurfaceLayer != null && mergeSource != null && mergeAlpha > 0f) {
                    backSurfaceLayer.record(
                        density = density,
                        layoutDirection = layoutDirection,
                        size = IntSize(size.width.toInt(), size.height.toInt())
                    ) {
                        mergeSource.draw(this, source)
                    }
                    backSurfaceLayer.alpha = mergeAlpha
                    drawLayer(backSurfaceLayer)
                }
            }

            // These tint layers replace what `sdkEdge` supplies on API 33 and above, and are drawn
            // over the surface, backdrop and merge layer.
            if (!supportsSdkEffect) {
                drawRect(refractionBase, blendMode = BlendMode.Luminosity)
                drawRect(refractionOverlay, blendMode = BlendMode.Overlay)
                if (themeTint.alpha > 0f) {
                    drawRect(themeTint, blendMode = BlendMode.Color)
                }
            }

            val fadeLayer = collapseFadeLayer
            // The fade layer is drawn only during an active collapse blend and scales with the
            // same `mergeAlpha` as the back surface.
            if (fadeLayer != null && mergeAlpha > 0f) {
                val outline = shape.createOutline(size, layoutDirection, density)
                fadeLayer.record(
                    density = density,
                    layoutDirection = layoutDirection,
                    size = IntSize(
                        size.width.toInt() + edgeFadeLayerPadding * 2,
                        size.height.toInt() + edgeFadeLayerPadding * 2
                    )
                ) {
                    drawContext.transform.translate(
                        edgeFadeLayerPadding.toFloat(),
                        edgeFadeLayerPadding.toFloat()
                    )
                    try {
                        // A stroke is centered on the outline, so a width of twice the spread
                        // reaches `edgeFadeSpreadPx` inside the shape before blurring.
                        drawOutline(
                            outline = outline,
                            color = Color.Black,
                            style = Stroke(width = edgeFadeSpreadPx * 2f)
                        )
                    } finally {
                        drawContext.transform.translate(
                            -edgeFadeLayerPadding.toFloat(),
                            -edgeFadeLayerPadding.toFloat()
                        )
                    }
                }
                fadeLayer.alpha = mergeAlpha
                drawLayer(fadeLayer)
            }

            // Menu content is drawn after the material and fade, so the edge erase does not reach
            // it.
            drawContent()
        }
        .graphicsLayer {
            // A second offscreen buffer keeps the spotlight and content compositing separate from
            // the material layers above.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            // The spotlight is drawn before the content, so it sits beneath the menu items.
            spotlightDraw?.invoke(this)
            drawContent()
        }
    // `contentSource` wraps this menu's content layer and coordinates, so another menu can pass it
    // in as `mergeSource` and blend this material.
    return CouiMenuMaterial(
        drawing = modifier,
        input = spotlightSource,
        source = source
    )
}
