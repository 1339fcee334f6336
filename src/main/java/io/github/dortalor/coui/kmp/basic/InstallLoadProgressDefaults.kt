/*
 * Gives the size constants, pressed brightness and default colours for the install/load progress
 * control in its three styles. width and height map an InstallLoadStyle to its box size, and
 * Circle is a square of CircleSize on both axes. installLoadProgressColors reads its defaults from
 * COUITheme and must run during composition.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object InstallLoadProgressDefaults {
    val SmallWidth: Dp = 52.dp
    val SmallForeignLanguageExtraWidth: Dp = 30.dp
    val SmallHeight: Dp = 28.dp
    val LargeWidth: Dp = 220.dp
    val LargeHeight: Dp = 44.dp
    val CircleSize: Dp = 33.dp
    val CircleRadius: Dp = 15.dp
    val CircleCornerRadius: Dp = 7.dp
    val TextPadding: Dp = 6.dp
    val PressedBrightness: Float = 0.8f

    /**
     * Only Small depends on locale: Chinese gives 52dp, and any other locale adds the extra 30dp
     * for 82dp. Large and Circle ignore the flag.
     */
    fun width(style: InstallLoadStyle, isChineseLocale: Boolean): Dp = when (style) {
        InstallLoadStyle.Small -> if (isChineseLocale) SmallWidth else SmallWidth + SmallForeignLanguageExtraWidth
        InstallLoadStyle.Large -> LargeWidth
        InstallLoadStyle.Circle -> CircleSize
    }

    fun height(style: InstallLoadStyle): Dp = when (style) {
        InstallLoadStyle.Small -> SmallHeight
        InstallLoadStyle.Large -> LargeHeight
        InstallLoadStyle.Circle -> CircleSize
    }

    @Composable
    fun installLoadProgressColors(
        progressColor: Color = COUITheme.colorScheme.primary,
        trackColor: Color = COUITheme.colorScheme.secondary,
        disabledColor: Color = COUITheme.colorScheme.secondaryVariant,
        contentColor: Color = COUITheme.colorScheme.primary,
        onProgressContentColor: Color = COUITheme.colorScheme.onPrimary,
    ): InstallLoadProgressColors = remember(
        progressColor,
        trackColor,
        disabledColor,
        contentColor,
        onProgressContentColor,
    ) {
        InstallLoadProgressColors(
            progressColor,
            trackColor,
            disabledColor,
            contentColor,
            onProgressContentColor,
        )
    }
}
