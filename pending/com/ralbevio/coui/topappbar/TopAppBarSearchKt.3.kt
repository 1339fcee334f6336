/*
 * Builds a floating search surface from two stacked boxes that share one graphics layer and one
 * set of motion values. The outer box writes its layout coordinates and size into the caller's
 * states, then draws the optional overlay over its content. It also applies couiFloatingSurface
 * with a lambda that reads those motions and the size state. The inner box gives the content the
 * same translation and scale, records its drawing into the layer, clips to the shape and
 * optionally handles clicks. The stored coordinates are also passed on to the click action.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntSize

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.effect.couiFloatingSurface
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion

// Floating search surface with touch and press motion, holding a clipped content box.
@Composable
internal fun SearchSurfaceContent(
    modifier: Modifier,
    shape: Shape,
    drawOverlay: (DrawScope.() -> Unit)?,
    touchMotion: CouiTouchMotion,
    pressMotion: CouiPressMotion,
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    material: CouiFloatingMaterial,
    shadow: CouiFloatingShadow,
    layer: GraphicsLayer,
    surfaceActive: Boolean,
    coordinatesState: MutableState<LayoutCoordinates?>,
    sizeState: MutableState<IntSize>,
    motionEnabled: Boolean,
    contentModifier: Modifier,
    onClick: ((SharedTransitionScope) -> Unit)?,
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    content: @Composable () -> Unit,
) {
    // Coordinates and size are written before any drawing modifiers, so the floating lambda and
    // the click action read values from the latest layout pass.
    val surfaceModifier = modifier
        .onGloballyPositioned { coordinates ->
            coordinatesState.value = coordinates
        }
        .onSizeChanged { size ->
            sizeState.value = size
        }
        .drawWithCache {
            // The outline path is built in the cache block, so it is rebuilt only when size,
            // layout direction or density change, not on every frame.
            val outlinePath = Path().apply {
                addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache))
            }
            // Motion values are read in the draw lambda rather than the cache block, so animation
            // triggers a redraw without rebuilding the path.
            onDrawWithContent {
                // Content is drawn first so the overlay lands on top of it.
                drawContent()
                // The overlay follows the touch and press motion and stays inside the surface shape.
                if (drawOverlay != null) {
                    withTransform({
                        translate(
                            touchMotion.translationX.value,
                            touchMotion.translationY.value,
                        )
                        // Touch and press scales are combined by adding their offsets from 1, not
                        // by multiplying. For example, 1.05 and 0.95 give 1.0. The default pivot
                        // is the centre of the draw area.
                        scale(
                            scaleX = touchMotion.scaleX.value + pressMotion.scale.value - 1f,
                            scaleY = touchMotion.scaleY.value + pressMotion.scale.value - 1f,
                        )
                    }) {
                        // The clip sits inside the transform, so the shape moves and scales
                        // together with the overlay.
                        clipPath(outlinePath, clipOp = ClipOp.Intersect) {
                            drawOverlay()
                        }
                    }
                }
            }
        }
    // The lambda defers reading, so sizeState is read when couiFloatingSurface calls it, not at
    // composition.
    val floating = { searchSurfaceFloating(touchMotion, pressMotion, sizeState) }

    Box(
        modifier = surfaceModifier.couiFloatingSurface(
            backdrop,
            renderer,
            material,
            shadow,
            shape,
            layer,
            surfaceActive,
            true,
            floating = floating,
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        // matchParentSize takes the outer box's size without taking part in its measurement.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    // These values use the same formula as the overlay transform, so content and
                    // overlay stay aligned. Reading them in the layer block updates them without
                    // recomposition.
                    translationX = touchMotion.translationX.value
                    translationY = touchMotion.translationY.value
                    scaleX = touchMotion.scaleX.value + pressMotion.scale.value - 1f
                    scaleY = touchMotion.scaleY.value + pressMotion.scale.value - 1f
                }
                .couiTouchMotion(touchMotion, motionEnabled)
                .couiPressMotion(pressMotion, motionEnabled)
                .then(contentModifier)
                .drawWithContent {
                    // Nothing is drawn directly to this canvas. The content shows only where the
                    // shared layer is drawn, and that layer is also passed to couiFloatingSurface.
                    layer.record {
                        this@drawWithContent.drawContent()
                    }
                }
                .clip(shape)
                .then(if (onClick != null) {
                    // Because indication is null, no default ripple is drawn. While enabled is
                    // false, clicks are ignored.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.Button,
                    ) {
                        // coordinatesState holds null until the outer box has been positioned at
                        // least once.
                        searchSurfaceClickAction(onClick, sharedTransitionScope, touchMotion, coordinatesState)
                    }
                } else {
                    // Without onClick, the box gets neither a click handler nor the Button role.
                    Modifier
                }),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}
