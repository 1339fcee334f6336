/*
 * Holds two fixed color schemes, Light and Dark, built once when the object is first accessed.
 */
package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color

public object CouiPresets {
    /**
     * Colors are ARGB values, so the top byte is alpha; 0xE6000000, for example, is black at about
     * 90% opacity.
     */
    public val Light: CouiColorScheme = CouiColorScheme(
        CouiColor.Day.BLUE,
        Color.White,
        Color.White,
        Color.White,
        Color(0xE6000000),
        Color(0x8A000000),
        Color(0x1F000000),
        background = Color(0xFFF2F2F2)
    )

    /**
     * Dark passes one more positional color than Light and sets divider explicitly, where Light
     * leaves both to the constructor's defaults.
     */
    public val Dark: CouiColorScheme = CouiColorScheme(
        CouiColor.Night.BLUE,
        Color.White,
        Color(0xFF1E1E1E),
        Color(0xFF333333),
        Color(0xE6FFFFFF),
        Color(0x8AFFFFFF),
        Color(0x33FFFFFF),
        Color(0xFF5C9DFF),
        background = Color.Black,
        divider = Color(0x1AFFFFFF)
    )
}
