package com.ralbevio.coui.topappbar

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 折叠顶栏的组件级尺寸与动画参数。
 */
public object CouiCollapsingAppBarDefaults {
    /** 有搜索框时的大标题区域高度，也是有搜索框时的折叠距离。 */
    public val titleHeight: Dp = 116.dp

    /** 无搜索框的展开高度。 */
    public val titleOnlyHeight: Dp = 110.dp

    /** 折叠态高度。 */
    public val collapsedTitleHeight: Dp = 52.dp

    /** 展开态标题字号。 */
    public val expandedTitleSize: Dp = 32.dp

    /** 折叠态标题字号。 */
    public val collapsedTitleSize: Dp = 24.dp

    /** 无搜索框时标题的起始边距。 */
    public val titleOnlyStart: Dp = 16.dp

    /** 无搜索框展开标题的顶部位置。 */
    public val titleOnlyTop: Dp = 54.dp

    /** 有搜索框时标题的起始边距。 */
    public val titleStart: Dp = 24.dp

    /** 有搜索框时标题的底部边距。 */
    public val titleBottom: Dp = 18.dp

    /** 有搜索框时搜索结果的起始偏移。 */
    public val resultsStartOffset: Dp = 108.dp

    /** 无搜索框顶栏模糊背景的额外延伸量。 */
    internal val titleOnlyBlurExtension: Dp = 8.dp

    /** 有搜索框顶栏模糊背景的额外延伸量。 */
    internal val searchBlurExtension: Dp = 14.dp

    /** 标题过渡使用的缓动曲线。 */
    internal val titleEasing: CubicBezierEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

    /** 折叠/展开弹簧的响应时间（秒）。 */
    public const val snapResponse: Float = 0.25f
}
