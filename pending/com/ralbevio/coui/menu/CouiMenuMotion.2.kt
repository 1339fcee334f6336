/*
 * Animates a menu open and closed. An effect keyed on the expanded flag shows the menu, waits for
 * a path, then runs three parallel springs for path progress, scale and opacity. Readers sample
 * the current pose through frame. After closing, visibility and the path are cleared so the next
 * opening waits for a fresh path.
 */
package com.ralbevio.coui.menu

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.copy
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalInspectionMode
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs

private const val MenuSpringRestThreshold = 0.001f

/**
 * Builds a spring from a response time in seconds and a bounce fraction.
 */
private fun menuSpring(response: Float, bounce: Float = 0f): SpringSpec<Float> {
    // Stiffness is the squared angular frequency of the response period at unit mass. For response
    // 0.4 that is (2π/0.4)² ≈ 15.71² ≈ 246.7, and bounce 0.2 gives damping ratio 0.8.
    val angularFrequency = (2.0 * PI / response).toFloat()
    return spring(
        dampingRatio = 1f - bounce,
        stiffness = angularFrequency * angularFrequency,
        visibilityThreshold = 1.0000001e-6f,
    )
}

private val OpenPathSpring = menuSpring(
    response = 0.29f,
    bounce = 0.13f,
)
val CouiMenuOpenScaleSpring = menuSpring(
    response = 0.4f,
    bounce = 0.2f,
)
val CouiMenuOpenOpacitySpring = menuSpring(response = 0.27f)
private val ClosePathSpring = menuSpring(response = 0.26f)
private val CloseScaleSpring = menuSpring(response = 0.21f)
private val CloseOpacitySpring = menuSpring(response = 0.23f)

@Composable
internal fun rememberCouiMenuMotion(expanded: Boolean): CouiMenuMotion {
    val previewMode = LocalInspectionMode.current
    val motion = remember(previewMode) { CouiMenuMotion(previewMode) }

    // A change of expanded restarts this effect and cancels the running animation. The states keep
    // their last values, so the reverse motion starts mid-flight.
    LaunchedEffect(expanded, motion) {
        // When the menu is collapsed and already hidden, as on first composition, there is nothing
        // to close.
        if (!expanded && !motion.visible) return@LaunchedEffect
        if (expanded) {
            motion.visible = true
            // Wait until a path has been assigned before animating along it.
            snapshotFlow { motion.path }.first { it != null }
        }
        motion.animateTo(expanded)
        if (!expanded) {
            motion.visible = false
            // Clearing the path makes the next opening wait for a new one instead of reusing a
            // stale route.
            motion.path = null
        }
    }
    return motion
}

/**
 * Animates towards [target] and stops early once both value and velocity are
 * within the rest threshold, returning a state settled on [target].
 */
private suspend fun AnimationState<Float, AnimationVector1D>.animateMenuSpring(
    target: Float,
    spec: SpringSpec<Float>,
): AnimationState<Float, AnimationVector1D> {
    animateTo(target, spec) {
        if (abs(value - target) < MenuSpringRestThreshold &&
            abs(velocity) < MenuSpringRestThreshold
        ) {
            // Stopping here ends animateTo normally, without waiting for the spring's much smaller
            // visibility threshold.
            cancelAnimation()
        }
    }
    // The returned copy sits exactly on the target with zero velocity. Callers must store it,
    // which is why the state fields are vars.
    return copy(value = target, velocity = 0f)
}

internal class CouiMenuMotion(private val previewMode: Boolean = false) {
    var visible by mutableStateOf(false)
    var path by mutableStateOf<CouiMenuMotionPath?>(null)
    private var progress = AnimationState(initialValue = if (previewMode) 1f else 0f)
    private var scale = AnimationState(initialValue = if (previewMode) 1f else 0.82f)
    private var opacity = AnimationState(initialValue = if (previewMode) 1f else 0f)

    /**
     * Null until a path is assigned; progress 0 sits at the path start and 1 at the origin.
     */
    val frame: CouiMenuMotionFrame?
        get() = path?.let { menuPath ->
            CouiMenuMotionFrame(
                translation = menuPath.position(progress.value),
                scale = scale.value,
                alpha = opacity.value,
            )
        }

    suspend fun animateTo(expanded: Boolean) {
        if (previewMode) return

        // coroutineScope returns only after all three springs settle, so the caller's post-close
        // cleanup runs once the menu has faded.
        coroutineScope {
            if (expanded) {
                launch { progress = progress.animateMenuSpring(1f, OpenPathSpring) }
                launch { scale = scale.animateMenuSpring(1f, CouiMenuOpenScaleSpring) }
                launch { opacity = opacity.animateMenuSpring(1f, CouiMenuOpenOpacitySpring) }
            } else {
                launch { progress = progress.animateMenuSpring(0f, ClosePathSpring) }
                launch { scale = scale.animateMenuSpring(0.82f, CloseScaleSpring) }
                launch { opacity = opacity.animateMenuSpring(0f, CloseOpacitySpring) }
            }
        }
    }
}
