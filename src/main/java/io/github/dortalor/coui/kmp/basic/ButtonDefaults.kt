/*
 * Supplies the default sizes, paddings, text styles and color sets that buttons use. Sizes and
 * paddings are fixed dp constants. Text styles and colors are read from COUITheme each time they
 * are requested, and every text style starts from the theme's buttonL style. largeWidth picks a
 * button width from the current window's size and the tier that COUILayoutGrid reports for it. The
 * color factories wrap four colors in a ButtonColors or TextButtonColors and remember the result,
 * keyed on those colors.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.COUILayoutGrid

/**
 * The dp and padding values are set once when the object initializes. The composable functions
 * read the current theme on every call, so only they follow a theme change.
 */
public object ButtonDefaults {
    /**
     * 标准按钮的默认最小宽度，单位 dp。
     */
    public val MinWidth: Dp = 132.dp

    /**
     * 标准按钮的默认最小高度，单位 dp。
     */
    public val MinHeight: Dp = 44.dp

    /**
     * 标准按钮的默认圆角为 `Dp.Unspecified`。
     */
    public val CornerRadius: Dp = Dp.Unspecified

    /**
     * 标准按钮内容的默认内边距，横向 12 dp、纵向 8 dp。
     */
    public val InsideMargin: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 8.dp)

    /**
     * 小按钮的默认最小宽度，单位 dp。
     */
    public val MinWidthSmall: Dp = 52.dp

    /**
     * 小按钮的默认最小高度，单位 dp。
     */
    public val MinHeightSmall: Dp = 28.dp

    /**
     * 小按钮的默认圆角为 `Dp.Unspecified`。
     */
    public val CornerRadiusSmall: Dp = Dp.Unspecified

    /**
     * 小按钮的默认内边距，横向 12 dp、纵向 4 dp。
     */
    public val InsideMarginSmall: PaddingValues = PaddingValues(horizontal = 12.dp, vertical = 4.dp)

    /**
     * 描述按钮的默认最小宽度为 0 dp。
     */
    public val MinWidthDesc: Dp = 0.dp

    /**
     * 描述按钮的默认内边距，横向 12 dp、纵向 4 dp。
     */
    public val InsideMarginDesc: PaddingValues =
        PaddingValues(horizontal = 12.dp, vertical = 4.dp)

    /**
     * 描述按钮的默认标题文本样式。
     */
    @Composable
    public fun textStyleDesc(): TextStyle = COUITheme.textStyles.buttonL

    /**
     * 描述按钮的默认副标题文本样式。
     */
    @Composable
    public fun textStyleDescSub(): TextStyle =
        COUITheme.textStyles.buttonL.copy(fontSize = 10.sp)

    /**
     * 小按钮的默认文本样式。
     */
    @Composable
    public fun textStyleSmall(): TextStyle =
        COUITheme.textStyles.buttonL.copy(fontSize = 14.sp)

    /**
     * 非小屏时返回 174 dp；小屏下窗口宽度不小于 [SingleLargeWindowWidth] 时返回 [SingleLargeWidth]，否则返回 `Dp.Unspecified`。
     */
    @Composable
    public fun largeWidth(): Dp {
        // Both width and height feed the tier lookup, but only the width is compared with the
        // threshold below.
        val screenSize = LocalWindowInfo.current.containerDpSize
        val screenTier = COUILayoutGrid.screenTier(screenSize.width, screenSize.height)
        return if (screenTier == COUILayoutGrid.ScreenTier.Small) {
            // A 400 dp wide window in the Small tier gets 296 dp, and a 320 dp wide one gets
            // Dp.Unspecified. The comparison is inclusive, so a window exactly 360 dp wide already
            // gets 296 dp.
            if (screenSize.width >= SingleLargeWindowWidth) SingleLargeWidth else Dp.Unspecified
        } else {
            // Every tier other than Small gets 174 dp whatever the width. LargeWidth and
            // SingleLargeWidth are declared further down, but the object finishes initializing
            // before this composable can run, so they already hold their values here.
            LargeWidth
        }
    }

    /**
     * 标准大按钮的固定宽度。
     */
    public val LargeWidth: Dp = 174.dp

    /**
     * 中等按钮的固定宽度。
     */
    public val MediumWidth: Dp = 152.dp

    /**
     * 单行大按钮在紧凑窗口中使用的固定宽度。
     */
    public val SingleLargeWidth: Dp = 296.dp

    /**
     * 紧凑窗口中启用单行大按钮固定宽度的窗口宽度阈值。
     */
    public val SingleLargeWindowWidth: Dp = 360.dp

    /**
     * This is the secondary style. Its defaults come from the theme's color scheme at each call,
     * so switching theme passes new values and builds a new ButtonColors.
     */
    @Composable
    public fun buttonColors(
        color: Color = COUITheme.colorScheme.secondaryButton,
        disabledColor: Color = COUITheme.colorScheme.disabledSecondaryButton,
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledOnSecondaryButton,
    ): ButtonColors {
        // All four colors are the keys, so the same ButtonColors instance is returned across
        // recompositions until any one of them differs. Every other factory in this object follows
        // the same pattern.
        return remember(
            color,
            disabledColor,
            contentColor,
            disabledContentColor,
        ) {
            ButtonColors(
                color = color,
                disabledColor = disabledColor,
                contentColor = contentColor,
                disabledContentColor = disabledContentColor,
            )
        }
    }

    /**
     * This is the primary style, filled with the theme primary color with onPrimary content. When
     * disabled, the background falls back to the generic disable color.
     */
    @Composable
    public fun buttonColorsPrimary(
        color: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disable,
        contentColor: Color = COUITheme.colorScheme.onPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
    ): ButtonColors {
        return remember(
            color,
            disabledColor,
            contentColor,
            disabledContentColor,
        ) {
            ButtonColors(
                color = color,
                disabledColor = disabledColor,
                contentColor = contentColor,
                disabledContentColor = disabledContentColor,
            )
        }
    }

    /**
     * transparentButton is used for both the enabled and the disabled background, so by default
     * only the content color shows the disabled state.
     */
    @Composable
    public fun buttonColorsTransparent(
        color: Color = COUITheme.colorScheme.transparentButton,
        disabledColor: Color = COUITheme.colorScheme.transparentButton,
        contentColor: Color = COUITheme.colorScheme.onTransparentButton,
        disabledContentColor: Color = COUITheme.colorScheme.disabledOnTransparentButton,
    ): ButtonColors {
        return remember(
            color,
            disabledColor,
            contentColor,
            disabledContentColor,
        ) {
            ButtonColors(
                color = color,
                disabledColor = disabledColor,
                contentColor = contentColor,
                disabledContentColor = disabledContentColor,
            )
        }
    }

    /**
     * This mirrors buttonColors with the same defaults. It builds TextButtonColors, whose content
     * slots are named textColor and disabledTextColor.
     */
    @Composable
    public fun textButtonColors(
        color: Color = COUITheme.colorScheme.secondaryButton,
        disabledColor: Color = COUITheme.colorScheme.disabledSecondaryButton,
        textColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnSecondaryButton,
    ): TextButtonColors {
        return remember(
            color,
            disabledColor,
            textColor,
            disabledTextColor,
        ) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor,
            )
        }
    }

    /**
     * This is the text counterpart of buttonColorsPrimary and uses identical default colors.
     */
    @Composable
    public fun textButtonColorsPrimary(
        color: Color = COUITheme.colorScheme.primary,
        disabledColor: Color = COUITheme.colorScheme.disable,
        textColor: Color = COUITheme.colorScheme.onPrimary,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnPrimaryButton,
    ): TextButtonColors {
        return remember(
            color,
            disabledColor,
            textColor,
            disabledTextColor,
        ) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor,
            )
        }
    }

    /**
     * This is the text counterpart of buttonColorsTransparent. Here too the background does not
     * change when the button is disabled.
     */
    @Composable
    public fun textButtonColorsTransparent(
        color: Color = COUITheme.colorScheme.transparentButton,
        disabledColor: Color = COUITheme.colorScheme.transparentButton,
        textColor: Color = COUITheme.colorScheme.onTransparentButton,
        disabledTextColor: Color = COUITheme.colorScheme.disabledOnTransparentButton,
    ): TextButtonColors {
        return remember(
            color,
            disabledColor,
            textColor,
            disabledTextColor,
        ) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor,
            )
        }
    }

    /**
     * The borderless style has no counterpart among the ButtonColors factories. Both backgrounds
     * are Color.Transparent, so only the text marks the button and its state: primary when
     * enabled, disable when not.
     */
    @Composable
    public fun textButtonColorsBorderless(
        color: Color = Color.Transparent,
        disabledColor: Color = Color.Transparent,
        textColor: Color = COUITheme.colorScheme.primary,
        disabledTextColor: Color = COUITheme.colorScheme.disable,
    ): TextButtonColors {
        return remember(
            color,
            disabledColor,
            textColor,
            disabledTextColor,
        ) {
            TextButtonColors(
                color = color,
                disabledColor = disabledColor,
                textColor = textColor,
                disabledTextColor = disabledTextColor,
            )
        }
    }
}
