/*
 * Builds the toolbar's search surface as a private composable. It reads the backdrop, overlay and
 * style from toolbar composition locals, then combines clipping, tap handling, touch deformation,
 * press motion, a floating backdrop fragment and a spotlight into one modifier chain around a
 * centered Box. The layout pass writes the measured size and window coordinates into remembered
 * state, which feeds back into the fragment and the overlay. Content reaches a graphics layer
 * through LocalBackdropSourceLayer, and that layer's render effect follows contentRenderEffect.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.IntSize

import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.theme.ProvideCouiContent

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun SearchSurface(
    modifier: Modifier,
    renderer: CouiFloatingRenderer,
    capsule: Boolean,
    enabled: Boolean,
    interactive: Boolean,
    deform: Boolean,
    onClick: ((Offset) -> Unit)? = null,
    contentRenderEffect: RenderEffect? = null,
    content: @Composable () -> Unit,
) {
    // requireNotNull throws when no enclosing toolbar has provided a backdrop or overlay, so this
    // surface must be composed inside one that does.
    val backdrop = requireNotNull(LocalCouiToolbarBackdrop.current)
    val couiOverlay = requireNotNull(LocalCouiToolbarOverlay.current)
    val style = LocalCouiToolbarStyle.current
    val isDark = style.dark
    val contourGlowEnabled = style.contourGlowEnabled
    // shaderSize starts at IntSize.Zero, so the floating fragment sees a zero size until the first
    // layout pass records the real size.
    var shaderSize by remember { mutableStateOf(IntSize.Zero) }
    var searchCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val shape = style.capsuleShape
    // material is rebuilt only when style or capsule changes, and shadow only when style changes.
    val material = remember(style, capsule) { style.material(capsule) }
    val shadow = remember(style) { style.shadow(true) }
    val backdropLayer = rememberGraphicsLayer()

    // SideEffect runs after every successful composition, so the layer always carries the latest
    // contentRenderEffect, and a null value clears any earlier effect.
    SideEffect {
        backdropLayer.renderEffect = contentRenderEffect
    }

    val touchMotion = rememberCouiTouchMotion(deform = deform)
    val pressMotion = rememberCouiPressMotion()
    val (spotlightModifier, drawSpotlight) = rememberCouiSpotlight(
        active = interactive,
        preset = SpotlightPreset.OpaqueMedium2,
        isDark = isDark,
    )
    val pressInteractionSource = remember { MutableInteractionSource() }
    // Only the content color depends on enabled, and a disabled surface multiplies its alpha by
    // 0.38, so an opaque 1.0 becomes 0.38. Motion and spotlight are gated by interactive instead.
    val contentColor = style.contentColor.copy(
        alpha = if (enabled) style.contentColor.alpha else style.contentColor.alpha * 0.38f,
    )

    ProvideCouiContent(contentColor, style.textStyle) {
        val baseModifier = modifier
            .graphicsLayer { clip = false }
            .clip(shape)
            .then(
                if (onClick != null) Modifier.pointerInput(onClick) {
                    detectTapGestures(onTap = onClick)
                } else Modifier
            )
            .then(touchMotion.modifier)
            .couiPressMotion(
                pressMotion = pressMotion,
                interactionSource = pressInteractionSource,
                enabled = interactive,
            )
            .couiFloatingFragment(
                backdrop = backdrop,
                renderer = renderer,
                shape = shape,
                material = material,
                shadow = shadow,
                motion = pressMotion,
                size = shaderSize,
                enabled = interactive,
            )
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // shaderSize is read while the modifier chain is built, so a changed size here
                // triggers recomposition, and the fragment then receives the new size.
                shaderSize = IntSize(placeable.width, placeable.height)
                layout(placeable.width, placeable.height) {
                    placeable.place(0, 0)
                    // The coordinates are captured during placement and read lazily by the
                    // overlay's globalPosition lambda, which falls back to Offset.Zero before the
                    // first placement.
                    searchCoordinates = coordinates
                }
            }
            .then(spotlightModifier)
            .drawWithCache {
                onDrawWithContent {
                    drawContent()
                    // The spotlight is drawn after the content, so it sits above it.
                    drawSpotlight(this)
                }
            }

        Box(
            baseModifier
                .then(
                    if (deform) {
                        // The overlay is attached only when deform is true. It follows the same
                        // hover scale and local touch position that touchMotion supplies.
                        couiOverlay.overlay(
                            backdrop = backdrop,
                            row = 2,
                            material = material,
                            tintColor = Color.Unspecified,
                            shADampingRatio = 0.84f,
                            shADampingOvershootRatio = 0.54f,
                            shADampingUndershootRatio = 1.0f,
                            hoverScale = touchMotion.scale,
                            globalPosition = { searchCoordinates?.boundsInWindow()?.topLeft ?: Offset.Zero },
                            localPosition = touchMotion::localPosition,
                        )
                    } else {
                        Modifier
                    }
                )
                .graphicsLayer {
                    alpha = pressMotion.alpha
                    // Touch and press scales multiply, so 1.05 and 0.95 give about 0.9975.
                    scaleX = touchMotion.scale * pressMotion.scale
                    scaleY = touchMotion.scale * pressMotion.scale

                    if (!contourGlowEnabled) {
                        // Without contour glow, the layer is composited offscreen before alpha is
                        // applied, so overlapping content fades as one image.
                        compositingStrategy = CompositingStrategy.Offscreen
                    }
                },
            contentAlignment = Alignment.Center,
            propagateMinConstraints = true,
        ) {
            // Content that draws the backdrop source can find backdropLayer through this local.
            CompositionLocalProvider(LocalBackdropSourceLayer provides backdropLayer) {
                content()
            }
        }
    }
}
