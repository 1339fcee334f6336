/*
 * Holds the default sizes, stroke widths and colors shared by the linear, circular, loading,
 * infinite and rotating progress indicators. Sizes are fixed Dp constants. Colors are read from
 * COUITheme when a composable calls one of the factory functions, and each function packs them
 * into a ProgressIndicatorColors that is remembered against its arguments.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

// 控件默认值
object ProgressIndicatorDefaults {
    // Linear
    val DefaultLinearProgressIndicatorHeight: Dp = 4.dp

    // Basic
    val MediumCircularProgressIndicatorStrokeWidth: Dp =
        3.dp
    /**
     * With a 3 dp stroke the medium ring's stroke is 10% of its 30 dp size.
     */
    val MediumCircularProgressIndicatorSize: Dp = 30.dp

    /**
     * At 5 dp on a 40 dp size the stroke is 12.5% of the size, a heavier share than the medium
     * variant's 10%.
     */
    val LargeCircularProgressIndicatorStrokeWidth: Dp =
        5.dp
    val LargeCircularProgressIndicatorSize: Dp = 40.dp

    // LoadingView
    val DefaultLoadingViewStrokeWidth: Dp = 2.67.dp
    /**
     * These LoadingView values match the Infinite defaults exactly, so changing one group does not
     * change the other.
     */
    val DefaultLoadingViewSize: Dp = 18.dp

    val LargeLoadingViewStrokeWidth: Dp = 3.33.dp
    val LargeLoadingViewSize: Dp = 26.dp

    // Infinite
    val DefaultInfiniteProgressIndicatorStrokeWidth: Dp = 2.67.dp
    val DefaultInfiniteProgressIndicatorSize: Dp = 18.dp

    val LargeInfiniteProgressIndicatorStrokeWidth: Dp = 3.33.dp
    val LargeInfiniteProgressIndicatorSize: Dp = 26.dp

    // Rotating
    val DefaultRotatingProgressIndicatorSize: Dp = 26.dp
    /**
     * The ring diameter plus the stroke width, 24.14 + 1.857 = 25.997 dp, comes to just under the
     * 26 dp size.
     */
    val DefaultRotatingProgressIndicatorRingDiameter: Dp = 24.14.dp
    val DefaultRotatingProgressIndicatorStrokeWidth: Dp = 1.857.dp

    val SmallRotatingProgressIndicatorSize: Dp = 16.dp
    /**
     * For the small variant, 12.68 + 1.811 = 14.491 dp, which leaves about 1.5 dp of the 16 dp
     * size unused.
     */
    val SmallRotatingProgressIndicatorRingDiameter: Dp = 12.68.dp
    val SmallRotatingProgressIndicatorStrokeWidth: Dp = 1.811.dp

    /**
     * This cap equals LargeCircularProgressIndicatorSize, both 40 dp.
     */
    val MaxRotatingProgressIndicatorSize: Dp = 40.dp

    /**
     * Returns the theme's labelPrimary with its alpha replaced by RotatingSpinnerOpacity. The
     * result is not remembered, so it is rebuilt on every call and follows theme changes at once.
     */
    @Composable
    fun rotatingProgressIndicatorColor(): Color =
        COUITheme.colorScheme.labelPrimary.copy(
            alpha = RotatingSpinnerOpacity
        )

    /**
     * 进度指示器通用颜色
     * * @param foregroundColor 进度条前景色（已填充部分）
     *
     * @param disabledForegroundColor 不确定/禁用状态下的前景色
     *
     * @param backgroundColor 进度条背景色（未填充部分）
     *
     * @param disabledBackgroundColor 不确定/禁用状态下的背景色
     */
    @Composable
    fun progressIndicatorColors(
        foregroundColor: Color = COUITheme.colorScheme.primary,
        disabledForegroundColor: Color = COUITheme.colorScheme.disabledProgress,
        backgroundColor: Color = COUITheme.colorScheme.divider,
        disabledBackgroundColor: Color = COUITheme.colorScheme.disabledProgressBackground
    ): ProgressIndicatorColors = remember(
        foregroundColor, disabledForegroundColor, backgroundColor, disabledBackgroundColor
    ) {
        // Because the theme defaults are remember keys, a theme switch changes a key and yields a
        // new instance. With unchanged arguments, recomposition reuses the same object.
        ProgressIndicatorColors(
            foregroundColor,
            disabledForegroundColor,
            backgroundColor,
            disabledBackgroundColor
        )
    }

    /**
     * 加载视图通用颜色
     * * @param foregroundColor 主色调
     *
     * @param disabledForegroundColor 禁用色调
     *
     * @param backgroundColor 背景色调
     */
    @Composable
    fun loadingViewColors(
        foregroundColor: Color = COUITheme.colorScheme.primary,
        disabledForegroundColor: Color = COUITheme.colorScheme.disable,
        backgroundColor: Color = COUITheme.colorScheme.secondary
    ): ProgressIndicatorColors = remember(
        foregroundColor, disabledForegroundColor, backgroundColor
    ) {
        // Only three colors are passed, by position, so no error, pause icon or shadow color is
        // set from here.
        ProgressIndicatorColors(
            foregroundColor,
            disabledForegroundColor,
            backgroundColor
        )
    }

    /**
     * 圆环进度指示器专用颜色
     * * @param foregroundColor 进度圆环主色
     *
     * @param disabledForegroundColor 禁用状态下的进度条颜色
     *
     * @param backgroundColor 底部环形轨道的颜色
     *
     * @param errorColor 错误状态颜色
     *
     * @param pauseIconColor 暂停时的图标/暂停线条颜色
     *
     * @param shadowColor 阴影颜色
     */
    @Composable
    fun circularProgressIndicatorColors(
        foregroundColor: Color = COUITheme.colorScheme.labelTertiary,
        disabledForegroundColor: Color = COUITheme.colorScheme.disable,
        backgroundColor: Color = COUITheme.colorScheme.divider,
        errorColor: Color = COUITheme.colorScheme.labelTertiary,
        pauseIconColor: Color = COUITheme.colorScheme.labelTertiary,
        shadowColor: Color = COUITheme.colorScheme.sliderThumbShadow
    ): ProgressIndicatorColors = remember(
        foregroundColor,
        disabledForegroundColor,
        backgroundColor,
        errorColor,
        pauseIconColor,
        shadowColor
    ) {
        // Named arguments keep the six colors mapped to the right fields whatever order the
        // constructor declares them in.
        ProgressIndicatorColors(
            foregroundColor = foregroundColor,
            disabledForegroundColor = disabledForegroundColor,
            backgroundColor = backgroundColor,
            errorColor = errorColor,
            pauseIconColor = pauseIconColor,
            shadowColor = shadowColor
        )
    }

}
