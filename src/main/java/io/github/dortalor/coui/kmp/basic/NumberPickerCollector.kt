/*
 * Turns each emitted position into picker feedback: it updates speed on the shared tracker and,
 * when hysteresis puts the position on another row, stores that row and fires haptics, a click and
 * the value callback. Every setting is read from its State holder at each emission.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import io.github.dortalor.coui.kmp.utils.CouiHapticEffect

import kotlin.time.TimeSource

import kotlinx.coroutines.flow.FlowCollector

/** 收集位置变化：跟踪速度、按滞回阈值跃迁并触发触觉/点击与回调。 */
internal class NumberPickerPositionCollector(
    private val position: Animatable<Float, AnimationVector1D>,
    private val tracker: NumberPickerTracker,
    private val latestRowPx: androidx.compose.runtime.State<Float>,
    private val latestMaxFlingVelocity: androidx.compose.runtime.State<Float>,
    private val latestPerformHaptic: androidx.compose.runtime.State<(CouiHapticEffect, Float) -> Unit>,
    private val latestPlayClick: androidx.compose.runtime.State<() -> Unit>,
    private val latestOnValueChange: androidx.compose.runtime.State<(Int) -> Unit>,
    private val latestCanWrap: androidx.compose.runtime.State<Boolean>,
    private val latestItemCount: androidx.compose.runtime.State<Int>,
    private val latestIgnoredIndex: androidx.compose.runtime.State<Int>,
    private val latestRangeStart: androidx.compose.runtime.State<Int>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        val observedAt = TimeSource.Monotonic.markNow()
        // 以动画当前值为准，而不是收到的值
        val positionValue = position.value
        // Speed is tracked before the rebasing check, so it keeps updating while reporting is
        // paused.
        tracker.trackSpeed(
            position = positionValue,
            observedAt = observedAt,
            rowPx = latestRowPx.value,
            maxFlingVelocityPx = latestMaxFlingVelocity.value,
        )
        if (tracker.rebasing) {
            return
        }
        // The row is judged against the last reported row, so jitter near a boundary does not flip
        // it back and forth.
        val index = numberPickerHysteresisIndex(tracker.reported, positionValue)
        if (index != tracker.reported) {
            tracker.reported = index
            // Haptics need a free slot at this instant and are scaled by speed over max fling
            // velocity; the click and the callback fire on every row change.
            if (tracker.takeHapticSlot(observedAt)) {
                val intensity =
                    numberPickerHapticIntensity(tracker.speed, latestMaxFlingVelocity.value)
                latestPerformHaptic.value(CouiHapticEffect.Strength, intensity)
            }
            latestPlayClick.value.invoke()
            // The row passes through wrapIndex, then valueAt, before reaching the callback.
            latestOnValueChange.value.invoke(
                valueAt(
                    ignoredIndex = latestIgnoredIndex,
                    rangeStart = latestRangeStart,
                    i = wrapIndex(
                        canWrap = latestCanWrap,
                        itemCount = latestItemCount,
                        i = index
                    ),
                ),
            )
        }
    }
}
