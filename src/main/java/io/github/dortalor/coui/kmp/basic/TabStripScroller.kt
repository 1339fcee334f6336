/*
 * The scroll offset of a tab strip, in px within 0..range. It can be set directly, animated to a
 * target, or released after a drag: a release faster than the minimum flings on with the drag's
 * velocity until it stops or meets an end, and a slower one only brings an offset past an end
 * back. A touch stops whatever motion runs.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.FloatExponentialDecaySpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class TabStripScroller {
    var value by mutableFloatStateOf(0f)
    var range by mutableFloatStateOf(0f)

    /** True from a drag's start to its release. */
    var dragging = false
        private set

    private var job: Job? = null

    fun stop() {
        job?.cancel()
        job = null
    }

    fun touchDown() {
        stop()
        dragging = false
    }

    fun dragStarted() {
        stop()
        dragging = true
    }

    fun animateTo(scope: CoroutineScope, target: Float, spec: AnimationSpec<Float>) {
        stop()
        job = scope.launch { animate(value, target.coerceIn(0f, range), animationSpec = spec) { v, _ -> value = v } }
    }

    /** [velocity] is the finger's, in px/s: moving the finger toward the start scrolls toward the end. */
    fun release(scope: CoroutineScope, velocity: Float, minFlingVelocityPx: Float) {
        dragging = false
        stop()
        if (abs(velocity) >= minFlingVelocityPx) {
            job = scope.launch {
                animateDecay(value, -velocity, FloatExponentialDecaySpec()) { v, _ ->
                    value = v.coerceIn(0f, range)
                    if (v != value) cancel()
                }
            }
        } else if (value != value.coerceIn(0f, range)) {
            animateTo(scope, value, spring())
        }
    }

    fun releaseWithoutDrag(scope: CoroutineScope) = release(scope, 0f, Float.POSITIVE_INFINITY)
}
