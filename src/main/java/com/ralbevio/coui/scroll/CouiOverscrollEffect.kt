/*
 * Builds a Compose vertical-scroll modifier whose drag and fling input passes through a custom
 * overscroll effect. rememberCouiOverscrollEffect creates one effect from the screen height and
 * the frame duration, and disposes it when it leaves composition. couiVerticalScroll can clip
 * content while the effect draws above the viewport, applies the overscroll modifier, then
 * attaches input. couiVerticalScrollInput takes input through scrollable and adds a disabled
 * verticalScroll only for layout, with both sharing one ScrollState and one fling behavior.
 */
package com.ralbevio.coui.scroll

import android.view.View
import android.view.animation.AnimationUtils
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.overscroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Velocity
import com.ralbevio.coui.input.CouiHapticFeedback
import com.ralbevio.coui.input.performCouiHapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Rubber-band overscroll in COUI style. Past an edge a drag moves the content by a resisted
 * [offset] (the further it is pulled, relative to [screenHeightPx], the less it follows); on
 * release it springs back through [CouiScrollPhysics]. A fling that reaches an edge with speed
 * left is handed to [absorbFling], which carries the content past the edge and back. Offsets are
 * in pointer space: positive when the content is pulled down past its top.
 */
class CouiOverscrollEffect(
    private val scope: CoroutineScope,
    private val screenHeightPx: Int,
    private val frameSeconds: Float,
    private val view: View,
    private val hapticFeedbackEnabled: Boolean,
) : OverscrollEffect {
    var offset by mutableFloatStateOf(0f)
        private set

    /** True while the content is pushed up past its bottom, so it draws above the viewport's top. */
    val drawsAboveViewport: Boolean get() = offset < 0f

    private val physics = CouiScrollPhysics(animationLevel = 1, springBackTensionMultiple = 2.15f, scrollView = false)
    private var animation: Job? = null
    private var disposed = false

    override val isInProgress: Boolean get() = offset != 0f || animation?.isActive == true

    override val node: DelegatableNode = object : Modifier.Node(), LayoutModifierNode {
        override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
            val placeable = measurable.measure(constraints)
            return layout(placeable.width, placeable.height) {
                placeable.placeWithLayer(0, 0) { translationY = offset }
            }
        }
    }

    override fun applyToScroll(delta: Offset, source: NestedScrollSource, performScroll: (Offset) -> Offset): Offset {
        if (source == NestedScrollSource.UserInput) stopAnimation()
        var remaining = delta.y
        // Moving back toward the content first gives up the overscroll already there.
        if (offset != 0f && remaining != 0f && sign(remaining) != sign(offset)) {
            val back = if (abs(remaining) > abs(offset)) -offset else remaining
            offset += back
            remaining -= back
        }
        val consumed = performScroll(Offset(delta.x, remaining))
        val left = remaining - consumed.y
        // Only a finger stretches the content; a fling's leftover goes to absorbFling.
        if (left == 0f || source != NestedScrollSource.UserInput) return Offset(consumed.x, delta.y - left)
        val progress = min(abs(offset) / screenHeightPx, 1f)
        offset += left * (1f - progress) / 5f * 2f
        return Offset(consumed.x, delta.y)
    }

    override suspend fun applyToFling(velocity: Velocity, performFling: suspend (Velocity) -> Velocity) {
        if (offset != 0f) {
            // Released while stretched: the content springs back and does not fling.
            animate(offset.roundToInt(), null)
        } else {
            performFling(velocity)
        }
    }

    /**
     * Takes the [velocity] (px/s, pointer space) a fling still had at an edge: the content runs on
     * past the edge and springs back. False when there is nothing to carry.
     */
    fun absorbFling(velocity: Float): Boolean {
        if (disposed) return false
        physics.fling(0, velocity.toInt(), frameSeconds)
        if (!physics.running) return false
        view.performCouiHapticFeedback(CouiHapticFeedback.ScrollEdge, hapticFeedbackEnabled)
        animate(0, velocity)
        return true
    }

    private fun animate(from: Int, flingVelocity: Float?) {
        // The physics stays as absorbFling set it; returnToBounds sets it afresh otherwise.
        animation?.cancel()
        if (disposed) return
        if (flingVelocity == null) physics.returnToBounds(from, 0)
        val start = AnimationUtils.currentAnimationTimeMillis()
        animation = scope.launch {
            var last = withFrameNanos { it }
            while (physics.running) {
                val now = withFrameNanos { it }
                val base = offset
                physics.update((now - last) / 1_000_000_000f, (AnimationUtils.currentAnimationTimeMillis() - start).toFloat())
                last = now
                var value = physics.current.toFloat()
                // Past the edge the travel approaches the stretch limit asymptotically.
                if (flingVelocity != null && value != 0f) {
                    val stretch = screenHeightPx * 0.3731f
                    value = (value * stretch / sqrt(stretch * stretch + value * value))
                }
                // The frame that leaves the edge turns the fling into a spring back to it.
                if (flingVelocity != null && base == 0f && value != 0f) physics.returnToBounds(value.roundToInt(), 0, true)
                offset = value
            }
            offset = 0f
        }
    }

    private fun stopAnimation() {
        animation?.cancel()
        animation = null
        physics.stop()
    }

    fun dispose() {
        disposed = true
        stopAnimation()
    }
}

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
