/*
 * Draws a floating toolbar on a backdrop-rendered surface and supplies the button composable
 * placed inside it. ToolbarSurface measures one child, centres it by the content width that
 * ToolbarLayout reports, and drives touch, press and visibility animations. These animations feed
 * both the child's graphics layer and the contour state of the floating surface, so the two stay
 * in step. While hidden, the surface swallows pointer input from gestures begun in an earlier
 * shown period, drops semantics and focus, and tells buttons through composition locals that they
 * are not interactive. ToolbarButton reads the style and flags that ToolbarSurface provides, so it
 * depends on being composed inside that scope.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import kotlin.math.roundToInt
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.effect.CouiFloatingSurface
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.couiFloatingSurface
import com.ralbevio.coui.effect.couiToolbarFeedback
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiScaleVisibility
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.ProvideCouiContent

/**
 * True when the toolbar holds exactly one item. It defaults to false outside a toolbar, and
 * ToolbarButton uses it to pick its feedback inset.
 */
private val LocalToolbarSingle = compositionLocalOf { false }

/**
 * Mirrors the surface's visible flag. The default of true means a button outside ToolbarSurface
 * depends only on its own interactive argument.
 */
private val LocalToolbarInteractive = compositionLocalOf { true }

/**
 * Places the toolbar content on the floating surface. It computes one scale from touch, press and
 * visibility, and applies that same scale to the content layer and to the surface contour.
 */
@Composable
internal fun ToolbarSurface(
    modifier: Modifier,
    visible: Boolean,
    backdrop: CouiBackdrop,
    renderer: CouiFloatingRenderer,
    style: CouiFloatingToolbarStyle,
    animation: ToolbarAnimation,
    batch: ToolbarItems,
    content: @Composable () -> Unit,
) {
    // ToolbarLayout writes these through onWidthMeasured, and placement, drawing and the contour
    // lambda read them. Both start at zero, which keeps the contour invisible until the first
    // measurement arrives.
    val measuredContentWidth = remember { mutableFloatStateOf(0f) }
    val measuredContentHeight = remember { mutableIntStateOf(0) }
    val isSingleItem = batch.target.size == 1
    // Only the shared CouiCapsuleShape is swapped for a single item. It becomes a CouiShape with
    // radius half the toolbar height and corner weight 2, and any other shape passes through
    // unchanged.
    val surfaceShape =
        if (isSingleItem && style.shape == CouiCapsuleShape) {
            CouiShape(radius =
                CouiFloatingToolbarDefaults.height / 2, cornerWeight = 2f)
        } else {
            style.shape
        }
    val density = LocalDensity.current
    // This is null for shapes that are not CouiShape, and it is passed on as the contour's
    // cornerRadius.
    val shapeRadiusPx =
        (surfaceShape as? CouiShape)?.let { with(density) { it.radius.toPx() } }
    // Supplies the scale, alpha, isPresent flag and foreground blur that the rest of this function
    // reads.
    val visibilityState = rememberCouiScaleVisibility(visible = visible)
    // A fresh identity for every period in which the toolbar is shown; null while hidden
    val inputSession by rememberUpdatedState(if (visible) remember { Any() } else null)
    // Hold cancellation is evaluated during Initial, before the receiving
    // Button or Clickable can consume this event in a later pass.
    // A gesture that started in an earlier session is consumed until released.
    val captureHiddenToolbarInput =
        Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                // Holds the session that was current when the ongoing gesture began. It stays
                // fixed until every pointer is released.
                var gestureSession: Any? = null
                var interactionInProgress = false
                var event =
                    awaitPointerEvent(PointerEventPass.Initial)
                while (true) {
                    // The session is refreshed only between gestures, so a gesture keeps the
                    // session it started in. Because inputSession is read through the updated
                    // state, this coroutine keyed on Unit still sees new values.
                    if (!interactionInProgress) {
                        gestureSession = inputSession
                    }
                    // Suppose a press starts while shown in session A and the toolbar then hides,
                    // making inputSession null. A is not null and differs from null, so events are
                    // consumed. If a new press starts while hidden, the captured session is null
                    // and nothing is consumed.
                    if (
                        gestureSession != null &&
                        gestureSession !== inputSession
                    ) {
                        event.changes.forEach { it.consume() }
                    }
                    // This is updated after the check, so the event that lifts the last pointer is
                    // still consumed, and only the following event picks up a new session.
                    interactionInProgress =
                        event.changes.any { it.pressed }
                    event = awaitPointerEvent(PointerEventPass.Initial)
                }
            }
        }
    // Touch motion is disabled while hidden. It provides the scaleX, scaleY, translationX and
    // translationY values used below.
    val motion = rememberCouiTouchMotion(expanded = visible)
    val press = rememberCouiPressMotion()
    val (spotlight, spotlightDraw) =
        rememberCouiSpotlight(
            enabled = visible,
            preset = SpotlightPreset.OpaqueSmall2,
            dark = style.dark,
            color = style.lightColor,
        )
    // Receives a recording of the toolbar content in drawWithContent and is handed to
    // couiFloatingSurface as its layer.
    val surfaceLayer = rememberGraphicsLayer()
    val baseViewConfiguration = LocalViewConfiguration.current
    // Delegates everything to the ambient configuration except minimumTouchTargetSize, which is
    // set to zero. This keeps child clickables at the toolbar's own item sizes instead of
    // enlarging them.
    val buttonViewConfiguration =
        remember(baseViewConfiguration) {
            object : ViewConfiguration by baseViewConfiguration {
                override val minimumTouchTargetSize = DpSize.Zero
            }
        }
    val toolbarModifier = modifier.height(CouiFloatingToolbarDefaults.height)
    Layout(
        modifier = toolbarModifier,
        content = {
            val hiddenInteractionModifier =
                captureHiddenToolbarInput
                    .then(
                        if (visible) {
                            Modifier
                        } else {
                            Modifier
                                .clearAndSetSemantics {}
                                .focusProperties { canFocus = false }
                                .onPreviewKeyEvent { true }
                        }
                    )

            Box(
                modifier = hiddenInteractionModifier
                    .couiFloatingSurface(
                        backdrop = backdrop,
                        renderer = renderer,
                        material = style.material,
                        shadow = style.shadow,
                        shape = surfaceShape,
                        contentLayer = surfaceLayer,
                        contourGlowEnabled = style.contourGlowEnabled,
                        foregroundComposition = true,
                        beforeContent = null,
                        useMenuLightEdge = false,
                        sampleDrawnSurfaces = true,
                    ) {
                        // The press scale is added as an offset around 1, then the result is
                        // multiplied by the visibility scale. For example, motion 1.05 with press
                        // 0.95 gives 1.0, and a visibility scale of 0.5 halves it. The
                        // graphicsLayer below uses the same formula so the contour matches the
                        // content.
                        val surfaceScaleX =
                            (
                                motion.scaleX.value +
                                    press.scale.value - 1f
                            ) * visibilityState.scale.value
                        val surfaceScaleY =
                            (
                                motion.scaleY.value +
                                    press.scale.value - 1f
                            ) * visibilityState.scale.value
                        // Bounds start at the touch translation and span the measured content
                        // size, not the full layout width.
                        val contourState =
                            CouiFloatingSurface(
                                bounds =
                                    Rect(
                                        left = motion.translationX.value,
                                        top = motion.translationY.value,
                                        right =
                                            motion.translationX.value +
                                                measuredContentWidth.floatValue,
                                        bottom =
                                            motion.translationY.value +
                                                measuredContentHeight.intValue,
                                    ),
                                scaleX = surfaceScaleX,
                                scaleY = surfaceScaleY,
                                cornerWeight =
                                    (surfaceShape as? CouiShape)
                                        ?.cornerWeight
                                        ?: if (isSingleItem) 2f else 1f,
                                alpha =
                                    visibilityState.alpha.value
                                        .coerceIn(0f, 1f),
                                visible =
                                    visibilityState.isPresent &&
                                        measuredContentWidth.floatValue >
                                            0f,
                                cornerRadius = shapeRadiusPx,
                            )
                        contourState
                    }
            ) {
                // Gives ToolbarButton the style, the single-item flag, the interactive flag and
                // the zero-minimum touch target configuration.
                CompositionLocalProvider(
                    LocalCouiFloatingToolbarStyle provides style,
                    LocalToolbarSingle provides isSingleItem,
                    LocalToolbarInteractive provides visible,
                    LocalViewConfiguration provides buttonViewConfiguration,
                ) {
                    ToolbarLayout(
                        modifier = Modifier
                            .graphicsLayer {
                                // The pivot is placed at the centre of the measured content, not
                                // the centre of the layer. For example, measured 200 in a 400 wide
                                // layer gives 0.25, which is x = 100. The guard avoids dividing by
                                // a zero width.
                                if (size.width > 0f) {
                                    transformOrigin =
                                        TransformOrigin(
                                            measuredContentWidth.floatValue /
                                                (size.width * 2f),
                                            0.5f
                                        )
                                }
                                translationX = motion.translationX.value
                                translationY = motion.translationY.value
                                scaleX =
                                    (
                                        motion.scaleX.value +
                                            press.scale.value - 1f
                                    ) * visibilityState.scale.value
                                scaleY =
                                    (
                                        motion.scaleY.value +
                                            press.scale.value - 1f
                                    ) * visibilityState.scale.value
                            }
                            .couiTouchMotion(
                                motion,
                                visible,
                                false,
                                consumeDrag = true,
                            )
                            .couiPressMotion(press, visible)
                            .then(spotlight)
                            .drawWithContent {
                                // This block only records the content into surfaceLayer and does
                                // not draw it itself. The recording includes the clip and
                                // spotlight modifiers that follow, because drawContent draws the
                                // rest of the chain. The layer's pivot is set to the measured
                                // content centre, and the visibility blur is applied as its render
                                // effect.
                                val halfWidth = measuredContentWidth.floatValue / 2f
                                val halfHeight = measuredContentHeight.intValue / 2f
                                surfaceLayer.pivotOffset = Offset(
                                    halfWidth,
                                    halfHeight
                                )
                                surfaceLayer.renderEffect =
                                    visibilityState.foregroundBlurEffect
                                surfaceLayer.record {
                                    this@drawWithContent.drawContent()
                                }
                            }
                            .clip(surfaceShape)
                            .drawBehind { spotlightDraw?.invoke(this) },
                        animation = animation,
                        batch = batch,
                        onGeometry = { width, height ->
                            measuredContentWidth.floatValue = width
                            measuredContentHeight.intValue = height
                        },
                        content = content
                    )
                }
            }
        },
        measurePolicy = remember(visibilityState) {
            // The child is measured with its minimums dropped so it reports its natural size, and
            // the result is then clamped to the incoming constraints. Keying the remember on
            // visibilityState keeps isPresent current, and reading measuredContentWidth during
            // placement re-places the child when the width changes.
            MeasurePolicy { measurables, constraints ->
                val measurable = measurables.single()
                val rawConstraints =
                    constraints.copy(minWidth = 0, minHeight = 0)
                val placeable = measurable.measure(rawConstraints)
                val width = constraints.constrainWidth(placeable.width)
                val height = constraints.constrainHeight(placeable.height)
                layout(width, height) {
                    // When not present, nothing is placed, so the content is neither drawn nor
                    // hit-tested.
                    if (!visibilityState.isPresent) return@layout

                    // The child is centred by its measured content width, which can differ from
                    // placeable.width. For example, width 300 and measured 201 give 49.5, which
                    // rounds to 50, and the layer translation of -0.5 restores the exact sub-pixel
                    // centre.
                    val idealLeft = (width - measuredContentWidth.floatValue) / 2f
                    val roundedLeft = idealLeft.roundToInt()
                    placeable.placeWithLayer(
                        x = roundedLeft,
                        y = (height - placeable.height) / 2
                    ) {
                        translationX = idealLeft - roundedLeft
                    }
                }
            }
        }
    )
}

/**
 * Builds one toolbar item with a fixed height and a minimum width. Its interactivity, feedback
 * inset and style come from the locals that ToolbarSurface provides.
 */
@Composable
internal fun ToolbarButton(
    modifier: Modifier, onClick: () -> Unit,
    enabled: Boolean, interactive: Boolean, content: @Composable () -> Unit
) {
    val style = LocalCouiFloatingToolbarStyle.current
    val source = remember { MutableInteractionSource() }
    // A button is clickable only when both its own flag and the surface's visibility allow it.
    val effectiveInteractive =
        interactive && LocalToolbarInteractive.current
    val isSingleItem = LocalToolbarSingle.current
    // A single item uses its dedicated inset. Otherwise the inset is the negative of the item
    // spacing.
    val feedbackInset =
        if (isSingleItem) CouiFloatingToolbarDefaults.singleItemFeedbackInset
        else -CouiFloatingToolbarDefaults.itemSpacing
    // The feedback and the clickable share one interaction source, and indication is null so that
    // only couiToolbarFeedback draws the press response. A non-interactive button gets no click
    // handling and exposes no semantics.
    val buttonInteractionModifier =
        if (effectiveInteractive) {
            Modifier
                .couiToolbarFeedback(
                    dark = style.dark,
                    interactionSource = source,
                    enabled = enabled,
                    pressFeedback = true,
                    maskInset = feedbackInset,
                )
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = onClick
                )
        } else {
            Modifier.clearAndSetSemantics {}
        }
    Box(
        modifier = modifier
            .height(CouiFloatingToolbarDefaults.itemHeight)
            .widthIn(min = CouiFloatingToolbarDefaults.itemSize)
            .then(buttonInteractionModifier),
        contentAlignment = Alignment.Center
    ) {
        // Disabled content uses the scheme's onSurface colour at 38% alpha for the toolbar's dark
        // or light mode.
        val contentColor =
            if (enabled) style.contentColor
            else CouiTheme
                .colorSchemeFor(style.dark)
                .onSurface
                .copy(alpha = 0.38f)
        // An unspecified style colour leaves whatever content colour is already in scope.
        if (contentColor != Color.Unspecified) {
            ProvideCouiContent(color = contentColor, content = content)
        } else {
            content()
        }
    }
}
