package com.ralbevio.coui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Typography tokens for the COUI design language.
 *
 * Provides text styles for standard UI elements, with default values
 * for each of them.
 */
data class CouiTypography(
    val body: TextStyle = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        platformStyle = PlatformTextStyle(includeFontPadding = true),
    ),
    val label: TextStyle = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.4.sp,
        lineHeight = 16.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = true),
    ),
    val menuItem: TextStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = 0.1.sp,
        lineHeight = 20.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = true),
    ),

    /** Font family for chip labels, or `null` if none is set. */
    val chipLabelFontFamily: FontFamily? = null,

    /** Font family for dialog titles, or `null` if none is set. */
    val dialogTitleFontFamily: FontFamily? = null,

    /** Font family for dialog message text, or `null` if none is set. */
    val dialogMessageFontFamily: FontFamily? = null,

    /** Font family for dialog button labels, or `null` if none is set. */
    val dialogButtonFontFamily: FontFamily? = null,

    /** Font family for dialog input field text, or `null` if none is set. */
    val dialogInputFontFamily: FontFamily? = null,

    /** Font family for dialog counter text, or `null` if none is set. */
    val dialogCounterFontFamily: FontFamily? = null,
)
