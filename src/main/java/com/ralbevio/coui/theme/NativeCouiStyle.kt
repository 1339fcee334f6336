/*
 * Supplies the COUI style with plain Compose: theme defaults come from the light or dark preset,
 * content receives color and text style through composition locals, and interactive elements grow
 * to a 48dp minimum. ProvideContent reads the current locals before overriding them, so nested
 * calls build on outer values.
 */
package com.ralbevio.coui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * [CouiStyle] implementation built on plain Compose APIs.
 *
 * It provides implementations of [ProvideContent] and
 * [minimumInteractiveComponentSize], and takes [themeDefaults]
 * from [CouiPresets].
 */
object NativeCouiStyle : CouiStyle {

    /**
     * Returns theme defaults from [CouiPresets].
     * When [dark] is `true`, resolves [CouiPresets.Dark], otherwise [CouiPresets.Light].
     */
    @Composable
    override fun themeDefaults(dark: Boolean): CouiThemeDefaults {
        val scheme = if (dark) CouiPresets.Dark else CouiPresets.Light
        return CouiThemeDefaults(scheme)
    }

    @Composable
    override fun ProvideContent(
        color: Color,
        textStyle: TextStyle?,
        mergeTextStyle: Boolean,
        content: @Composable () -> Unit,
    ) {
        // An unspecified color falls back to the theme's current content color instead of being
        // provided as unspecified.
        val resolvedColor = if (color == Color.Unspecified)
            CouiTheme.contentColor else color
        // Merging layers textStyle over the inherited style; without merging, a null textStyle
        // resets to TextStyle.Default instead of keeping the inherited style.
        val style = if (mergeTextStyle)
            LocalCouiTextStyle.current.merge(textStyle)
        else
            textStyle ?: TextStyle.Default

        CompositionLocalProvider(
            LocalCouiContentColor provides resolvedColor,
            LocalCouiTextStyle provides style,
        ) {
            content()
        }
    }

    @Composable
    override fun minimumInteractiveComponentSize(): Modifier =
        Modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // Each axis grows on its own: a 100x20px child at density 2, where 48dp is 96px, gets
            // 100x96 bounds.
            val min = 48.dp.roundToPx()
            val newWidth = maxOf(placeable.width, min)
            val newHeight = maxOf(placeable.height, min)
            // Center the content inside the enlarged bounds
            layout(newWidth, newHeight) {
                // Offsets split the extra space evenly, so in that example the child sits 0px
                // across and 38px down.
                placeable.place(
                    ((newWidth - placeable.width) / 2f).roundToInt(),
                    ((newHeight - placeable.height) / 2f).roundToInt(),
                )
            }
        }
}
