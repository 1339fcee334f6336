/*
 * Moves a tab row's underline from the tab it points at to the newly selected tab, keeping its
 * edges in the shared fromLeft/fromRight and targetIndex states. progress runs from 0 to 1 and
 * blends those start edges into the target tab's edges. The strip is scrolled alongside the
 * underline.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.util.lerp
import io.github.dortalor.coui.kmp.utils.CouiHapticEffect
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

private suspend fun animateUnderline(
    selectedTabIndex: Int,
    progress: Animatable<Float, AnimationVector1D>,
    enabled: Boolean,
    performHaptic: (CouiHapticEffect) -> Unit,
    strip: TabStripScroller,
    scope: CoroutineScope,
    currentGeometry: State<UnderlineTabGeometry>,
    targetIndex: MutableIntState,
    pagerDragging: MutableState<Boolean>,
    previousIndex: MutableIntState,
    fromLeft: MutableFloatState,
    fromRight: MutableFloatState,
) {
    val geometry = currentGeometry.value
    // If nothing changed or the geometry has no tabs yet, the indicator jumps straight to the
    // selected tab.
    if (targetIndex.intValue == selectedTabIndex || geometry.isEmpty) {
        targetIndex.intValue = selectedTabIndex
        progress.snapTo(1f)
        return
    }

    // While the pager is being dragged, the selection follows the pager with no animation.
    // previousIndex is reset to -1 and a switch haptic plays if enabled.
    if (pagerDragging.value) {
        targetIndex.intValue = selectedTabIndex
        previousIndex.intValue = -1
        progress.snapTo(1f)
        if (enabled) performHaptic(CouiHapticEffect.Switch)
        return
    }

    // Start the new animation from wherever the indicator currently is.
    val ready = progress.value
    // If an earlier animation is cut off, for example at progress 0.4, the new start edge is 40%
    // of the way from the old start to the old target's edge. The underline therefore continues
    // from where it is drawn instead of jumping.
    fromLeft.floatValue = lerp(fromLeft.floatValue, geometry.indicatorLeft(targetIndex.intValue), ready)
    fromRight.floatValue = lerp(fromRight.floatValue, geometry.indicatorRight(targetIndex.intValue), ready)

    // The duration grows with distance: 1 tab gives 200 ms, 3 tabs give 300 ms, and 4 tabs would
    // give 350 ms, capped to 300.
    val duration = (150 + abs(selectedTabIndex - targetIndex.intValue) * 50).coerceAtMost(300)
    previousIndex.intValue = targetIndex.intValue
    targetIndex.intValue = selectedTabIndex
    // Indices are moved before progress resets, so that progress 0 draws the fromLeft/fromRight
    // edges and 1 draws the new target's edges.
    progress.snapTo(0f)
    strip.animateTo(scope, geometry.scrollTargetFor(selectedTabIndex.toFloat()), tween(300, easing = IndicatorEasing))
    progress.animateTo(1f, tween(duration, easing = IndicatorEasing))
    previousIndex.intValue = -1
}
