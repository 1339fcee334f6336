/*
 * Builds the remembered text style for sheet buttons. It resolves the theme's dialog button font
 * family at weight 500 when one is set, or else builds a weight-500 face from the system
 * sans-serif medium font. It then passes that typeface to couiTextStyle with zero letter spacing.
 */
package com.ralbevio.coui.sheet

import android.graphics.Typeface
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.text.couiTextStyle
import com.ralbevio.coui.theme.CouiTheme
import kotlin.math.roundToInt

@Composable
fun rememberSheetButtonTextStyle(): TextStyle {
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val fontFamily = CouiTheme.typography.dialogButtonFontFamily
    val typeface = if (fontFamily != null) {
        val resolver = LocalFontFamilyResolver.current
        resolver.resolve(fontFamily, FontWeight(500), fontSynthesis = FontSynthesis.None).value as Typeface
    } else {
        // Remembered so the fallback typeface is built once, not on every recomposition.
        remember {
            Typeface.create(Typeface.create("sans-serif-medium", Typeface.NORMAL), 500, false)
        }
    }
    // Keyed on configuration, density and typeface, so any of them changing rebuilds the style.
    // For example, at density 2.75 the size is 14 × 2.75 = 38.5, which rounds to 39 px.
    return remember(configuration, density, typeface) {
        couiTextStyle(
            typeface = typeface,
            weight = 500,
            pixels = (14f * density.density).roundToInt().toFloat(),
            lineSpacing = if (Build.VERSION.SDK_INT >= 35) 1.143f else 1f,
            includeFontPadding = true,
            density = density,
        ).copy(letterSpacing = 0.sp)
    }
}
