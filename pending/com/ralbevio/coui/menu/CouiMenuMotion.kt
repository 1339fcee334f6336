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

/** Animation state for expanding or collapsing one menu. */
public class CouiMenuMotion internal constructor(private val inspecting: Boolean) {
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
        position = position,
        scale = scaleProgress.value.coerceAtLeast(0f),
        opacity = opacityProgress.value.coerceIn(0f, 1f),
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
