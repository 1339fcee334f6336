/*
 * Lays out a top app bar whose toolbar content sits under a search bar that grows from a 40 dp
 * pill to the full available width as motion progress goes from 0 to 1. A blur layer behind it is
 * strongest halfway through that change. Everything runs through one CouiTopAppBarSearchState. Its
 * motion values drive sizes and alphas, and callbacks in the layout write measured positions and
 * visibility flags back into it. The SideEffect must capture expandedWidth first, because the
 * overlay is composed only once that width is above zero.
 */
package com.ralbevio.coui.topappbar

import android.graphics.Shader
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LayerOutsets
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.RenderEffect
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
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.clickable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.effect.couiFloatingSurface
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.lookaheadScopeCoordinates
import com.ralbevio.coui.effect.CouiFloatingSurface

/*
 * Content shown inside the search bar's BoxWithConstraints: the expanded width
 * sync, the toolbar content with its alpha layer and the search pair overlay.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun BoxWithConstraintsScope.TopBarSearchContent(
    visible: Boolean,
    state: CouiTopAppBarSearchState,
    endPadding: Dp,
    title: @Composable () -> Unit,
    action: (@Composable () -> Unit)?,
    enabled: Boolean,
    onActionClick: (() -> Unit)?,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    placeholder: String,
    focusRequester: FocusRequester,
    focusPending: Boolean,
    onFocused: () -> Unit,
    trailingIcon: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Available width minus the end padding, in pixels, clamped so it never goes below zero. For
    // example, maxWidth 1080 and endPadding 16 dp at density 3 gives 1080 - 48 = 1032.
    val maxWidthPx = (constraints.maxWidth - with(density) { endPadding.roundToPx() }).coerceAtLeast(0).toFloat()

    // Keep the expanded width in sync with the available width.
    SideEffect {
        // The width is rewritten only while the motion is expanded, or when no width has been
        // captured yet. In the middle of the morph it keeps its earlier value.
        if (state.motion.expanded || state.expandedWidth == 0f) {
            state.expandedWidth = maxWidthPx
        }
    }

    // ── Toolbar content — hidden from accessibility while expanded and faded by the toolbar alpha.
    Box(
        modifier = Modifier
            .then(if (state.motion.expanded) Modifier.clearAndSetSemantics {} else Modifier)
            .graphicsLayer {
                // toolbarAlpha is read inside the graphicsLayer block, so a change in alpha
                // updates the layer without recomposing content().
                alpha = state.motion.toolbarAlpha
            },
    ) {
        title()
    }

    // ── Search bar overlay ────────────────────────────────────────────────────
    // Rendered in the shared-transition overlay above the toolbar while the
    // search bar is present.
    // On a pass where expandedWidth is still 0, nothing is drawn here. The SideEffect above fills
    // in the width after composition.
    if (visible && state.motion.present && state.expandedWidth > 0f) {
        // checkNotNull throws IllegalStateException if no overlay scope is provided above this
        // composable.
        val overlayScope = checkNotNull(LocalCouiToolbarOverlay.current)
        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

        // expandedWidth was pre-captured by SideEffect before the animation starts.
        val eWidth = state.expandedWidth
        val collapsedWidth = with(density) { 40.dp.roundToPx() }.toFloat()
        // Worked example with collapsedWidth 120 px and eWidth 1032: progress 0.5 gives a bar
        // width of 120 + 912 × 0.5 = 576. The max() keeps the width at least 120 even if progress
        // drops below 0.
        val progress = state.motion.progress

        // Immediate bar width morph
        val searchBarWidth = max(collapsedWidth, collapsedWidth + (eWidth - collapsedWidth) * progress)
        // Blur strength peaks mid-way and is zero at both ends of the morph
        val fadeBeyond = max(0f, 1f - abs(1f - progress - 0.5f) * 2f)
        // fadeBeyond is 1 at progress 0.5, giving 30 px. At progress 0.25 it is 1 - 0.25 × 2 =
        // 0.5, giving 15 px. At 0 or 1 it is 0.
        val blurRadiusPx = fadeBeyond * 30f

        // Blur effect for the input while the bar grows; null when no blur is needed.
        val blurRenderEffect = remember(blurRadiusPx) {
            // The effect is keyed on the radius, so it is rebuilt for every new radius. It is null
            // at both ends of the morph. DECAL treats pixels outside the layer as transparent, so
            // the edges do not smear.
            if (blurRadiusPx > 0f) {
                android.graphics.RenderEffect
                    .createBlurEffect(blurRadiusPx, blurRadiusPx, Shader.TileMode.DECAL)
                    .asComposeRenderEffect()
            } else null
        }

        // This end padding matches the one subtracted in maxWidthPx, so a fully grown bar ends
        // exactly where the measured width ends. The overlay is always drawn above the toolbar at
        // z-index 1. The bar grows from the 40 dp search button at the end toward the start.
        TopAppBarSearchPair(
            modifier = with(overlayScope) {
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = endPadding)
                    .width(with(density) { searchBarWidth.toDp() })
                    .height(40.dp)
                    .renderInSharedTransitionScopeOverlay(zIndexInOverlay = 1f, renderInOverlay = { true })
            },
            fullWidth = eWidth,
            progress = progress,
            enabled = enabled,
            active = state.motion.expanded,
            deform = enabled && !state.motion.running,
            animating = state.motion.running,
            capsule = true,
            contentRenderEffect = blurRenderEffect,
            action = action ?: {},
            onActionClick = onActionClick,
        ) { inputWidth ->
            SearchInput(
                query = query,
                onQueryChange = onQueryChange,
                onSearch = onSearch,
                placeholder = placeholder,
                requester = focusRequester,
                enabled = enabled,
                active = state.motion.expanded,
                progress = progress,
                fullWidth = inputWidth,
                rtl = isRtl,
                focusPending = focusPending,
                onFocused = onFocused,
                trailingIcon = trailingIcon,
            )
        }
    }
}

/*
 * Builds the toolbar's search surface as a private composable. It reads the backdrop, overlay and
 * style from toolbar composition locals, then combines clipping, tap handling, touch deformation,
 * press motion, a floating backdrop fragment and a spotlight into one modifier chain around a
 * centered Box, which SearchSurfaceContent builds. The layout pass writes the measured size and
 * coordinates into remembered state, which feeds back into the surface and the click. Content is
 * recorded into a graphics layer whose render effect follows contentRenderEffect.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun SearchSurface(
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
    // shaderSize starts at IntSize.Zero, so the floating surface sees a zero size until the first
    // layout pass records the real size.
    val shaderSize = remember { mutableStateOf(IntSize.Zero) }
    val searchCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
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

    val touchMotion = rememberCouiTouchMotion(expanded = deform)
    val pressMotion = rememberCouiPressMotion()
    val (spotlightModifier, drawSpotlight) = rememberCouiSpotlight(
        enabled = interactive,
        preset = SpotlightPreset.OpaqueMedium2,
        dark = isDark,
    )
    val pressInteractionSource = remember { MutableInteractionSource() }
    // Only the content color depends on enabled, and a disabled surface multiplies its alpha by
    // 0.38, so an opaque 1.0 becomes 0.38. Motion and spotlight are gated by interactive instead.
    val contentColor = style.contentColor.copy(
        alpha = if (enabled) style.contentColor.alpha else style.contentColor.alpha * 0.38f,
    )

    ProvideCouiContent(contentColor, style.textStyle) {
        // SearchSurfaceContent builds the surface; the spotlight feeds on its content box and
        // draws as its overlay.
        SearchSurfaceContent(
            modifier = modifier,
            shape = shape,
            drawOverlay = drawSpotlight,
            touchMotion = touchMotion,
            pressMotion = pressMotion,
            backdrop = backdrop,
            renderer = renderer,
            material = material,
            shadow = shadow,
            layer = backdropLayer,
            surfaceActive = contourGlowEnabled,
            coordinatesState = searchCoordinates,
            sizeState = shaderSize,
            motionEnabled = interactive,
            contentModifier = spotlightModifier,
            onClick = onClick,
            interactionSource = pressInteractionSource,
            enabled = interactive,
            sharedTransitionScope = couiOverlay,
            content = content,
        )
    }
}


/*
 * Builds a floating search surface from two stacked boxes that share one graphics layer and one
 * set of motion values. The outer box writes its layout coordinates and size into the caller's
 * states, then draws the optional overlay over its content. It also applies couiFloatingSurface
 * with a lambda that reads those motions and the size state. The inner box gives the content the
 * same translation and scale, records its drawing into the layer, clips to the shape and
 * optionally handles clicks. The stored coordinates are also passed on to the click action.
 */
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
    onClick: ((Offset) -> Unit)?,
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
    val floating = { searchSurfaceFrame(touchMotion, pressMotion, sizeState) }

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
            surface = floating,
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
                        reportSearchSurfaceCenter(onClick, sharedTransitionScope, touchMotion, coordinatesState)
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


/*
 * Turns touch and press motion into a floating surface frame for the search field and reports the
 * field's motion-shifted centre through a callback. Small setters write values into caller-owned
 * MutableState holders.
 */
// Builds the floating surface frame from the current touch translation, the measured size
// and the combined touch and press scale.
private fun searchSurfaceFrame(
  motion: CouiTouchMotion,
  pressMotion: CouiPressMotion,
  size: MutableState<IntSize>,
): CouiFloatingSurface {
  val position = Offset(motion.translationX.value, motion.translationY.value)
  val dimensions = size.value
  val surface = Rect(position, Size(dimensions.width.toFloat(), dimensions.height.toFloat()))
  // The scales combine additively around 1. Touch 1.05 with press 0.95 gives 1.0, and a press
  // scale of 1 leaves the touch scale unchanged.
  val scaleX = motion.scaleX.value + pressMotion.scale.value - 1f
  val scaleY = motion.scaleY.value + pressMotion.scale.value - 1f
  return CouiFloatingSurface(surface, scaleX, scaleY, 1f)
}

// Reports the translated centre of the search surface in the coordinates of the lookahead scope.
@OptIn(ExperimentalSharedTransitionApi::class)
private fun reportSearchSurfaceCenter(
  onSearchCenter: (Offset) -> Unit,
  sharedScope: SharedTransitionScope,
  motion: CouiTouchMotion,
  bounds: MutableState<LayoutCoordinates?>,
) {
  // checkNotNull throws IllegalStateException when no coordinates are available.
  val coordinates = checkNotNull(bounds.value)
  val parent = sharedScope.lookaheadScopeCoordinates(coordinates)
  // Half the measured size plus the translation gives the local centre. A 200x40 surface shifted
  // by (10, 0) gives (110, 20).
  val center = Offset(coordinates.size.width * 0.5f + motion.translationX.value, coordinates.size.height * 0.5f + motion.translationY.value)
  // Maps that local point into the lookahead scope's coordinate space.
  val windowCenter = parent.localPositionOf(coordinates, center)

  onSearchCenter(windowCenter)
}

/**
 * Writing .value replaces the held value outright.
 */
internal fun setSearchOffset(offset: MutableState<Offset>, value: Offset) {
  offset.value = value
}

private fun setActionOffset(actionIme: MutableState<Offset>, value: Offset) {
  actionIme.value = value
}

private fun setSearchCoordinates(coordinates: MutableState<LayoutCoordinates?>, value: LayoutCoordinates) {
  coordinates.value = value
}
