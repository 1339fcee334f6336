/*
 * Drives how one menu opens and closes through three progress channels (path, scale, opacity),
 * each running its own spring. animateTo restarts all three from their current values and animates
 * them together toward 1 or 0. frame reads the channels and turns them into a position, a scale
 * and an opacity. In inspecting mode, animation is skipped and frame is always the fully open
 * identity frame.
 */
package com.ralbevio.coui.menu

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.copy
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalInspectionMode
import kotlinx.coroutines.flow.first
import kotlin.math.PI
import kotlin.math.abs

/** Animation state for expanding or collapsing one menu. */
internal class CouiMenuMotion(private val inspecting: Boolean) {
  /** Visibility flag of the menu. */
  public var visible: Boolean by mutableStateOf(false)

  /** Path that drives the menu's position. */
  public var path: CouiMenuMotionPath? by mutableStateOf(null)

  /**
   * Each channel is replaced with a new AnimationState rather than mutated, and it sits in
   * snapshot state so that readers of frame see the swap.
   */
  internal var pathProgress: AnimationState<Float, AnimationVector1D> by
    mutableStateOf(AnimationState(0f))

  internal var scaleProgress: AnimationState<Float, AnimationVector1D> by
    mutableStateOf(AnimationState(0f))

  internal var opacityProgress: AnimationState<Float, AnimationVector1D> by
    mutableStateOf(AnimationState(0f))

  /**
   * Records whether the most recent animateTo call was a close, which is needed to spot a reopen
   * during a close.
   */
  private var closing = false

  /** Current motion values derived from the animation state. */
  public val frame: CouiMenuMotionFrame
    get() {
      if (inspecting) return CouiMenuMotionFrame(Offset.Zero, 1f, 1f)

      // With no path set, the position stays at Offset.Zero.
      val position = path?.position(pathProgress.value) ?: Offset.Zero
      return CouiMenuMotionFrame(
        translation = position,
        scale = scaleProgress.value.coerceAtLeast(0f),
        alpha = opacityProgress.value.coerceIn(0f, 1f),
      )
    }

  /** Animates toward the open or closed state with independent spring channels. */
  public suspend fun animateTo(expanded: Boolean) {
    if (inspecting) return

    // A reopen that arrives mid-close restarts from zero only if scale is still at least 0.6 and
    // opacity is already down to 0.15 or less. For example, closing at scale 0.8 and opacity 0.1
    // reopens from 0, 0, 0. At scale 0.5 it would carry on from the current values.
    val canReverse = expanded && closing && scaleProgress.value >= .6f && opacityProgress.value <= .15f
    closing = !expanded

    val currentPath = if (canReverse) 0f else pathProgress.value
    val currentScale = if (canReverse) 0f else scaleProgress.value
    val currentOpacity = if (canReverse) 0f else opacityProgress.value
    pathProgress = AnimationState(currentPath)
    scaleProgress = AnimationState(currentScale)
    opacityProgress = AnimationState(currentOpacity)

    val target = if (expanded) 1f else 0f
    // coroutineScope returns only after all three springs finish, and cancelling the caller
    // cancels them all.
    coroutineScope {
      launch { pathProgress = pathProgress.animateMenuSpring(target, if (expanded) OpenPathSpring else ClosePathSpring) }
      launch {
        scaleProgress = scaleProgress.animateMenuSpring(
          target,
          if (expanded) CouiMenuOpenScaleSpring else CloseScaleSpring,
        )
      }
      launch {
        opacityProgress = opacityProgress.animateMenuSpring(
          target,
          if (expanded) CouiMenuOpenOpacitySpring else CloseOpacitySpring,
        )
      }
    }
  }
}

/*
 * Animates a menu open and closed. An effect keyed on the expanded flag shows the menu, waits for
 * a path, then runs three parallel springs for path progress, scale and opacity. Readers sample
 * the current pose through frame. After closing, visibility and the path are cleared so the next
 * opening waits for a fresh path.
 */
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
