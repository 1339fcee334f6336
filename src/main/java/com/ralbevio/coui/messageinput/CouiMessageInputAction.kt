/*
 * Describes one icon action button for a message input bar.
 */
package com.ralbevio.coui.messageinput

import androidx.compose.ui.graphics.painter.Painter

data class CouiMessageInputAction(
    val icon: Painter,
    val contentDescription: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
)
