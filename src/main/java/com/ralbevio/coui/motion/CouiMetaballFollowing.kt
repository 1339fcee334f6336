/*
 * Produces a Compose State holding a trailing offset for a second ball that follows a moving
 * subject. One coroutine per parameter set watches the distance lambda through snapshotFlow and
 * pushes the offset negative in proportion to forward movement. When a threshold is reached, it
 * launches a rebound animation back to zero. The collector and that animation share the Animatable
 * and the rebound Job. A non-positive distance cancels any rebound before the offset snaps to
 * zero.
 */
package com.ralbevio.coui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import com.ralbevio.coui.swipereveal.CouiSwipeRevealDefaults
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

/**
 * 创建 metaball 第二球的跟随位移 [State]。
 *
 * 主体距离增长且处于跟随范围内时，第二球按比例反向滞后；首次越过跟随终点，
 * 或滞后达到跟随距离时，通过 [reboundSpec] 弹回原位。主体距离回到 0 及以下时，
 * 取消正在进行的回弹并立即清零。
 */
@Composable
internal fun rememberCouiMetaballFollowingTranslation(
    distancePx: () -> Float,
    subjectSizePx: Float,
    followingDistancePx: Float,
    reboundSpec: AnimationSpec<Float> = CouiSwipeRevealDefaults.menuReboundSpec,
): State<Float> {
    require(subjectSizePx.isFinite() && subjectSizePx >= 0f) { "跟随主体尺寸必须是有限的非负值" }
    require(followingDistancePx.isFinite() && followingDistancePx >= 0f) { "跟随距离必须是有限的非负值" }
    val totalTravelDistance = subjectSizePx + followingDistancePx
    // The sum is the divisor of the catch-up ratio, so it must be positive; size 40 and following
    // 20 give 60 and a ratio of 1/3, so 30 px of forward movement lags the ball by 10 px.
    require(totalTravelDistance.isFinite() && totalTravelDistance > 0f) { "主体尺寸与跟随距离之和必须是有限的正值" }

    val translation = remember { Animatable(0f) }
    // The long-running effect reads the newest lambda without being restarted.
    val latestDistance by rememberUpdatedState(distancePx)
    // Changing a key restarts collection with previousDistance back at zero; the translation value
    // itself is kept.
    LaunchedEffect(subjectSizePx, followingDistancePx, reboundSpec) {
        // 主体每前进一段距离，第二球按该比例反向滞后。
        val catchUpRatio = followingDistancePx / totalTravelDistance
        var previousDistance = 0f
        var rebound: Job? = null
        snapshotFlow { latestDistance() }.collect { distance ->
            require(distance.isFinite()) { "主体距离必须是有限值" }
            val delta = distance - previousDistance
            when {
                distance <= 0f -> {
                    // Waiting for the cancellation to complete keeps the rebound and the snap from
                    // contending for the Animatable.
                    rebound?.cancelAndJoin()
                    rebound = null
                    translation.snapTo(0f)
                    previousDistance = distance
                    return@collect
                }
                // 回弹进行中时忽略展开方向的运动。
                delta > 0f && rebound?.isActive != true -> {
                    if (distance <= totalTravelDistance) {
                        // 在跟随范围内按比例反向滞后；超出后保持当前位移。
                        translation.snapTo(translation.value - catchUpRatio * delta)
                    }
                }
                else -> {
                    // Backward movement above zero, zero delta, and forward movement during a
                    // rebound only move the baseline, leaving the offset untouched.
                    previousDistance = distance
                    return@collect
                }
            }
            val shouldEnterPostThresholdPhase =
                (previousDistance < totalTravelDistance && distance >= totalTravelDistance) ||
                    translation.value <= -followingDistancePx
            if (shouldEnterPostThresholdPhase) {
                // 首次越过跟随终点，或滞后达到跟随距离时，从当前位置弹回原位。
                rebound = launch {
                    translation.animateTo(
                        targetValue = 0f,
                        animationSpec = reboundSpec,
                        initialVelocity = 0f,
                    )
                }
            }
            previousDistance = distance
        }
    }
    // Callers get a read-only view of the animated value.
    return translation.asState()
}
