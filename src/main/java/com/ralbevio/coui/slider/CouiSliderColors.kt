/*
 * Holds the six colors a slider draws: both track parts, thumb, both tick kinds and the thumb
 * shadow.
 */
package com.ralbevio.coui.slider

import androidx.compose.ui.graphics.Color

data class CouiSliderColors(
    val activeTrack: Color,
    val inactiveTrack: Color,
    val thumb: Color,
    val activeTick: Color,
    val inactiveTick: Color,
    val thumbShadow: Color,
)
