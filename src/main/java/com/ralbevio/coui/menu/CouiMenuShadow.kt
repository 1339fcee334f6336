/*
 * Bundles the drawing and surface modifiers so they travel together as one value.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.Modifier
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.shadow.ShadowContext
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.CouiShadowDefaults
import com.ralbevio.coui.effect.CouiShadowOutline
import com.ralbevio.coui.effect.CouiShadowRenderer
import com.ralbevio.coui.motion.CouiTouchMotion

data class CouiMenuShadow(
    val drawing: Modifier,
    val surface: Modifier,
)

/*
 * Draws a soft shadow behind a menu surface and returns it as two modifiers. Below Android 14 it
 * uses Compose's drop-shadow painter with a fixed radius and offset, carried in the second
 * modifier while the first stays empty. From Android 14 up, the first modifier records the child's
 * coordinates and draws before its content, and the second records the parent's coordinates. The
 * draw maps the clipped band from parent to child space and hands it to CouiShadowRenderer on the
 * native canvas.
 */
/**
 * Call from composition; the first returned modifier belongs on the node that shows the shadow,
 * and the second on an ancestor whose space the band is measured in.
 */
@Composable
internal fun rememberCouiMenuShadow(
    shape: Shape,
    motion: CouiMenuMotion,
    touchMotion: CouiTouchMotion,
    transitionProgress: (() -> Float)? = null,
    parentTouchMotion: CouiTouchMotion? = null,
    nodeAlpha: () -> Float = { motion.frame.alpha },
    outlineAlpha: () -> Float = { 1f },
    clipTop: Float = 0f,
    clipHeight: Float = Float.POSITIVE_INFINITY
): CouiMenuShadow {
    val menuDark = LocalCouiMenuStyle.current.isDark
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Alpha is 0.24 in dark style or 0.12 in light, times outlineAlpha clamped to 0..1; it is
        // read at composition, so changes arrive only on recomposition.
        val shadow = Shadow(
            radius = 12.dp,
            color = Color.Black.copy(
                alpha = (if (menuDark) 0.24f else 0.12f) *
                    outlineAlpha().coerceIn(0f, 1f)
            ),
            offset = DpOffset(0.dp, 3.dp)
        )
        val modifier = remember(shape, shadow) {
            Modifier.drawWithCache {
                val painter = ShadowContext().createDropShadowPainter(
                    shape = shape,
                    shadow = shadow
                )
                onDrawBehind {
                    painter.apply { draw(size = size) }
                }
            }
        }
        // The child slot is a plain Modifier here, so no coordinates are tracked on this path.
        return CouiMenuShadow(Modifier, modifier)
    }

    val shadowRenderer = remember { CouiShadowRenderer() }
    val density = LocalDensity.current
    val radius = with(density) { LocalCouiMenuStyle.current.resolvedRadius.toPx() }
    val shadowSpec = CouiShadowDefaults.menu(menuDark)
    // roundToPx gives whole pixels, and adding 1f makes the sum a Float one pixel higher when
    // parentTouchMotion is present, e.g. 8 px becomes 9f.
    val elevation = with(density) { shadowSpec.elevation.roundToPx() } +
        if (parentTouchMotion != null) 1f else 0f
    val lightY = with(density) { shadowSpec.lightY.roundToPx() }.toFloat()
    val lightZ = with(density) { shadowSpec.lightZ.roundToPx() }.toFloat()
    val lightRadius = with(density) { shadowSpec.lightRadius.roundToPx() }.toFloat()
    val ambientColor = shadowSpec.color.toArgb()

    // neverEqualPolicy counts every layout callback as a change even with the same coordinates
    // object, so the draw block reruns after each reposition.
    var childCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }
    var parentCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }
    val drawWithContent: ContentDrawScope.() -> Unit = remember(
        motion,
        parentTouchMotion,
        touchMotion,
        transitionProgress,
        nodeAlpha,
        outlineAlpha,
        clipHeight,
        clipTop,
        shadowRenderer,
        ambientColor,
        elevation,
        lightY,
        lightZ,
        lightRadius,
        radius
    ) {
        {
            val frame = motion.frame
            // Without a parent the scales multiply: 1.0 × 0.98 = 0.98. With a parent the child's
            // press is added as an offset from 1: 1.0 × 0.95 + 0.98 − 1 = 0.93.
            val scaleX = if (parentTouchMotion == null) {
                frame.scale * touchMotion.scaleX.value
            } else {
                frame.scale * parentTouchMotion.scaleX.value +
                    touchMotion.scaleX.value - 1f
            }
            val scaleY = if (parentTouchMotion == null) {
                frame.scale * touchMotion.scaleY.value
            } else {
                frame.scale * parentTouchMotion.scaleY.value +
                    touchMotion.scaleY.value - 1f
            }
            val translation = frame.translation +
                Offset(
                    touchMotion.translationX.value +
                        (parentTouchMotion?.translationX?.value ?: 0f),
                    touchMotion.translationY.value +
                        (parentTouchMotion?.translationY?.value ?: 0f)
                )
            transitionProgress?.invoke()
            val shadowAlpha = nodeAlpha().coerceIn(0f, 1f) * outlineAlpha().coerceIn(0f, 1f)
            val child = childCoordinates
            val parent = parentCoordinates
            // A 300 px tall node with clipHeight 120 gives 120; the default infinite clipHeight
            // gives size.height, and negatives clamp to 0, which skips the shadow.
            val layoutSourceHeight = minOf(size.height, clipHeight).coerceAtLeast(0f)
            // Any failing check skips only the shadow; drawContent still runs. Scale and
            // translation serve only as checks here.
            if (
                child != null &&
                child.isAttached &&
                parent != null &&
                parent.isAttached &&
                scaleX > 0f &&
                scaleY > 0f &&
                translation.isFinite &&
                size.width > 0f &&
                layoutSourceHeight > 0f
            ) {
                // Top edge of the visible (clipped) region in the parent's space
                val clipOrigin = Offset(0f, clipTop)
                val localTopLeft = child.localPositionOf(
                    parent,
                    clipOrigin
                )
                val localTopRight = child.localPositionOf(
                    parent,
                    clipOrigin + Offset(size.width, 0f)
                )
                val localBottomLeft = child.localPositionOf(
                    parent,
                    clipOrigin + Offset(0f, layoutSourceHeight)
                )
                // Ratio of mapped to layout width: corners mapped 190 px apart on a 200 px wide
                // node give 0.95; originY does the same for the band height.
                val originX = (localTopRight.x - localTopLeft.x) / size.width
                val originY = (localBottomLeft.y - localTopLeft.y) / layoutSourceHeight
                val windowTopLeft = parent.localToWindow(clipOrigin)
                // The canvas moves to the mapped top-left so the renderer draws from 0,0, and
                // restore puts it back so content is not shifted.
                drawContext.canvas.nativeCanvas.save()
                drawContext.canvas.nativeCanvas.translate(
                    localTopLeft.x,
                    localTopLeft.y
                )
                // lightY is reduced by clipTop so the light stays measured from the band's top
                // edge.
                shadowRenderer.draw(
                    drawContext.canvas.nativeCanvas,
                    0,
                    size.width,
                    layoutSourceHeight,
                    originX,
                    originY,
                    windowTopLeft.x,
                    windowTopLeft.y,
                    shadowAlpha,
                    ambientColor,
                    elevation,
                    lightY - clipTop,
                    lightZ,
                    lightRadius,
                    CouiShadowOutline.RoundRect,
                    radius,
                    false
                )
                drawContext.canvas.nativeCanvas.restore()
            }
            // Content is drawn after the shadow, so it covers it.
            drawContent()
        }
    }
    return CouiMenuShadow(
        Modifier.onGloballyPositioned {
            childCoordinates = it
        }.drawWithContent(drawWithContent),
        Modifier.onGloballyPositioned {
            parentCoordinates = it
        }
    )
}
