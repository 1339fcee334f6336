/*
 * Gathers the TopTips defaults: shape radius and smoothing weight, paddings, icon sizes and
 * spacings, minimum text heights and marquee speed, plus composable accessors for text styles and
 * a colour builder. Single-line mode takes its radius and weight from COUIRoundCorner's full and
 * capsule values. The normal shape instead uses 28dp with the Large weight.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 顶部 Tips（TopTips）组件默认值。
 */
object TopTipsDefaults {
    /** 默认圆角半径。 */
    val CornerRadius: Dp = 28.dp

    /** 默认平滑度。 */
    val Weight: Float = COUIRoundCorner.Large.weight

    /** 单行模式圆角半径。 */
    val SingleLineCornerRadius: Dp = COUIRoundCorner.full

    /** 单行模式平滑度。 */
    val SingleLineWeight: Float = COUIRoundCorner.capsuleWeight

    /** 水平方向内边距。 */
    val HorizontalPadding: Dp = 16.dp

    /** 垂直方向内边距。 */
    val VerticalPadding: Dp = 12.dp

    /** 标准图标大小。 */
    val IconSize: Dp = 24.dp

    /** 带标题布局时的大图标大小。 */
    val TitleIconSize: Dp = 36.dp

    /** 图标与文本间的间距。 */
    val IconSpacing: Dp = 8.dp

    /** 图标与标题/正文列之间的间距。 */
    val TitleIconSpacing: Dp = 12.dp

    /** 正文最小高度。 */
    val TextMinHeight: Dp = 20.dp

    /** 标题最小高度。 */
    val TitleMinHeight: Dp = 22.dp

    /** 正文跑马灯速度，单位 dp/秒。 */
    val MarqueeVelocity: Dp = 25.dp

    /**
     * Title and body styles are read from COUITheme on each call, so they follow the active theme
     * and can only be called from composition.
     */
    @Composable
    fun titleTextStyle() = COUITheme.textStyles.headlineXS

    @Composable
    fun textStyle() = COUITheme.textStyles.bodyS

    /**
     * Action text reuses the small button text style, so it changes along with ButtonDefaults.
     */
    @Composable
    fun actionTextStyle() = ButtonDefaults.textStyleSmall()

    /** 构建 TopTips 颜色配置。 */
    @Composable
    fun topTipsColors(
        containerColor: Color = COUITheme.colorScheme.container4,
        titleColor: Color = COUITheme.colorScheme.labelPrimary,
        contentColor: Color = COUITheme.colorScheme.labelSecondary,
        actionColor: Color = COUITheme.colorScheme.primary,
        actionContentColor: Color = COUITheme.colorScheme.onPrimary,
        closeButtonColor: Color = COUITheme.colorScheme.labelTertiary,
        closeIconColor: Color = Color.White,
    ): TopTipsColors =
        remember(
            containerColor,
            titleColor,
            contentColor,
            actionColor,
            actionContentColor,
            closeButtonColor,
            closeIconColor,
        ) {
            // Because all seven colours are remember keys, the same TopTipsColors object is
            // returned across recompositions until any one argument changes. Defaults come from
            // the theme colour scheme, except the close icon, which is always white unless the
            // caller passes a colour.
            TopTipsColors(
                containerColor = containerColor,
                titleColor = titleColor,
                contentColor = contentColor,
                actionColor = actionColor,
                actionContentColor = actionContentColor,
                closeButtonColor = closeButtonColor,
                closeIconColor = closeIconColor,
            )
        }
}
