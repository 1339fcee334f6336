/*
 * Colour sets of buttons: the container and content colours when enabled and disabled. Text
 * buttons name their content colours textColor and disabledTextColor.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class ButtonColors(
    val color: Color,
    val disabledColor: Color,
    val contentColor: Color,
    val disabledContentColor: Color,
)

@Immutable
class TextButtonColors(
    val color: Color,
    val disabledColor: Color,
    val textColor: Color,
    val disabledTextColor: Color,
)
