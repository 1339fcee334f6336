/*
 * Immutable description of one menu entry holding a caller-typed value; children reuse the same
 * type, so submenus nest into a tree.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class CouiMenuItem<T>(
    val value: T,
    val text: String,
    val icon: ImageVector? = null,
    val selected: Boolean = false,
    val enabled: Boolean = true,
    val checked: Boolean? = null,
    val dividerBefore: Boolean = false,
    val iconTint: Color? = null,
    val children: List<CouiMenuItem<T>> = emptyList(),
)
