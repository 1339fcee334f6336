package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.staticCompositionLocalOf
import kotlin.math.abs

/**
 * 图标模式搜索栏展开态信息，默认为 null.
 */
val LocalSearchBarIconExpand = staticCompositionLocalOf<SearchBarIconExpand?> { null }

/** 图标模式下的胶囊信息，默认为 null. */
val LocalSearchBarCapsuleInfo = staticCompositionLocalOf<SearchBarCapsuleInfo?> { null }

/** action 按钮入场缩放起点（进度 ≤0.05 时按 0 处理，入场动画从该值缩放起）. */
private val IconExpandActionInitScale: Float = 0.6f

/** 低于该进度时按钮完全折叠隐藏. */
private val IconExpandActionHiddenProgress: Float = 0.05f

/** 展开过程允许的最大模糊（Px）. */
private val IconExpandBlurPx: Float = 30f

/** 由进度换算 action 入场缩放（closed 时基线 0）. */
internal fun iconExpandActionScale(progress: Float): Float =
    if (progress <= IconExpandActionHiddenProgress) 0f
    else IconExpandActionInitScale + (1f - IconExpandActionInitScale) * progress

/** 由进度换算 action 入场透明度（closed 时基线 0）. */
internal fun iconExpandActionAlpha(progress: Float): Float =
    if (progress <= IconExpandActionHiddenProgress) 0f else progress.coerceIn(0f, 1f)

/** 图标模式展开宽度：纯公式由进度驱动，不小于 height. */
internal fun iconExpandCapsuleWidth(height: Float, fullWidth: Float, progress: Float): Float =
    maxOf(height, (fullWidth - height) * progress + height)

/** 图标模式胶囊动画模糊：进度 0.5 处最大. */
internal fun iconExpandCapsuleBlurPx(progress: Float): Float =
    maxOf(1f - abs(1f - progress - 0.5f) * 2f, 0f) * IconExpandBlurPx

/** action 入场模糊：进度由 0→1 时从 IconExpandBlurPx→0. */
internal fun iconExpandActionBlurPx(progress: Float): Float =
    maxOf(1f - progress, 0f) * IconExpandBlurPx
