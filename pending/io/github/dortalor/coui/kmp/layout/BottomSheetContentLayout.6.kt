/*
 * Supplies the sizing, motion and drag-handle pieces of a bottom sheet panel. Inset and
 * window-size helpers cap the panel's height and width. Spring builders turn a response time into
 * critically damped slide animations. The drag handle draws a press highlight whose alpha comes
 * from one Animatable: pointer input animates it up on first down and back down on up or cancel,
 * and drawBehind reads it every frame so the highlight redraws as it animates.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val CouiEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/** 获取系统安全区顶部（状态栏、标题栏与刘海区域中的最大值）。 */
@Composable
private fun systemTopInset(): Dp {
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val captionTop = WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
    val cutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // Takes the largest of the three, so the result clears whichever inset reaches furthest down;
    // e.g. status 24dp, caption 0dp, cutout 32dp gives 32dp.
    return maxOf(statusTop, captionTop, cutoutTop)
}

/** 生成 CoUI 面板使用的临界阻尼弹簧，刚度由响应时间换算：(2π / response)²。 */
internal fun <T> panelSpring(response: Float): SpringSpec<T> {
    // With response 0.45 this gives (2π / 0.45)² ≈ 195; a smaller response yields a stiffer,
    // faster spring.
    val stiffness = (6.283185307179586 / response).let { it * it }.toFloat()
    return spring(
        dampingRatio = 1f,
        stiffness = stiffness
    )
}

/**
 * Picks a spring whose response time scales with how far the panel moves. A move equal to the peek
 * height uses the short peek response, a move over the whole container uses the normal response,
 * and distances in between interpolate linearly.
 */
private fun <T> couiPanelSlideSpring(
    entering: Boolean,
    travelPx: Float,
    containerPx: Float,
    peekPx: Float
): SpringSpec<T> {
    val normalEnterResponse = 0.45f
    val normalExitResponse = 0.37f
    val peekEnterResponse = 0.25f
    val peekExitResponse = 0.18f
    val travelRange = (containerPx - peekPx).coerceAtLeast(0f)
    // Example: container 1000px, peek 200px, travel 600px while entering gives fraction (600 −
    // 200) / 800 = 0.5 and response 0.25 + 0.20 × 0.5 = 0.35.
    val travelFraction = if (travelRange > 0f) {
        ((travelPx - peekPx) / travelRange).coerceIn(0f, 1f)
    } else {
        // When the peek height fills or exceeds the container there is no range to interpolate
        // over, so the full normal response is used.
        1f
    }

    val peekResponse = if (entering) peekEnterResponse else peekExitResponse
    val normalResponse = if (entering) normalEnterResponse else normalExitResponse
    return panelSpring(peekResponse + (normalResponse - peekResponse) * travelFraction)
}

/** 计算平板大屏面板允许的最大高度，避免面板顶部贴近屏幕顶边。 */
private fun largeScreenPanelMaxHeight(
    windowSize: DpSize,
    topInset: Dp
): Dp {
    val legacyLimit = windowSize.height - topInset - BottomSheetDefaults.LargeScreenMarginBottom
    val topGapLimit = windowSize.height - LargeScreenMinPaddingTop - BottomSheetDefaults.LargeScreenMarginBottom
    val shortEdgeLimit = if (windowSize.minDimension >= 600.dp) {
        LargeScreenMaxHeightSw600
    } else {
        LargeScreenMaxHeight
    }
    // The result is the smallest of three caps: room below the system top inset, room below a
    // fixed minimum top gap, and a fixed ceiling chosen by the window's shorter edge. It is
    // floored at zero so a very short window never yields a negative height.
    return minOf(legacyLimit, topGapLimit, shortEdgeLimit).coerceAtLeast(0.dp)
}

/**
 * 根据 CoUI bottom sheet 宽度档位限制平板面板最大宽度。
 *
 * 手机/小窗口保持原全宽；大屏按 12 栅格取 6 列宽度，中屏（含竖向高屏）按 8 栅格取 6 列宽度。
 */
private fun couiPanelMaxWidth(windowSize: DpSize): Dp {
    val width = windowSize.width
    val height = windowSize.height
    return when {
        // Windows under 600dp wide get no cap, so the sheet stays full width.
        width < 600.dp -> Dp.Infinity
        // Example: an 800dp-wide window takes this branch, giving (800 − 104) / 8 × 6 + 40 =
        // 562dp; a 1200 × 800dp window falls to the 12-column branch, giving (1200 − 212) / 12 × 6
        // + 60 = 554dp.
        width < 840.dp || height < 480.dp || (height >= 900.dp && height > width && width < 960.dp) ->
            (width - 48.dp - 56.dp) / 8f * 6f + 40.dp
        else -> (width - 80.dp - 132.dp) / 12f * 6f + 60.dp
    }
}

/** 按下：拖拽区中央浅色条加深，200ms CouiEaseEasing 缓动。 */
internal fun CoroutineScope.animateHandlePressDown(pressAlpha: Animatable<Float, AnimationVector1D>) {
    launch {
        pressAlpha.animateTo(1f, tween(200, easing = CouiEaseEasing))
    }
}

/** 释放：浅色长条恢复，200ms CouiEaseEasing 缓动。 */
internal fun CoroutineScope.animateHandlePressRelease(pressAlpha: Animatable<Float, AnimationVector1D>) {
    launch {
        pressAlpha.animateTo(0f, tween(200, easing = CouiEaseEasing))
    }
}

/**
 * 拖拽把手：无底色；按下时中央浅色长条渐显，其上绘制把手条。
 */
@Composable
private fun DragHandleArea(dragHandleColor: Color) {
    val scope = rememberCoroutineScope()
    // Remembered so the highlight strength, from 0 to 1, survives recomposition; it is read only
    // in the draw phase, so animating it redraws without recomposing.
    val pressAlpha = remember { Animatable(0f) }
    val pressFillBase = COUITheme.colorScheme.press
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(BottomSheetDefaults.DragHandleShownHeight)
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Accepts a down event even if a child already consumed it, so the highlight
                    // still shows while other handlers use the drag. Each launch starts a new
                    // animateTo, which cancels the one still running, so a quick release reverses
                    // the fade from its current value.
                    awaitFirstDown(requireUnconsumed = false)
                    scope.animateHandlePressDown(pressAlpha)
                    waitForUpOrCancellation()
                    scope.animateHandlePressRelease(pressAlpha)
                }
            }
            .drawBehind {
                val safeTop = DragHandleMarginTop.toPx()
                val pressWidth = DragHandlePressWidth.toPx()
                val pressHeight = DragHandlePressHeight.toPx()
                val pressRadius = DragHandlePressCornerRadius.toPx()

                // Scales the theme press color's own alpha, so at full press the strip shows
                // exactly that alpha and at rest it is invisible.
                val pressColor = pressFillBase.copy(
                    alpha = pressFillBase.alpha * pressAlpha.value
                )
                drawRoundRect(
                    color = pressColor,
                    topLeft = Offset(x = (size.width - pressWidth) / 2f, y = safeTop),
                    size = Size(pressWidth, pressHeight),
                    cornerRadius = CornerRadius(pressRadius, pressRadius)
                )

                val barWidth = DragHandleBarWidth.toPx()
                val barHeight = DragHandleBarHeight.toPx()
                val barRadius = DragHandleBarCornerRadius.toPx()
                val barX = (size.width - barWidth) / 2f
                // The bar is centered horizontally and placed below the same top margin as the
                // strip; it is drawn second so it sits on top of the highlight.
                val barY = safeTop + DragHandleBarPaddingTop.toPx()
                drawRoundRect(
                    color = dragHandleColor,
                    topLeft = Offset(barX, barY),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(barRadius, barRadius)
                )
            }
    )
}
