/*
 * The COUI type roles that the components read through COUITheme.textStyles: display, headline,
 * body and button sizes, each a plain TextStyle that callers copy with their own weight or size.
 */
package io.github.dortalor.coui.kmp.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Immutable
class COUITextStyles(
    val displayXS: TextStyle = style(32.sp, 40.sp),
    val headlineM: TextStyle = style(24.sp, 32.sp),
    val headlineS: TextStyle = style(20.sp, 28.sp),
    val headlineXS: TextStyle = style(18.sp, 24.sp),
    val bodyXL: TextStyle = style(18.sp, 26.sp),
    val bodyL: TextStyle = style(16.sp, 22.sp),
    val bodyM: TextStyle = style(14.sp, 20.sp),
    val bodyS: TextStyle = style(12.sp, 16.sp),
    val bodyXS: TextStyle = style(10.sp, 14.sp),
    val buttonL: TextStyle = style(16.sp, 22.sp, FontWeight.Medium),
    val buttonM: TextStyle = style(14.sp, 20.sp, FontWeight.Medium),
)

private fun style(size: TextUnit, lineHeight: TextUnit, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontSize = size, lineHeight = lineHeight, fontWeight = weight)
