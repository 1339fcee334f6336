/*
 * Maps a pointer drag onto spring-animated rubber-band translation and stretch scaling, then
 * springs both back when the finger lifts. down sets the drag anchors, recovering them from
 * in-flight animation values so grabbing mid-animation does not jump. move turns the distance from
 * those anchors into animation targets, and switchPointer keeps the anchors consistent when the
 * tracked finger changes. release launches hand-up springs seeded with the fling velocity. The
 * expected order is down, any number of moves, then release, and width and height must be set
 * first because the deform limits and the hand-up spring read them.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max

/**
 * 触摸拖动映射状态。它持有橡皮筋位移、形变缩放与按压动画的 Animatable。
 */
class TouchMotionState {
    val press = Animatable(1f, visibilityThreshold = 1e-3f)
    val scaleX = Animatable(1f, visibilityThreshold = TouchMotion.deformMinimumVisibleChange)
    val scaleY = Animatable(1f, visibilityThreshold = TouchMotion.deformMinimumVisibleChange)
    val translationX = Animatable(0f, visibilityThreshold = TouchMotion.rubberMinimumVisibleChange)
    val translationY = Animatable(0f, visibilityThreshold = TouchMotion.rubberMinimumVisibleChange)
    /**
     * Pixel size of the element, read by deformMaxScale and handUpSpring.
     */
    var width = 0f
    var height = 0f
    var widthDp = 0f
    var heightDp = 0f
    var densityOrNull: Density? = null
    var deformEnabled: Boolean = true
    var touching by mutableStateOf(false)

    private fun Density.maxStretch() = TouchMotion.maxStretchDistance.toPx()
    private fun Density.maxDeform() = TouchMotion.maxDeformRubberDistance.toPx()

    /**
     * Anchors that move and release measure from, plus the most recent pointer position that
     * switchPointer needs.
     */
    private var rubberStart = Offset.Zero
    private var deformStart = Offset.Zero
    private var lastPosition = Offset.Zero

    fun Density.down(position: Offset) {
        val maxStretch = maxStretch()
        // While translation is still animating, the anchor is pushed back by the inverse rubber
        // band of the current offset, so the first move continues from the visible offset instead
        // of restarting from zero.
        rubberStart = if (translationX.isRunning || translationY.isRunning) {
            position - Offset(
                TouchMotion.inverseRubberBand(translationX.value, TouchMotion.rubberCurveRatio, maxStretch),
                TouchMotion.inverseRubberBand(translationY.value, TouchMotion.rubberCurveRatio, maxStretch),
            )
        } else {
            position
        }
        deformStart = if (scaleX.isRunning || scaleY.isRunning) {
            val visualScale = TouchMotion.deformMaxScale(width, height)
            val sx = scaleX.value
            val sy = scaleY.value
            // Only the dominant scale axis is recovered: with sx = 1.05 and sy = 0.98, the anchor
            // is shifted along x only.
            val dominantScale = if (sx >= sy) sx else sy
            val effective = TouchMotion.deformEffectiveDistance(dominantScale, maxDeform(), visualScale)
            position - if (sx >= sy) Offset(effective, 0f) else Offset(0f, effective)
        } else {
            position
        }
        lastPosition = position
    }

    fun switchPointer(newPosition: Offset) {
        // Keeps the accumulated drag vector. With lastPosition (100,0) and rubberStart (40,0), a
        // new pointer at (300,50) gives rubberStart (240,50), so the drag is still (60,0).
        rubberStart = newPosition - (lastPosition - rubberStart)
        deformStart = newPosition - (lastPosition - deformStart)
        lastPosition = newPosition
    }

    fun Density.move(position: Offset, scope: CoroutineScope) {
        lastPosition = position
        val rubber = position - rubberStart
        val deform = position - deformStart
        val rubberSpec = TouchMotion.spring(
            TouchMotion.dragSpringResponse,
            TouchMotion.dragSpringBounce,
            TouchMotion.rubberMinimumVisibleChange,
        )
        // When both axes are under deadZonePx, no animation is launched and the previous target
        // stays in place.
        if (abs(rubber.x) >= TouchMotion.deadZonePx || abs(rubber.y) >= TouchMotion.deadZonePx) {
            val maxStretch = maxStretch()
            val x = TouchMotion.rubberBand(rubber.x, TouchMotion.rubberCurveRatio, maxStretch)
            val y = TouchMotion.rubberBand(rubber.y, TouchMotion.rubberCurveRatio, maxStretch)
            // Every move launches a new animateTo, which cancels the one already running on that
            // Animatable, so the target keeps being retargeted.
            scope.launch { translationX.animateTo(x, rubberSpec) }
            scope.launch { translationY.animateTo(y, rubberSpec) }
        }
        // deformEnabled only stops new scale targets; release still returns scale to 1.
        if (deformEnabled && (abs(deform.x) >= TouchMotion.deadZonePx || abs(deform.y) >= TouchMotion.deadZonePx)) {
            val deformSpec = TouchMotion.spring(
                TouchMotion.dragSpringResponse,
                TouchMotion.dragSpringBounce,
                TouchMotion.deformMinimumVisibleChange,
            )
            val (targetScaleX, targetScaleY) = TouchMotion.deformScale(
                deform.x,
                deform.y,
                maxDeform(),
                TouchMotion.deformMaxScale(width, height),
            )
            scope.launch { scaleX.animateTo(targetScaleX, deformSpec) }
            scope.launch { scaleY.animateTo(targetScaleY, deformSpec) }
        }
    }

    fun Density.release(velocityX: Float, velocityY: Float, scope: CoroutineScope) {
        // Velocity per second is divided by 1000 to get a per-millisecond value, then multiplied
        // by velocityScale.
        val lsvX = velocityX / 1_000f * TouchMotion.velocityScale
        val lsvY = velocityY / 1_000f * TouchMotion.velocityScale
        // The stretch bound is kept at 1 px or more even when the distance converts to less.
        val maxRubber = max(maxStretch(), 1f)
        val (response, bouncing) = TouchMotion.handUpSpring(width, height, density)

        fun handUp(animatable: Animatable<Float, *>, target: Float, lsv: Float, visibility: Float) {
            // Each axis gets its own initial velocity and bounce, computed from its scaled
            // velocity and its remaining distance to the target, while response is shared by all
            // axes.
            val v0 = TouchMotion.handUpInitialVelocity(lsv, maxRubber, abs(animatable.value - target))
            val spec = TouchMotion.spring(response, TouchMotion.handUpBounce(v0, bouncing), visibility)
            scope.launch { animatable.animateTo(target, spec, initialVelocity = v0) }
        }
        handUp(translationX, 0f, lsvX, TouchMotion.rubberMinimumVisibleChange)
        handUp(translationY, 0f, lsvY, TouchMotion.rubberMinimumVisibleChange)
        listOf(scaleX to lsvX, scaleY to lsvY).forEach { (animatable, lsv) ->
            if (abs(animatable.value - 1f) < TouchMotion.deformRestEpsilon) {
                // 已接近静止缩放，直接归位。
                scope.launch {
                    // A scale within deformRestEpsilon of 1 is snapped there instead of getting a
                    // spring.
                    animatable.snapTo(1f)
                }
            } else {
                handUp(animatable, 1f, lsv, TouchMotion.deformMinimumVisibleChange)
            }
        }
    }
}
