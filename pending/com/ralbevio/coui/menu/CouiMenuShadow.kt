/*
 * Bundles the drawing and surface modifiers so they travel together as one value.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.Modifier

data class CouiMenuShadow(
    val drawing: Modifier,
    val surface: Modifier,
)
