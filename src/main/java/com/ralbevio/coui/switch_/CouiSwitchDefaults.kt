/*
 * Fixed switch sizes and spring settings, plus a colour factory. CouiSwitchDrag reads the pixel
 * and velocity thresholds and the drag and attach springs. colors builds a CouiSwitchColors from
 * one accent and a light or dark flag.
 */
package com.ralbevio.coui.switch_

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.shape.CouiCapsuleShape

/** 开关的尺寸、形状、配色与动画参数。 */
object CouiSwitchDefaults {
    val width = 44.dp
    val height = 24.dp
    val thumbSize = 18.dp
    val thumbPadding = 3.dp
    val shape: Shape = CouiCapsuleShape

    /**
     * This is how far the pointer must move, in pixels, on either axis before a release fling may
     * pick the end instead of the nearest side.
     */
    const val transformDistancePx = 4f
    const val transformVelocityPx = 1000f
    const val toggleResponse = 0.4f
    const val toggleBounce = 0.3f
    const val dragResponse = 0.3f
    const val dragBounce = 0f
    const val attachResponse = 0.4f
    const val attachBounce = 0.2f

    /**
     * The disabled checked track masks the accent's ARGB int, so it follows the accent with lower
     * alpha.
     */
    fun colors(accent: Color, dark: Boolean) = CouiSwitchColors(
        checkedTrack = accent,
        uncheckedTrack = Color(if (dark) 0x40FFFFFF else 0x29000000),
        thumb = Color.White,
        disabledCheckedTrack = Color(accent.toArgb() and 0x4DFFFFFF),
        disabledUncheckedTrack = Color(if (dark) 0x26FFFFFF else 0x14000000),
        disabledThumb = Color(if (dark) 0x29FFFFFFL else 0x8AFFFFFFL),
        focusOutline = Color(if (dark) 0x665C9DFF else 0x660080FF),
    )
}
