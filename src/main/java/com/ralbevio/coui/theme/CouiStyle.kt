package com.ralbevio.coui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/**
 * Interface for the Coui Style System of [CouiTheme].
 *
 * A Coui Style defines the style used by [ProvideCouiContent] and
 * [minimumInteractiveComponentSize].
 */
public interface CouiStyle {
    /**
     * Styles a [content] composable to be rendered with the given [color] and [textStyle].
     *
     * @param color the color to be injected into the style's content
     * @param textStyle the text style to be injected into the style's content
     * @param mergeTextStyle whether to merge the [textStyle] provided with any ambient
     * TextStyle when rendering content via Text/BasicText
     * @param content the NONNULL composable that will be styled
     *
     * @see [ProvideCouiContent]
     */
    @Composable
    public fun ProvideContent(
            color: Color,
            textStyle: TextStyle?,
            mergeTextStyle: Boolean,
            content: @Composable () -> Unit
    )

    /**
     * Modifier that will apply minimum touch target size if this style requires it.
     *
     * Touch targets should be at least 48 x 48 dp for accessibility support.
     */
    @Composable
    public fun minimumInteractiveComponentSize(): Modifier

    /**
     * Returns Coui Theme Defaults for a given [isDark] theme
     */
    @Composable public fun themeDefaults(isDark: Boolean): CouiThemeDefaults
}
