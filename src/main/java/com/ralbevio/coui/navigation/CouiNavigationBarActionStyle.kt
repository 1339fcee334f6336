package com.ralbevio.coui.navigation

import androidx.compose.ui.graphics.Color

import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.floatingactionbutton.CouiFabDefaults
import com.ralbevio.coui.shape.CouiShape

/** Complete interactive style for a single [CouiNavigationBarAction]. */
data class CouiNavigationBarActionStyle(
    val material: CouiFloatingMaterial,
    val shadow: CouiFloatingShadow,
    val contentColor: Color,
    val shape: CouiShape = CouiFabDefaults.circleShape,
    val spotlight: SpotlightPreset = SpotlightPreset.OpaqueSmall2,
    val hoverFeedback: Boolean = false,
)
