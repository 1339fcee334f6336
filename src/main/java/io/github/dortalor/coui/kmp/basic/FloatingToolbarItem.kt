/*
 * Describes one toolbar action: a click handler, an optional icon and text, a group number
 * defaulting to zero, and enabled and red-dot flags.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.vector.ImageVector

data class FloatingToolbarItem(
    val onClick: () -> Unit,
    val icon: ImageVector? = null,
    val title: String = "",
    val contentDescription: String? = null,
    val group: Int = 0,
    val enabled: Boolean = true,
    val showRedDot: Boolean = false,
)
