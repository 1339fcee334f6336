/*
 * Moves a top bar's height offset in response to nested scrolling: negative vertical deltas lower
 * heightOffset before the child scrolls, and positive leftovers raise it after the child has
 * scrolled. Flings end with a call to settleAppBar. All callbacks read and write the shared
 * TopAppBarState, and the scroll callbacks consume nothing while canScroll returns false.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class ExitUntilCollapsedScrollBehavior
constructor(
    override val state: TopAppBarState,
    override val snapAnimationSpec: AnimationSpec<Float>?,
    override val flingAnimationSpec: DecayAnimationSpec<Float>?,
    val canScroll: () -> Boolean = { true },
) : ScrollBehavior {

    override val isPinned: Boolean
        get() = pinned

    private var pinned = false

    override var nestedScrollConnection: NestedScrollConnection =
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Only negative deltas are taken before the child scrolls; positive ones go to the
                // content first.
                if (!canScroll() || available.y > 0f) return Offset.Zero
                val prevHeightOffset = state.heightOffset
                state.heightOffset += available.y
                // The delta counts as consumed only if the assignment actually changed
                // heightOffset, so the child still gets it when the offset does not move; x is
                // never consumed.
                return if (prevHeightOffset != state.heightOffset) {
                    available.copy(x = 0f)
                } else {
                    Offset.Zero
                }
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (!canScroll()) return Offset.Zero
                // contentOffset accumulates whatever the child actually scrolled, in either
                // direction.
                state.contentOffset += consumed.y
                // After a negative scroll, heightOffset follows the consumed delta; the return
                // value is the change the state accepted, so it is 0 when the offset stayed put.
                if (available.y < 0f || consumed.y < 0f) {
                    val prevHeightOffset = state.heightOffset
                    state.heightOffset += consumed.y
                    return Offset(0f, state.heightOffset - prevHeightOffset)
                } else if (available.y > 0f) {
                    val prevHeightOffset = state.heightOffset
                    state.heightOffset += available.y
                    return Offset(0f, state.heightOffset - prevHeightOffset)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity = super.onPreFling(available)

            override suspend fun onPostFling(
                consumed: Velocity,
                available: Velocity,
            ): Velocity {
                // A positive leftover fling velocity resets contentOffset to 0 before settling.
                if (available.y > 0f) state.contentOffset = 0f
                val superConsumed = super.onPostFling(consumed, available)
                val settledVelocity =
                    settleAppBar(
                        state,
                        available.y,
                        flingAnimationSpec,
                        snapAnimationSpec,
                    )
                // Reports the default post-fling consumption plus the velocity that settleAppBar
                // used.
                return superConsumed + settledVelocity
            }
        }
}
