/*
 * Builds a CouiRadioButtonColors from one selected colour and a dark-mode flag, choosing the
 * unselected, disabled and disabled-centre colours by that flag; the disabled selected colour is
 * the selected colour at 30% alpha.
 */
package com.ralbevio.coui.radiobutton

import androidx.compose.ui.graphics.Color

    /**
     * The centre stays white and animatedCenter stays one fixed colour whatever the dark flag, so
     * only the ring and disabled colours change between modes.
     */
    object CouiRadioButtonDefaults {
    /**
     * 默认单选按钮配色
     *
     * @param selected 选中色
     * @param dark 是否深色模式
     */
    fun colors(
        selected: Color,
        dark: Boolean,
    ): CouiRadioButtonColors = CouiRadioButtonColors(
        selected = selected,
        unselected = if (dark) Color(0x4DFFFFFF) else Color(0x42000000),
        disabledSelected = selected.copy(alpha = 0.3f),
        disabledUnselected = if (dark) Color(0x26FFFFFF) else Color(0x14000000),
        center = Color.White,
        disabledCenter = if (dark) Color(0x29FFFFFFL) else Color(0x8AFFFFFF),
        animatedCenter = Color(0xFFFAFAFA),
    )
}
