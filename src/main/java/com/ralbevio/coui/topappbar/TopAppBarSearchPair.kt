/*
 * Draws a detached search bar as two floating glass surfaces, an input capsule and an optional
 * text action, through one pair renderer over the toolbar backdrop. A SubcomposeLayout measures
 * the action first, takes the gap and the input width from its measured width, computes the
 * geometry and keeps it in state. The surface helpers, the paint callback and both graphicsLayer
 * blocks read that stored geometry. Each slot records its content into its own graphics layer,
 * which couiFloatingPair receives in input-then-action order, so index 0 is always the input and
 * index 1 the action. Touch and press motions move both the glass surface and the recorded
 * content, so the two stay aligned.
 */
package com.ralbevio.coui.topappbar

import android.graphics.Shader
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.couiFloatingPair
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.input.couiMovingActionClick
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.theme.ProvideCouiContent
import kotlin.math.roundToInt

/** Two-surface detached search: scaled input + optional variable-width text action. */
@Composable
public fun TopAppBarSearchPair(
    modifier: Modifier = Modifier,
    fullWidth: Float,
    progress: Float,
    enabled: Boolean,
    active: Boolean,
    deform: Boolean,
    animating: Boolean,
    capsule: Boolean,
    contentRenderEffect: RenderEffect?,
    action: @Composable () -> Unit,
    onActionClick: (() -> Unit)?,
    input: @Composable (Float) -> Unit,
) {
    // checkNotNull throws IllegalStateException when no backdrop is provided, so this composable
    // must sit inside a provider of LocalCouiToolbarBackdrop.
    val backdrop = checkNotNull(LocalCouiToolbarBackdrop.current)
    val style = LocalCouiToolbarStyle.current
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Remembered without keys, so one renderer instance serves every recomposition of this call
    // site.
    val floatingRenderer = remember { CouiFloatingRenderer.pair() }
    val inputLayer = rememberGraphicsLayer()
    val actionContentLayer = rememberGraphicsLayer()
    // SideEffect sets the layer property after each successful composition rather than during it.
    // Only the input layer gets contentRenderEffect; the action layer never does.
    SideEffect {
        inputLayer.renderEffect = contentRenderEffect
    }

    val capsuleShape = style.capsuleShape
    val inputMotion = rememberCouiTouchMotion(deform)
    val inputPress = rememberCouiPressMotion()
    // The action is interactive only when it is enabled, active and has a handler. This one flag
    // gates its spotlight, its press motion and its click.
    val actionSpotlightVisible = enabled && active && onActionClick != null
    // Touch deformation of the action is switched off whenever there is no click handler, even if
    // deform is true.
    val actionMotion = rememberCouiTouchMotion(deform && onActionClick != null)
    val actionPress = rememberCouiPressMotion()
    val interaction = remember { MutableInteractionSource() }
    val (inputSpotlightModifier, drawInputSpotlight) = rememberCouiSpotlight(
        enabled = enabled && active,
        preset = SpotlightPreset.OpaqueMedium2,
        dark = style.dark,
    )
    val (actionSpotlightModifier, drawActionSpotlight) = rememberCouiSpotlight(
        enabled = actionSpotlightVisible,
        preset = SpotlightPreset.OpaqueMedium2,
        dark = style.dark,
    )
    // Stays null until the first measure pass writes it. Because it is snapshot state,
    // graphicsLayer blocks that read it are invalidated when a new geometry is stored.
    var geometry by remember { mutableStateOf<CouiTopAppBarSearchPairGeometry?>(null) }
    // Only the blur and the action fade use the clamped value; the raw progress goes to the
    // geometry function.
    val clampedProgress = progress.coerceIn(0f, 1f)
    // Blur radius shrinks to zero as the progress reaches 1.
    val blurRenderEffect = remember(clampedProgress) {
        // Example: progress 0.25 gives a radius of 30 × 0.75 = 22.5 px. At progress 1 the radius
        // is 0, so no blur effect is created and the layer gets null.
        val radius = 30f * (1f - clampedProgress)
        if (radius > 0f) {
            android.graphics.RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.DECAL)
                .asComposeRenderEffect()
        } else {
            null
        }
    }

    // Offsets the stored input bounds by the touch translation and adds the press scale as a delta
    // around 1. Example: a motion scale of 1.02 with a press scale of 0.97 gives 0.99. It throws
    // if called before geometry is set, so callers either check geometry first or run after
    // measurement.
    fun inputSurface(
        motion: CouiTouchMotion,
        press: CouiPressMotion,
    ): CouiFloatingSurface {
        val pair = checkNotNull(geometry)
        return CouiFloatingSurface(
            bounds = pair.inputBounds.translate(
                Offset(motion.translationX.value, motion.translationY.value),
            ),
            scaleX = motion.scaleX.value + press.scale.value - 1f,
            scaleY = motion.scaleY.value + press.scale.value - 1f,
            1f,
        )
    }

    // Works like inputSurface, but the combined scale is multiplied by actionScale and the surface
    // carries actionAlpha. Example: actionScale 0.5 with neutral motion gives 0.5. A zero alpha
    // marks the surface invisible, and beforeContent then skips its spotlight.
    fun actionSurface(
        motion: CouiTouchMotion,
        press: CouiPressMotion,
    ): CouiFloatingSurface {
        val pair = checkNotNull(geometry)
        return CouiFloatingSurface(
            bounds = pair.actionBounds.translate(
                Offset(motion.translationX.value, motion.translationY.value),
            ),
            scaleX = pair.actionScale * (motion.scaleX.value + press.scale.value - 1f),
            scaleY = pair.actionScale * (motion.scaleY.value + press.scale.value - 1f),
            1f,
            alpha = pair.actionAlpha,
            visible = pair.actionAlpha > 0f,
        )
    }

    // 4 dp is converted to whole pixels with the current density.
    val neutralOverlayWidthPx = with(density) { 4.dp.roundToPx() }
    // Materials, shadows, shapes and layers must share the same order: index 0 is the input, index
    // 1 the action. The input material follows the capsule flag, while the action always uses the
    // capsule material.
    val surfaces = listOf(
        style.material(capsule).copy(
            index = 1,
            extension = neutralOverlayWidthPx,
        ),
        style.material(true).copy(
            index = 2,
            extension = neutralOverlayWidthPx,
        ),
    )

    // Both surfaces use the same shadow and the same capsule shape.
    val shadow = style.shadow(true)
    val shadows = listOf(shadow, shadow)
    val shapes = listOf(capsuleShape, capsuleShape)
    val layers = listOf(inputLayer, actionContentLayer)
    val internalAppearance = style.contourGlowEnabled

    SubcomposeLayout(
        modifier = modifier.then(
            Modifier.couiFloatingPair(
                backdrop = backdrop,
                renderer = floatingRenderer,
                materials = surfaces,
                shadows = shadows,
                shapes = shapes,
                contentLayers = layers,
                contourGlowEnabled = internalAppearance,
                // Draws each surface's spotlight inside its bounds, scaled and clipped to the surface path.
                beforeContent = { index, path ->
                    val surface = if (index == 0) {
                        inputSurface(inputMotion, inputPress)
                    } else {
                        actionSurface(actionMotion, actionPress)
                    }
                    val drawSpotlight = if (index == 0) drawInputSpotlight else drawActionSpotlight
                    if (drawSpotlight != null && surface.visible) {
                        // The insets map the draw scope onto the surface bounds: the right and
                        // bottom insets are the distances from the canvas edges. The scale then
                        // pivots on the centre of that inset area, matching the surface's own
                        // scale.
                        inset(
                            surface.bounds.left,
                            surface.bounds.top,
                            size.width - surface.bounds.right,
                            size.height - surface.bounds.bottom,
                        ) {
                            withTransform({ scale(surface.scaleX, surface.scaleY) }) {
                                clipPath(path) {
                                    drawSpotlight()
                                }
                            }
                        }
                    }
                },
                drawOrder = listOf(1, 0),
                foregroundComposition = true,
                surfaces = {
                    listOf(
                        inputSurface(inputMotion, inputPress),
                        actionSurface(actionMotion, actionPress),
                    )
                },
            ),
        ),
    ) { constraints ->
        val height = constraints.maxHeight
        // The action width is capped at the smaller of the default maximum and 40% of fullWidth,
        // and is never below 1 px. Example: with fullWidth 300 the 40% cap is 120 px.
        val actionMaxWidth = minOf(
            CouiTopAppBarDefaults.searchActionMaxWidth.roundToPx(),
            (fullWidth * 0.4f).roundToInt(),
        ).coerceAtLeast(1)
        // The action is subcomposed first because its measured width decides the gap, the input
        // width and the geometry.
        val actionMeasurable = subcompose(SearchPairSlot.Action) {
            // The action content drops to 38% of the theme alpha when the bar is disabled or there
            // is no handler.
            ProvideCouiContent(
                color = style.contentColor.copy(
                    alpha = style.contentColor.alpha * if (enabled && onActionClick != null) 1f else 0.38f,
                ),
                textStyle = style.textStyle,
            ) {
                Box(
                    modifier = Modifier
                        .height(40.dp)
                        .widthIn(
                            min = CouiTopAppBarDefaults.searchActionMinWidth,
                            max = CouiTopAppBarDefaults.searchActionMaxWidth,
                        )
                        .graphicsLayer {
                            // The action content stays hidden until geometry exists. It is placed
                            // at the rounded actionBounds.left, so the layer adds only the motion
                            // translation plus the sub-pixel remainder. Example: left 100.4 with
                            // motion 3 places it at 100 and translates it by 3.4.
                            val pair = geometry
                            if (pair == null) {
                                alpha = 0f
                            } else {
                                val surface = actionSurface(actionMotion, actionPress)
                                translationX = surface.bounds.left - pair.actionBounds.left.roundToInt()
                                translationY = surface.bounds.top
                                scaleX = surface.scaleX
                                scaleY = surface.scaleY
                                alpha = surface.alpha
                            }
                        }
                        .couiTouchMotion(
                            motion = actionMotion,
                            expanded = deform && onActionClick != null,
                        )
                        .couiPressMotion(
                            press = actionPress,
                            enabled = actionSpotlightVisible,
                        )
                        .then(actionSpotlightModifier)
                        .drawWithContent {
                            // Content is recorded into actionContentLayer rather than drawn in
                            // place; it reaches the screen through the layer list given to
                            // couiFloatingPair.
                            actionContentLayer.record {
                                this@drawWithContent.drawContent()
                            }
                        }
                        .clip(capsuleShape)
                        .then(
                            if (!active) Modifier.clearAndSetSemantics { } else Modifier,
                        )
                        .couiMovingActionClick(
                            source = interaction,
                            enabled = actionSpotlightVisible,
                            animating = animating,
                            onClick = { onActionClick?.invoke() },
                        )
                        .padding(horizontal = CouiTopAppBarDefaults.searchActionPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label fades in with the clamped progress and sharpens as the blur radius
                    // drops to zero.
                    Box(
                        modifier = Modifier.graphicsLayer {
                            alpha = clampedProgress
                            renderEffect = blurRenderEffect
                        },
                    ) {
                        action()
                    }
                }
            }
        }.single().measure(
            Constraints(
                maxWidth = actionMaxWidth,
                minHeight = height,
                maxHeight = height,
            ),
        )
        // The gap is the default gap, limited so that action plus gap leaves at least 1 px.
        // Example: fullWidth 200 with a 120 px action limits the gap to min(default, 79).
        val actionGap = minOf(
            CouiTopAppBarDefaults.searchActionGap.toPx(),
            (fullWidth - actionMeasurable.width - 1f).coerceAtLeast(0f),
        )
        // Example: 300 − 120 − 8 = 172 px. The input content receives this width as a float, at
        // least 1, rather than its current animated bounds.
        val maxInputWidth = (fullWidth - actionMeasurable.width - actionGap)
            .roundToInt()
            .coerceAtLeast(1)
            .toFloat()
        // Unlike the widths above, this uses constraints.maxWidth and the unclamped progress.
        val pair = topAppBarSearchPairGeometry(
            constraints.maxWidth.toFloat(),
            height.toFloat(),
            actionMeasurable.width.toFloat(),
            actionGap,
            progress,
            isRtl,
        )
        // Stores the geometry used for placement, so the surface helpers and the draw callbacks
        // read the same bounds.
        geometry = pair

        // The input is subcomposed after the geometry is known and measured at the exact width of
        // inputBounds.
        val inputMeasurable = subcompose(SearchPairSlot.Input) {
            ProvideCouiContent(
                color = style.contentColor.copy(
                    alpha = style.contentColor.alpha * if (enabled) 1f else 0.38f,
                ),
                textStyle = style.textStyle,
            ) {
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            // The input is hidden until geometry exists. It is placed at the
                            // rounded inputBounds.left, so only the touch translation is applied
                            // here.
                            if (geometry == null) {
                                alpha = 0f
                            } else {
                                val surface = inputSurface(inputMotion, inputPress)
                                translationX = inputMotion.translationX.value
                                translationY = inputMotion.translationY.value
                                scaleX = surface.scaleX
                                scaleY = surface.scaleY
                                alpha = 1f
                            }
                        }
                        .couiTouchMotion(
                            motion = inputMotion,
                            expanded = deform,
                        )
                        .couiPressMotion(
                            press = inputPress,
                            enabled = enabled && active,
                        )
                        .then(inputSpotlightModifier)
                        .drawWithContent {
                            // As with the action, content is only recorded into inputLayer, the
                            // first layer the floating pair draws.
                            inputLayer.record {
                                this@drawWithContent.drawContent()
                            }
                        }
                        .clip(capsuleShape),
                ) {
                    // The input lambda receives maxInputWidth in pixels.
                    input(maxInputWidth)
                }
            }
        }.single().measure(
            Constraints.fixed(
                width = (pair.inputBounds.right - pair.inputBounds.left).roundToInt(),
                height = height,
            ),
        )
        // The layout spans the full maximum width. The action is placed only while visible, with
        // zIndex 1 so it is ordered above the input, which uses the default zIndex.
        layout(constraints.maxWidth, height) {
            if (pair.actionAlpha > 0f) {
                actionMeasurable.place(pair.actionBounds.left.roundToInt(), 0, 1f)
            }
            inputMeasurable.place(pair.inputBounds.left.roundToInt(), 0)
        }
    }
}
