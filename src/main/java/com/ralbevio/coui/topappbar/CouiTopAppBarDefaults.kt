/*
 * Supplies the top app bar's default sizes, insets, text styles, colors and scroll behavior. Most
 * heights and title offsets come from CouiCollapsingAppBarDefaults. colors() fills each
 * unspecified slot from the theme scheme, and fills the background from the scaffold's local
 * container color first, through defaultBackgroundColor. exitUntilCollapsedScrollBehavior wraps a
 * remembered collapsing state so the bar and its scrolling content share one nested scroll
 * connection.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.layout.LocalScaffoldTopBarContainerColor
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.rememberCouiSystemTextStyle
import com.ralbevio.coui.theme.CouiTheme

public object CouiTopAppBarDefaults {
    public val height: Dp = 52.dp
    public val expandedHeight: Dp = CouiCollapsingAppBarDefaults.titleOnlyHeight
    public val collapsedHeight: Dp = CouiCollapsingAppBarDefaults.collapsedTitleHeight
    internal val titleOnlyCollapsedSize: TextUnit = 24.sp
    internal val expandedTitleStart: Dp = CouiCollapsingAppBarDefaults.titleStart
    internal val horizontalPadding: Dp = 12.dp
    internal val titleGap: Dp = 8.dp
    public val fadeHeight: Dp = 96.dp
    public const val systemBlurRadiusPx: Float = 30f
    public val referenceBlurRadius: Dp = 10.8f.dp
    public const val systemGradientSpeed: Float = 3f
    public val bottomExtension: Dp = 12.dp
    internal val searchActionGap: Dp = 12.dp
    internal val searchActionMinWidth: Dp = 40.dp
    internal val searchActionMaxWidth: Dp = 152.dp
    internal val searchActionPadding: Dp = 16.dp

    /**
     * Merges the system bars with the display cutout and keeps only the top and horizontal sides.
     * The bar pads below the status bar and beside a side cutout but never adds space at the
     * bottom.
     */
    public val windowInsets: WindowInsets
        @Composable get() = androidx.compose.foundation.layout.WindowInsets.systemBars
            .union(WindowInsets.displayCutout)
            .only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)

    /**
     * Home title style with the top bar text size passed as size, unlike
     * expandedTitleTextStyle, which leaves that argument out.
     */
    @Composable
    public fun titleTextStyle(): TextStyle = rememberCouiSystemTextStyle(
        kind = CouiTextKind.HomeTitle,
        size = CouiTextKind.TopBar.size,
    )

    @Composable
    internal fun expandedTitleTextStyle(): TextStyle = rememberCouiSystemTextStyle(
        kind = CouiTextKind.HomeTitle,
    )

    @Composable
    public fun colors(
        backgroundColor: Color = Color.Unspecified,
        titleColor: Color = Color.Unspecified,
        navigationIconColor: Color = Color.Unspecified,
        actionIconColor: Color = Color.Unspecified,
        dark: Boolean = CouiTheme.isDark,
    ): CouiTopAppBarColors {
        // dark chooses the scheme, so a caller can force light or dark colors whatever the current
        // theme is.
        val colorScheme = CouiTheme.colorSchemeFor(dark)
        // Color.Unspecified in any argument means use the default: onSurface for the title and
        // icons, and defaultBackgroundColor for the background.
        return CouiTopAppBarColors(
            backgroundColor = backgroundColor.takeUnless { it == Color.Unspecified }
                ?: defaultBackgroundColor(colorScheme.background),
            titleColor = titleColor.takeUnless { it == Color.Unspecified } ?: colorScheme.onSurface,
            navigationIconColor = navigationIconColor.takeUnless { it == Color.Unspecified }
                ?: colorScheme.onSurface,
            actionIconColor = actionIconColor.takeUnless { it == Color.Unspecified }
                ?: colorScheme.onSurface,
        )
    }

    @Composable
    internal fun defaultBackgroundColor(themeBackground: Color): Color {
        // A scaffold may publish its top bar container color; while that is Unspecified, the theme
        // background is used.
        val scaffoldBackground = LocalScaffoldTopBarContainerColor.current
        return scaffoldBackground.takeUnless { it == Color.Unspecified } ?: themeBackground
    }

    @Composable
    public fun exitUntilCollapsedScrollBehavior(
        canScroll: () -> Boolean = { true },
    ): CouiTopAppBarScrollBehavior {
        // Keyed on the state instance, so the same behavior object is kept across recompositions
        // until the state changes.
        val state = rememberCouiCollapsingAppBarState(canScroll = canScroll)
        return remember(state) { CouiTopAppBarScrollBehavior(state) }
    }
}
