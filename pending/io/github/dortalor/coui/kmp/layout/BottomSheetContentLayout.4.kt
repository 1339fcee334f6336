/*
 * Turns raw vertical drag deltas into a sheet offset, fades the sheet while it is dragged down,
 * and on release picks the anchor state it should settle to. A delta passes through draggedOffset,
 * then dispatchDrag sends the result on a channel and reports it, and performSettle launches
 * settleSheet with the release velocity. Positive offsets lie below the rest position and negative
 * ones above it. The settle job and settling flag are shared states, so a new settle always
 * cancels the previous one first.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// ─── 拖动逻辑 ─────────────────────────────────────────────────────────────────

/** Applies a drag delta to the current offset: rubber-band above the rest position, damped when not dismissible. */
private fun draggedOffset(
    allowPullUp: Boolean,
    heightState: MutableIntState,
    dismissible: Boolean,
    geometryState: State<SheetGeometry>,
    current: Float,
    delta: Float,
): Float {
    // With allowPullUp false the cap is zero, so the clamps below keep the offset from going above
    // rest.
    val maxPullUpPx = if (allowPullUp) geometryState.value.maxPullUpPx(heightState.intValue) else 0f
    if (delta < 0f && current <= 0f) {
        // Already above rest: only the new delta is friction-scaled and the cap bounds it, while
        // min stops a clamped value from pushing the sheet back down.
        return min(current, max(delta * PullUpFriction + current, -maxPullUpPx))
    }
    if (delta < 0f) {
        val next = current + delta
        if (next >= 0f) {
            return next
        }
        // Crossing rest within one delta scales only the overshoot, e.g. current 5 and delta -15
        // give next -10, which becomes -10 times PullUpFriction.
        return max(next * PullUpFriction, -maxPullUpPx)
    }
    if (current < 0f) {
        // Dragging down from above rest eases back under friction but stops at zero, so an upward
        // overshoot never becomes a downward jump.
        return (current + delta * PullUpFriction).coerceAtMost(0f)
    }
    if (!dismissible) {
        // Non-dismissible sheets still move down, but damped, and this path never returns an
        // offset above rest.
        return (current + delta * NotDismissibleDamping).coerceAtLeast(0f)
    }
    return current + delta
}

/** Fades the sheet as it is dragged down relative to the window height. */
private fun updateDragAlpha(
    alphaState: MutableFloatState,
    fadeOnDrag: Boolean,
    geometryState: State<SheetGeometry>,
    offset: Float,
) {
    val geometry = geometryState.value
    alphaState.floatValue =
        if (!geometry.handlePanel && fadeOnDrag && offset > 0f && geometry.windowHeightPx > 0f)
            // An offset of 200 in a 1000 px window gives alpha 0.8, and offsets beyond the window
            // height clamp to 0.
            1f - (offset / geometry.windowHeightPx).coerceIn(0f, 1f)
        else 1f
}

// ─── Settle 逻辑 ──────────────────────────────────────────────────────────────

/** Cancels any running settle and starts a new one with the release velocity. */
private fun performSettle(
    settleJobState: MutableState<Job?>,
    settlingState: MutableState<Boolean>,
    scope: CoroutineScope,
    restState: MutableIntState,
    offsetAnimatable: Animatable<Float, AnimationVector1D>,
    dragAccumulatorPx: MutableFloatState,
    lastNestedDeltaPx: MutableFloatState,
    pressDownState: MutableIntState,
    handlePanel: Boolean,
    onExpandRequest: () -> Unit,
    appliedRestState: MutableIntState,
    geometryState: State<SheetGeometry>,
    onOffsetChanged: (dpOffset: Float) -> Unit,
    releaseVelocityYDown: Float,
    dragActivated: Boolean,
) {
    // Cancelling first keeps two settle coroutines from driving offsetAnimatable at once, and
    // settling is already true when this function returns.
    settleJobState.value?.cancel()
    settlingState.value = true
    settleJobState.value = scope.launch {
        settleSheet(
            restState,
            offsetAnimatable,
            releaseVelocityYDown,
            dragAccumulatorPx,
            dragActivated,
            lastNestedDeltaPx,
            pressDownState,
            handlePanel,
            onExpandRequest,
            appliedRestState,
            settlingState,
            geometryState,
            onOffsetChanged,
        )
    }
}

/** Feeds a drag delta through the offset mapping, then publishes the new offset. */
private fun dispatchDrag(
    dragOffset: (Float, Float) -> Float,
    offsetAnimatable: Animatable<Float, AnimationVector1D>,
    dragChannel: Channel<Float>,
    onOffsetChanged: (Float) -> Unit,
    delta: Float,
) {
    val next = dragOffset(offsetAnimatable.value, delta)
    // trySend does not suspend, so a value the channel cannot take is dropped, while
    // onOffsetChanged still receives it.
    dragChannel.trySend(next)
    onOffsetChanged(next)
}

private fun dismissAndSyncState(
    onDismiss: () -> Unit,
    targetState: MutableIntState,
    sourceState: MutableIntState,
) {
    onDismiss()
    targetState.intValue = sourceState.intValue
}

// ─── 计算辅助 ─────────────────────────────────────────────────────────────────

private fun restOffsetOf(
    restState: MutableIntState,
    geometry: SheetGeometry,
    sheetHeightPx: MutableIntState,
): Float {
    // Handle panels place anchors against their maximum height, and other sheets against the
    // measured sheet height.
    val heightPx = if (geometry.handlePanel) geometry.maxHeightPx else sheetHeightPx.intValue.toFloat()
    return geometry.offsetFor(restState.intValue, heightPx)
}

internal fun resolveSettleTarget(
    geometry: SheetGeometry,
    heightPx: Float,
    offset: Float,
    velocity: Float,
    nested: Boolean,
    lastNestedDelta: Float,
    pressDownState: Int,
    allowDismiss: Boolean,
): Int {
    val travelPx = geometry.travelPx(heightPx)
    if (!geometry.handlePanel) {
        if (!allowDismiss) {
            return PanelState.expanded
        }
        // With nested scrolling, a last nested delta of zero or more hides the sheet. Otherwise a
        // downward release hides it when it is fast enough or past half the travel, e.g. travel
        // 600 and offset 320 hides even at low speed.
        val hide = if (nested) lastNestedDelta >= 0f
        else velocity >= 0f && (velocity > HideVelocityThreshold || offset > travelPx / 2f)
        return if (hide) PanelState.hidden else PanelState.expanded
    }
    val halfOffset = geometry.halfOffset(heightPx)
    val collapsedOffset = geometry.collapsedOffset(heightPx)
    // Past the collapsed anchor far enough (with a short velocity projection) to dismiss
    val pastHide = allowDismiss && offset >= collapsedOffset &&
        abs(0.1f * velocity + offset - collapsedOffset) / geometry.peekPx > HideThreshold
    // Nearest anchor to the current offset
    val nearest = if (offset < halfOffset) {
        if (abs(offset) < abs(offset - halfOffset)) PanelState.expanded else PanelState.halfExpanded
    } else if (abs(offset - halfOffset) < abs(offset - collapsedOffset)) {
        PanelState.halfExpanded
    } else {
        PanelState.collapsed
    }
    val betweenHalfAndCollapsed = offset > halfOffset && offset < collapsedOffset
    // A press that began half-expanded and is now between half and collapsed keeps going down to
    // collapsed. Otherwise the closer of the two lower anchors wins.
    val downward = if (
        pressDownState == PanelState.halfExpanded && betweenHalfAndCollapsed ||
        abs(offset - halfOffset) >= abs(offset - collapsedOffset)
    ) {
        PanelState.collapsed
    } else {
        PanelState.halfExpanded
    }
    val upward = if (offset > halfOffset) PanelState.halfExpanded else PanelState.expanded
    if (nested) {
        if (lastNestedDelta >= 0f) {
            if (pastHide) {
                return PanelState.hidden
            }
            // A zero final nested delta gives no direction, so the nearest anchor is used.
            return if (lastNestedDelta == 0f) nearest else downward
        }
    } else if (velocity >= 0f) {
        if (pastHide) {
            // Even past the hide zone, the sheet hides only on a fast fling or beyond half the
            // travel. Otherwise it snaps to whichever of expanded or half is closer.
            if (velocity > HideVelocityThreshold || offset > travelPx / 2f) {
                return PanelState.hidden
            }
            return if (abs(offset) < abs(offset - halfOffset)) PanelState.expanded else PanelState.halfExpanded
        }
        return if (velocity == 0f) nearest else downward
    }
    // Upward motion, meaning negative velocity or a negative nested delta, moves one anchor up: to
    // half from below it, otherwise to expanded.
    return upward
}
