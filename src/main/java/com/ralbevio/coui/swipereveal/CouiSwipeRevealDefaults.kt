/*
 * Shared tuning values for a swipe-to-reveal row: dp distances and a velocity cap, a reveal start
 * fraction with a blur limit, fused action sizing, and two springs, an underdamped one for menu
 * rebound and a more damped one for settling the item.
 */
package com.ralbevio.coui.swipereveal

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.dp

object CouiSwipeRevealDefaults {
    val openTriggerDistance = 4.dp

    val menuFollowingDistance = 8.dp

    val menuMinimumGap = 10.dp

    val itemMaxVelocity = 4000.dp

    const val fusedRevealStart = 0.5f

    const val fusedRevealMaxBlurPx = 15f
    val fusedActionSize = 38.dp
    val metaballBlendRange = 3.5.dp

    val menuReboundSpec: SpringSpec<Float> =
        spring(
            dampingRatio = 0.45f,
            stiffness = 246.74011f,
            visibilityThreshold = 0.00075f,
        )

    val itemSettleSpec: SpringSpec<Float> = spring(dampingRatio = 0.75f, stiffness = 200f)
}
