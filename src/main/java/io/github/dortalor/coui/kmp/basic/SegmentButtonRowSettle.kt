/*
 * Moves the indicator's center and width to the selected slot, animating on a tab change and
 * snapping otherwise. It only reads lastSettledSelectedTabIndex, which segmentButtonRowScroll
 * overwrites, so it must run first for a change to animate.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 根据选中槽的位置与宽度更新指示器：
 * - 切换选中：用 [launch] 并发启动中心与宽度的弹簧动画；
 * - 首次或同一下标：直接 [Animatable.snapTo] 贴齐当前布局。
 */
internal suspend fun CoroutineScope.segmentButtonRowSettle(
    segmentWidthsPx: List<Int>,
    selectedTabIndex: Int,
    segmentLeftsPx: List<Int>,
    indicatorCenterX: Animatable<Float, AnimationVector1D>,
    indicatorWidth: Animatable<Float, AnimationVector1D>,
    lastSettledSelectedTabIndex: MutableIntState,
) {
    if (segmentWidthsPx.isEmpty()) return
    val i = selectedTabIndex.coerceIn(0, segmentWidthsPx.lastIndex)
    val w = segmentWidthsPx[i].toFloat()
    // A slot with left 40 and width 100 gives a center of 90.
    val targetCenterX = segmentLeftsPx[i] + w / 2f
    // A negative last index means nothing has settled yet, so the first layout snaps.
    val isTabSelect = lastSettledSelectedTabIndex.intValue >= 0 &&
        lastSettledSelectedTabIndex.intValue != selectedTabIndex
    if (isTabSelect) {
        launch { indicatorCenterX.animateTo(targetCenterX, SegmentButtonSpring) }
        launch { indicatorWidth.animateTo(w, SegmentButtonSpring) }
    } else {
        indicatorCenterX.snapTo(targetCenterX)
        indicatorWidth.snapTo(w)
    }
}
