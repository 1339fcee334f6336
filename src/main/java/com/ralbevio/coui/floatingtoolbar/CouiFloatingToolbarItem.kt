package com.ralbevio.coui.floatingtoolbar

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 悬浮操作栏中的一个按钮项。 */
data class CouiFloatingToolbarItem<T : Any>(
    val value: T,
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val iconTint: Color? = null,
)
