/*
 * Builds a Compose vertical-scroll modifier whose drag and fling input passes through a custom
 * overscroll effect. rememberCouiOverscrollEffect creates one effect from the screen height and
 * the frame duration, and disposes it when it leaves composition. couiVerticalScroll can clip
 * content while the effect draws above the viewport, applies the overscroll modifier, then
 * attaches input. couiVerticalScrollInput takes input through scrollable and adds a disabled
 * verticalScroll only for layout, with both sharing one ScrollState and one fling behavior.
 */
package com.ralbevio.coui.scroll

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.platform.LocalView

// When true, content is clipped to its bounds while the overscroll effect draws above the viewport.
val LocalCouiClipUpwardOverscroll: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun rememberCouiOverscrollEffect(hapticFeedbackEnabled: Boolean = true): CouiOverscrollEffect {
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // checkNotNull throws when the view has no display, so this must run while the view is
    // attached.
    val refreshRate = checkNotNull(view.display).refreshRate
    // Rejects NaN, infinite, zero or negative rates before the frame time is derived, so 60 Hz
    // yields 1f / 60 ≈ 0.0167 seconds per frame.
    require(refreshRate.isFinite() && refreshRate > 0f)
    // A change to any key builds a new effect, and the DisposableEffect below disposes the old
    // one; the height is clamped to at least 1 so a zero metric never reaches the effect.
    val effect = remember(scope, refreshRate, view, hapticFeedbackEnabled) {
        CouiOverscrollEffect(
            scope,
            view.resources.displayMetrics.heightPixels.coerceAtLeast(1),
            1f / refreshRate,
            view,
            hapticFeedbackEnabled,
        )
    }
    DisposableEffect(effect) {
        onDispose { effect.dispose() }
    }
    return effect
}

@Composable
fun Modifier.couiVerticalScroll(
    state: ScrollState,
    enabled: Boolean = true,
    overscrollEffect: CouiOverscrollEffect? = rememberCouiOverscrollEffect(hapticFeedbackEnabled = false),
    interactionSource: MutableInteractionSource? = null,
): Modifier = this
    .then(
        if (overscrollEffect != null) {
            (
                    if (LocalCouiClipUpwardOverscroll.current) {
                        Modifier.drawWithContent {
                        // Content is clipped to its bounds only while the effect draws above the
                        // viewport; otherwise it draws unclipped.
                        if (overscrollEffect.drawsAboveViewport) {
                            val width = size.width
                            val height = size.height
                            with(drawContext) {
                                // canvas.restore does not reset the draw context size, so it is
                                // saved here and put back in finally, even if drawContent throws.
                                val startSize = size
                                canvas.save()
                                try {
                                    transform.clipRect(
                                        left = 0f,
                                        top = 0f,
                                        right = width,
                                        bottom = height,
                                        clipOp = ClipOp.Intersect,
                                    )
                                    this@drawWithContent.drawContent()
                                } finally {
                                    canvas.restore()
                                    size = startSize
                                }
                            }
                        } else {
                            drawContent()
                        }
                    }
                } else {
                    Modifier
                }
            )
                .overscroll(overscrollEffect)
        } else {
            Modifier
        },
    )
    .couiVerticalScrollInput(
        state = state,
        enabled = enabled,
        overscrollEffect = overscrollEffect,
        interactionSource = interactionSource,
    )

@Composable
fun Modifier.couiVerticalScrollInput(
    state: ScrollState,
    enabled: Boolean,
    overscrollEffect: CouiOverscrollEffect?,
    interactionSource: MutableInteractionSource? = null,
): Modifier {
    // The same fling behavior goes to both scrollable and verticalScroll below.
    val flingBehavior = rememberCouiScrollFlingBehavior(overscrollEffect)
    // Always reports that it can scroll so the overscroll effect receives deltas at the edges.
    val inputState = remember(state) {
        // Delegation forwards every scroll call to the real state, and only the two edge flags are
        // replaced.
        object : ScrollableState by state {
            override val canScrollForward: Boolean = true
            override val canScrollBackward: Boolean = true
        }
    }
    // Input is handled by scrollable; verticalScroll is disabled and only provides layout.
    return scrollable(
        state = inputState,
        orientation = Orientation.Vertical,
        overscrollEffect = overscrollEffect,
        enabled = enabled,
        reverseDirection = true,
        flingBehavior = flingBehavior,
        interactionSource = interactionSource,
        bringIntoViewSpec = InputOnlyBringIntoViewSpec,
    ).verticalScroll(
        state = state,
        overscrollEffect = null,
        enabled = false,
        flingBehavior = flingBehavior,
    )
}
