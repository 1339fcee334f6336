package com.ralbevio.coui.floatingtoolbar

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingShadow

/** 悬浮操作栏自己的表面、阴影和内容色契约。 */
data class CouiFloatingToolbarStyle(
    val dark: Boolean,
    val shape: Shape,
    val material: CouiFloatingMaterial,
    val shadow: CouiFloatingShadow,
    val contentColor: Color,
    val lightColor: Color,
    val contourGlowEnabled: Boolean,
)
