/*
 * Computes the indicator's target scale from whether the selected slot is pressed and animates to
 * it with the shared spring; the call suspends until the animation ends or is cancelled.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * 按压选中槽时，按选中槽尺寸计算缩放终值，否则恢复为 1；以弹簧动画更新 [indicatorScale]。
 */
internal suspend fun segmentButtonRowPressScale(
    segmentWidthsPx: List<Int>,
    selectedTabIndex: Int,
    density: Density,
    indicatorScale: Animatable<Float, AnimationVector1D>,
    selectedSegmentPressed: MutableState<Boolean>,
    height: Float,
    contourPadding: Float,
) {
    val scaleEnd = if (selectedSegmentPressed.value && segmentWidthsPx.isNotEmpty()) {
        val idx = selectedTabIndex.coerceIn(0, segmentWidthsPx.lastIndex)
        val segW = segmentWidthsPx[idx].toFloat()
        // Track height is height minus twice contourPadding, taken as dp and converted: 40 and 3
        // give 34 dp, or 68 px at density 2.
        val trackH = with(density) { Dp(height - Dp(contourPadding * 2f).value).toPx() }
        pressedScaleEndRatio(density, Size(segW, trackH))
    } else {
        1f
    }
    indicatorScale.animateTo(scaleEnd, SegmentButtonSpring)
}
