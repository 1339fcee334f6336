/*
 * COUITheme hands a colour scheme and text styles down the composition; components read them as
 * COUITheme.colorScheme.<token> and COUITheme.textStyles.<role>. The theme also seeds
 * LocalContentColor with the scheme's primary label colour, which containers such as buttons and
 * cards then override for their content.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LocalCOUIColors = staticCompositionLocalOf { lightColorScheme() }
val LocalCOUITextStyles = staticCompositionLocalOf { COUITextStyles() }

/** The colour that text and icons take unless they are given one. */
val LocalContentColor = staticCompositionLocalOf { Color.Black }

/** The dismiss callback of the popup or sheet that hosts the content, or null outside one. */
val LocalDismissState = staticCompositionLocalOf<(() -> Unit)?> { null }

object COUITheme {
    val colorScheme: COUIColors
        @Composable @ReadOnlyComposable get() = LocalCOUIColors.current
    val textStyles: COUITextStyles
        @Composable @ReadOnlyComposable get() = LocalCOUITextStyles.current
}

/** Follows the system's dark setting unless [colors] is given. */
@Composable
fun COUITheme(
    colors: COUIColors = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
    textStyles: COUITextStyles = COUITextStyles(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalCOUIColors provides colors,
        LocalCOUITextStyles provides textStyles,
        LocalContentColor provides colors.labelPrimary,
        content = content,
    )
}
