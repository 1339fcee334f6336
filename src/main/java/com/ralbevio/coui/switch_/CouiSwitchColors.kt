package com.ralbevio.coui.switch_

import androidx.compose.ui.graphics.Color

/** 开关的轨道、滑块与焦点环颜色。 */
data class CouiSwitchColors(
    val checkedTrack: Color,
    val uncheckedTrack: Color,
    val thumb: Color,
    val disabledCheckedTrack: Color,
    val disabledUncheckedTrack: Color,
    val disabledThumb: Color,
    val focusOutline: Color = checkedTrack.copy(alpha = 0.4f),
)
