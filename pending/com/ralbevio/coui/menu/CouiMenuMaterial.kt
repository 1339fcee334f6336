/*
 * Bundles drawing and input modifiers with an optional material source for one menu.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.Modifier

internal data class CouiMenuMaterial(
    val drawing: Modifier = Modifier,
    val input: Modifier = Modifier,
    val source: CouiMenuMaterialSource? = null,
)
