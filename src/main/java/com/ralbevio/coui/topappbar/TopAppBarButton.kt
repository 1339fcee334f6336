/*
 * Draws a compact glass button for the top app bar on the toolbar backdrop supplied by
 * composition, and throws if no backdrop is present. It measures itself and chooses a capsule or
 * circle shape, and from that choice derives the material, contour, shadow and clip from the
 * style. One touch-plus-press transform is applied in four places: the content's graphicsLayer,
 * the spotlight overlay, the contour pass and the rect given to couiFloatingSurface. Content is
 * recorded into a GraphicsLayer, which is handed to the floating surface, and clicks go through a
 * shared interaction source that also drives toolbar feedback.
 */
package com.ralbevio.coui.topappbar

import android.graphics.Paint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.couiFloatingSurface
import com.ralbevio.coui.effect.couiToolbarFeedback
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.theme.Coui
import com.ralbevio.coui.theme.ProvideCouiContent

/**
 * 顶栏溢出、提交文本等紧凑按钮共用的玻璃实现。
 *
 * 按钮会根据测得的尺寸自动切换为圆形或胶囊 Drawable，尺寸未知时按 [text] 判断。
 */
@Composable
@CouiExperimental
internal fun TopAppBarButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    enabled: Boolean = true,
    text: Boolean = false,
    renderer: CouiFloatingRenderer = remember { CouiFloatingRenderer.standalone() },
    style: CouiToolbarStyle = CouiTopAppBarButtonDefaults.style(),
    themeTint: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit,
) {
    // A missing LocalCouiToolbarBackdrop raises IllegalStateException, so this button can only be
    // composed under a toolbar that provides one.
    val backdrop = LocalCouiToolbarBackdrop.current ?: error("顶栏按钮必须位于顶栏效果作用域内")
    val dark = style.dark
    val contourGlowEnabled = style.contourGlowEnabled
    // Stays IntSize.Zero until the first layout reports a size through onSizeChanged, so the first
    // frame cannot use the measured shape.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // True selects the capsule. Until measured, the text flag decides. After that, 60x40 gives
    // true and 40x40 gives false. Structural equality means only a flip of the boolean reaches
    // readers, not every size change. The key on text rebuilds the derivation when the flag
    // changes.
    val drawableShape by remember(text) {
        derivedStateOf(structuralEqualityPolicy()) {
            when {
                size == IntSize.Zero -> text
                size.width != size.height -> true
                else -> false
            }
        }
    }
    val shape = if (drawableShape) style.capsuleShape else style.circleShape
    val materialSource = remember(style, drawableShape) { style.material(drawableShape) }
    // A specified themeTint replaces only the material's theme tint, and every other material
    // parameter comes from the style.
    val animatedMaterial = remember(materialSource, themeTint) {
        if (themeTint.isSpecified) {
            materialSource.copy(themeTint = themeTint)
        } else {
            materialSource
        }
    }
    // contourStyle is null when the style supplies no contour factory. The require throws
    // IllegalArgumentException if the factory returns the Menu preset for either shape.
    val contourStyle = remember(drawableShape, style) { style.contourStyle?.invoke(drawableShape) }
    require(contourStyle != CouiContourStyle.Menu) {
        "顶栏 Drawable 轮廓不可使用菜单组合预设"
    }
    // A contour object exists only when glow is enabled and a contour style was produced.
    // Otherwise the beforeContent lambda below is null.
    val animatedContour = remember(contourGlowEnabled, contourStyle) {
        if (contourGlowEnabled && contourStyle != null) {
            CouiContour(style = contourStyle)
        } else {
            null
        }
    }
    // A single anti-aliased Paint is kept per contour and reused on every draw, and only its
    // shader is replaced each time.
    val contourPaint = remember(animatedContour) {
        if (animatedContour != null) Paint(Paint.ANTI_ALIAS_FLAG) else null
    }
    val flatMaterial = remember(animatedMaterial, contourStyle) {
        if (contourStyle == null) {
            animatedMaterial
        } else {
            // 有轮廓时由轮廓纹理绘制边缘，底板材质去掉自身的边缘参数。
            animatedMaterial.copy(edgeAlpha = 0f, edgeWidthDp = 0f)
        }
    }
    val animatedShadow = remember(style, drawableShape) { style.shadow(drawableShape) }
    // Receives the Row's content through record in drawWithContent and is passed to
    // couiFloatingSurface as its layer.
    val layer = rememberGraphicsLayer()
    val touchMotion = rememberCouiTouchMotion(expanded = enabled)
    val pressMotion = rememberCouiPressMotion()
    // Shared by couiToolbarFeedback and clickable, so pressing the button also drives the feedback
    // effect.
    val spotlightInteraction = remember { MutableInteractionSource() }
    // drawSpotlight can be null. When it is, only the modifier is applied and no overlay is drawn.
    val (spotlightModifier, drawSpotlight) = rememberCouiSpotlight(
        enabled = enabled,
        preset = SpotlightPreset.OpaqueSmall2,
        dark = dark,
    )
    val contentColor = style.contentColor
    // Minimum interactive size applies first. Then the box is 40dp square for icons, or at least
    // 60dp wide and 40dp tall for text.
    Box(
        modifier = modifier
            .then(Coui.defaultStyle.minimumInteractiveComponentSize())
            .then(
                if (text) {
                    Modifier.widthIn(min = 60.dp).height(40.dp)
                } else {
                    Modifier.size(40.dp)
                },
            )
            .onSizeChanged { size = it }
            .drawWithCache {
                // The clip path is built from the current shape and draw size inside the cache,
                // and is rebuilt when the cache is invalidated, for example on resize.
                val clip = Path().apply {
                    addOutline(shape.createOutline(this@drawWithCache.size, layoutDirection, this@drawWithCache))
                }
                onDrawWithContent {
                    drawContent()
                    // The spotlight is painted after the content, so it overlays it.
                    if (drawSpotlight != null) {
                        // 聚光效果跟随按压与触摸位移、缩放，并裁剪到按钮形状内。
                        withTransform({
                            translate(touchMotion.translationX.value, touchMotion.translationY.value)
                            scale(
                                touchMotion.scaleX.value + pressMotion.scale.value - 1f,
                                touchMotion.scaleY.value + pressMotion.scale.value - 1f,
                                center,
                            )
                        }) {
                            clipPath(clip) {
                                drawSpotlight(this)
                            }
                        }
                    }
                }
            }
            .couiFloatingSurface(
                backdrop = backdrop,
                renderer = renderer,
                material = flatMaterial,
                shadow = animatedShadow,
                shape = shape,
                contentLayer = layer,
                contourGlowEnabled = contourGlowEnabled,
                foregroundComposition = true,
                beforeContent = if (animatedContour != null && contourPaint != null) {
                    { clip ->
                        contourPaint.shader = animatedContour.shader(
                            this.size,
                            density,
                            this.size.minDimension / 2f,
                            if (drawableShape) 1f else 2f,
                            Color.Transparent,
                            animatedMaterial.innerGlowAlpha,
                            animatedMaterial.edgeAlpha,
                            1f,
                            animatedMaterial.edgeWidthDp * density,
                            innerGlowScale = animatedMaterial.innerGlowScale,
                        )
                        // The shader is rebuilt every draw from the current size, using half the
                        // smaller side as radius and 1f for capsule or 2f for circle. The same
                        // transform as the spotlight keeps the contour aligned with the moving
                        // content.
                        withTransform({
                            translate(touchMotion.translationX.value, touchMotion.translationY.value)
                            scale(
                                touchMotion.scaleX.value + pressMotion.scale.value - 1f,
                                touchMotion.scaleY.value + pressMotion.scale.value - 1f,
                                center,
                            )
                        }) {
                            clipPath(clip) {
                                val canvas = drawContext.canvas.nativeCanvas
                                // Covering the full bounds is enough, because clipPath limits the
                                // shader to the shape outline.
                                canvas.drawRect(0f, 0f, this.size.width, this.size.height, contourPaint)
                            }
                        }
                    }
                } else {
                    null
                },
            ) {
                // Describes the surface's moved geometry: the measured size offset by touch
                // translation, the combined scales, and the same 1f or 2f shape argument as the
                // contour.
                CouiFloatingSurface(
                    Rect(
                        Offset(touchMotion.translationX.value, touchMotion.translationY.value),
                        Size(size.width.toFloat(), size.height.toFloat()),
                    ),
                    touchMotion.scaleX.value + pressMotion.scale.value - 1f,
                    touchMotion.scaleY.value + pressMotion.scale.value - 1f,
                    if (drawableShape) 1f else 2f,
                )
            },
    ) {
        // Icon buttons fill the 40dp box. Text buttons carry their own minimum size and 12dp
        // horizontal padding.
        Row(
            modifier = Modifier
                .then(
                    if (text) {
                        Modifier.widthIn(min = 60.dp).height(40.dp)
                    } else {
                        Modifier.fillMaxSize()
                    },
                )
                .graphicsLayer {
                    // These values are read inside the graphicsLayer block, so motion changes
                    // update the layer without recomposing.
                    translationX = touchMotion.translationX.value
                    translationY = touchMotion.translationY.value
                    // Touch and press scales are combined additively around 1. For example, touch
                    // 1.05 with press 0.95 gives 1.05 + 0.95 - 1 = 1.0.
                    scaleX = touchMotion.scaleX.value + pressMotion.scale.value - 1f
                    scaleY = touchMotion.scaleY.value + pressMotion.scale.value - 1f
                }
                .couiTouchMotion(touchMotion, enabled)
                .couiPressMotion(pressMotion, enabled)
                .then(spotlightModifier)
                .drawWithContent {
                    // The content is drawn only into the recorded layer, which the floating
                    // surface consumes. It is recorded after the graphicsLayer transform and
                    // before the clip below.
                    layer.record {
                        this@drawWithContent.drawContent()
                    }
                }
                .clip(shape)
                .couiToolbarFeedback(
                    dark = dark,
                    interactionSource = spotlightInteraction,
                    enabled = enabled,
                )
                .clickable(
                    interactionSource = spotlightInteraction,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .then(if (text) Modifier.padding(horizontal = 12.dp) else Modifier),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When disabled, content alpha is scaled by 0.38, so an opaque colour drops to alpha
            // 0.38.
            ProvideCouiContent(
                color = if (enabled) contentColor else contentColor.copy(alpha = contentColor.alpha * 0.38f),
                textStyle = style.textStyle,
            ) {
                content()
            }
        }
    }
}
