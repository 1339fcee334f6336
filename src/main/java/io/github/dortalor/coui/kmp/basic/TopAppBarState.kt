/*
 * The collapse of a top app bar under a scrolling list. heightOffset runs from 0 (expanded) down to
 * heightOffsetLimit (collapsed, a negative number of pixels); contentOffset is how far the content
 * has scrolled. A ScrollBehavior moves them through its nested-scroll connection, and settleAppBar
 * ends a fling with the bar fully expanded or fully collapsed.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.unit.Velocity
import kotlin.math.abs

@Stable
class TopAppBarState(initialHeightOffsetLimit: Float, initialHeightOffset: Float = 0f, initialContentOffset: Float = 0f) {
    var heightOffsetLimit by mutableFloatStateOf(initialHeightOffsetLimit)

    private var offset by mutableFloatStateOf(initialHeightOffset)
    var heightOffset: Float
        get() = offset
        set(value) {
            offset = value.coerceIn(minOf(heightOffsetLimit, 0f), 0f)
        }

    var contentOffset by mutableFloatStateOf(initialContentOffset)

    /** 0 when expanded, 1 when collapsed. */
    val collapsedFraction: Float
        get() = if (heightOffsetLimit != 0f) heightOffset / heightOffsetLimit else 0f
}

interface ScrollBehavior {
    val state: TopAppBarState
    val isPinned: Boolean
    val snapAnimationSpec: AnimationSpec<Float>?
    val flingAnimationSpec: DecayAnimationSpec<Float>?
    val nestedScrollConnection: NestedScrollConnection
}

/** Flings the bar with [velocity] and then snaps it open or shut, whichever is nearer; returns the velocity used. */
internal suspend fun settleAppBar(
    state: TopAppBarState,
    velocity: Float,
    flingAnimationSpec: DecayAnimationSpec<Float>?,
    snapAnimationSpec: AnimationSpec<Float>?,
): Velocity {
    // A bar already fully expanded or collapsed has nothing to settle.
    if (state.collapsedFraction < 0.01f || state.collapsedFraction == 1f) return Velocity.Zero
    var remaining = velocity
    if (flingAnimationSpec != null && abs(velocity) > 1f) {
        var last = 0f
        AnimationState(initialValue = 0f, initialVelocity = velocity).animateDecay(flingAnimationSpec) {
            val delta = value - last
            val before = state.heightOffset
            state.heightOffset = before + delta
            val consumed = abs(before - state.heightOffset)
            last = value
            remaining = this.velocity
            if (abs(delta - consumed) > 0.5f) cancelAnimation()
        }
    }
    if (snapAnimationSpec != null && state.heightOffset < 0f && state.heightOffset > state.heightOffsetLimit) {
        AnimationState(initialValue = state.heightOffset).animateTo(
            if (state.collapsedFraction < 0.5f) 0f else state.heightOffsetLimit,
            animationSpec = snapAnimationSpec,
        ) { state.heightOffset = value }
    }
    return Velocity(0f, velocity - remaining)
}
