/*
 * Builds Compose text styles from measured Android font metrics and adjusts pixel sizes for the
 * configured font scale. couiTextStyle measures a Paint set to the typeface and size to get the
 * line height. couiAdaptFontSize normalises a size and then reapplies a capped font scale.
 */
package com.ralbevio.coui.text

import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

/**
 * Constructs a `TextStyle` out of a [Typeface], a weight, a px size and a
 * line-height multiplier. Line height is `descent - ascent` times the
 * multiplier, aligned to the top of the line.
 *
 * @param includeFontPadding whether Android draws the font's built-in
 *   top/bottom padding.
 */
public fun couiTextStyle(
    typeface: Typeface,
    weight: Int,
    pixels: Float,
    lineSpacing: Float,
    includeFontPadding: Boolean,
    density: Density,
): TextStyle {
    val paint = Paint().apply {
        this.typeface = typeface
        textSize = pixels
    }
    val metrics = paint.fontMetricsInt
    val ascent = -metrics.ascent
    val descent = metrics.descent
    val height = ascent + descent
    // Example: ascent −15 and descent 4 give height 19, and lineSpacing 1.2 adds round(3.8) = 4,
    // for a 23 px line. A multiplier below 1 makes extra negative and shrinks the line.
    val extra = (height * (lineSpacing - 1f)).roundToInt()
    val lineHeightPx = height + extra
    return TextStyle(
        fontSize = with(density) { pixels.toSp() },
        fontWeight = FontWeight(weight),
        fontSynthesis = FontSynthesis.None,
        // The resolved Typeface is the face we sampled; pin it.
        fontFamily = FontFamily(typeface),
        platformStyle = PlatformTextStyle(includeFontPadding = includeFontPadding),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Top,
            trim = LineHeightStyle.Trim.LastLineBottom,
            mode = LineHeightStyle.Mode.Minimum,
        ),
        lineHeight = with(density) { lineHeightPx.toFloat().toSp() },
    )
}

/**
 * Removes the user font scale from a pixel size, rounds it, and applies the
 * font scale again capped at [maxScale]. At 300 or 296 dpi, or with a smallest
 * screen width of 210 dp or less, the font scale is taken as 1.
 */
public fun couiAdaptFontSize(
    pixels: Float,
    configuration: Configuration,
    maxScale: Float,
): Float {
    // In these configurations the configured font scale is used; otherwise it is treated as 1.
    val fontScale = if (
        configuration.densityDpi != 300 && configuration.densityDpi != 296 &&
        configuration.smallestScreenWidthDp > 210
    ) {
        configuration.fontScale
    } else {
        1f
    }
    // Example: 30 px at scale 1.3 with maxScale 1.15 becomes round(23.08) = 23, then 23 × 1.15 =
    // 26.45. At scale 1 the size is only rounded.
    return (pixels / fontScale).roundToInt() * fontScale.coerceAtMost(maxScale)
}
