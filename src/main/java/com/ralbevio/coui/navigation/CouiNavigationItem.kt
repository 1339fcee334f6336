/*
 * Holds a navigation entry's title and icons; selectedIcon defaults to icon.
 */
package com.ralbevio.coui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class CouiNavigationItem(
    val title: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector = icon,
)
