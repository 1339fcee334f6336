package com.ralbevio.coui.radiobutton

import androidx.compose.ui.graphics.Color

/**
 * 单选按钮颜色配置
 */
data class CouiRadioButtonColors(
    val selected: Color,
    val unselected: Color,
    val disabledSelected: Color,
    val disabledUnselected: Color,
    val center: Color,
    val disabledCenter: Color,
    val animatedCenter: Color = center,
)
