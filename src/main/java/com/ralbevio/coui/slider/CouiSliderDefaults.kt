/*
 * Picks slider colors from a primary color, a dark-mode flag and an enabled flag. Only the active
 * track uses the primary color, and only while the slider is enabled.
 */
package com.ralbevio.coui.slider

import androidx.compose.ui.graphics.Color

object CouiSliderDefaults {
    fun colors(primary: Color, dark: Boolean, enabled: Boolean = true): CouiSliderColors {
        // A disabled slider's active track reuses this inactive color, so the whole track looks
        // the same.
        val inactive = if (dark) Color(0x33FFFFFF) else Color(0x1F000000)
        // Thumb and active tick share one rule, and a dark disabled slider gives inactive ticks
        // the same color as its thumb.
        return CouiSliderColors(
            activeTrack = if (enabled) primary else inactive,
            inactiveTrack = inactive,
            thumb = if (enabled) Color.White else if (dark) Color(0x29FFFFFF) else Color(0x8AFFFFFF.toInt()),
            activeTick = if (enabled) Color.White else if (dark) Color(0x29FFFFFF) else Color(0x8AFFFFFF.toInt()),
            inactiveTick = if (dark && !enabled) Color(0x29FFFFFF) else if (dark) Color(0x4DFFFFFF) else Color(0x42000000),
            thumbShadow = if (dark) Color(0x40000000) else Color(0x1A000000),
        )
    }
}
