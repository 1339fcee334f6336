package com.ralbevio.coui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/** An action shown in the navigation bar. */
data class CouiNavigationBarAction(
    val icon: ImageVector,
    val contentDescription: String,
    val onClick: (() -> Unit)? = null,
    val visible: Boolean = true,
    /** Optional style for this action. */
    val style: CouiNavigationBarActionStyle? = null,
)
