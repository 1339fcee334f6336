/*
 * Color set for a message input bar's text, hint, cursor and pressed icons.
 */
package com.ralbevio.coui.messageinput

import androidx.compose.ui.graphics.Color

data class CouiMessageInputBarColors(
    val content: Color,
    val hint: Color,
    val cursor: Color,
    val pressedIcon: Color,
)
