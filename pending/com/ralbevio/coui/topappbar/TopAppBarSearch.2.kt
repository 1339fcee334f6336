/*
 * Draws a top app bar search button by handing a style, retinted with the theme color when one is
 * given, to topAppBarSearchButtonContent through LocalCouiToolbarStyle, along with its state,
 * click handler, description and enabled flag.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Suppress("ModifierParameter")
@Composable
fun TopAppBarSearchButton(
    modifier: Modifier = Modifier,
    state: CouiTopAppBarSearchState,
    style: CouiToolbarStyle = CouiTopAppBarButtonDefaults.style(enabled = true),
    onClick: () -> Unit,
    contentDescription: String,
    enabled: Boolean = true,
    themeTint: Color = Color.Unspecified,
) {
    // Only a specified theme tint replaces the tint of the style's floating material.
    val toolbarStyle = remember(style, themeTint) {
        // The packed color values are compared, and remember rebuilds the copied style only when
        // style or themeTint changes.
        when (themeTint.value) {
            Color.Unspecified.value -> style
            else -> style.copy(material = { style.material(it).copy(color = themeTint) })
        }
    }
    // The style is passed through a composition local rather than as an argument.
    CompositionLocalProvider(
        LocalCouiToolbarStyle provides toolbarStyle,
    ) { topAppBarSearchButtonContent(modifier, state, onClick, contentDescription, enabled) }
}
