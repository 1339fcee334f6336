/*
 * Renders dialog text in Compose with a style chosen per DialogTextKind. rememberDialogTextStyle
 * resolves a typeface from the theme's per-kind font family, or from kind.family when that is
 * null, then builds a TextStyle whose size and line height come from couiTextSize and
 * couiLineSpacing. DialogText applies that style and marks titles as semantic headings. For
 * messages, it feeds each layout's line count back into remembered state, so the next composition
 * switches from centered to start alignment. Buttons are capped at two lines with an ellipsis,
 * while other kinds are unbounded and clip.
 */
package com.ralbevio.coui.dialog

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.text.couiTextStyle
import com.ralbevio.coui.text.couiAdaptFontSize
import com.ralbevio.coui.theme.CouiTheme
import kotlin.math.roundToInt

@Composable
fun DialogText(
    modifier: Modifier = Modifier,
    text: String,
    kind: DialogTextKind,
    color: Color,
    onLineCount: (lineCount: Int) -> Unit = {},
    textAlign: TextAlign? = null
) {
    // Only messages track their line count, and the state resets to 1 whenever text changes, so a
    // new message first lays out centered and re-aligns after its first layout if it wraps.
    val lineCount = if (kind == DialogTextKind.Message) remember(text) { mutableIntStateOf(1) } else null
    val textStyle = rememberDialogTextStyle(kind = kind)
    val headingModifier = if (kind == DialogTextKind.Title) {
        Modifier.semantics {
            heading()
        }
    } else {
        Modifier
    }
    val actualModifier = modifier.then(headingModifier)
    // Multi-line messages are start-aligned, single lines are centered
    val actualTextStyle = textStyle.copy(
        color = color,
        textAlign = textAlign ?: if ((lineCount?.intValue ?: 1) > 1) {
            TextAlign.Start
        } else {
            TextAlign.Center
        }
    )
    val maxLines = if (kind == DialogTextKind.Button) 2 else Int.MAX_VALUE
    val overflow = if (kind == DialogTextKind.Button) TextOverflow.Ellipsis else TextOverflow.Clip
    // Remembered so BasicText keeps the same callback until onLineCount or the state holder
    // changes; it updates the state before notifying the caller.
    val onTextLayout = remember(onLineCount, lineCount) {
        { result: TextLayoutResult ->
            lineCount?.intValue = result.lineCount
            onLineCount(result.lineCount)
        }
    }
    BasicText(
        text = text,
        modifier = actualModifier,
        style = actualTextStyle,
        onTextLayout = onTextLayout,
        overflow = overflow,
        maxLines = maxLines
    )
}

@Composable
fun rememberDialogTextStyle(kind: DialogTextKind): TextStyle {
    val configuration = LocalConfiguration.current
    val scope = LocalDensity.current
    val weight = kind.weight
    val typography = CouiTheme.typography
    val fontFamily = when (kind) {
        DialogTextKind.Title -> typography.dialogTitleFontFamily
        DialogTextKind.Message, DialogTextKind.Loading -> typography.dialogMessageFontFamily
        DialogTextKind.Button -> typography.dialogButtonFontFamily
        DialogTextKind.Input -> typography.dialogInputFontFamily
        DialogTextKind.Counter -> typography.dialogCounterFontFamily
    }
    val typeface: Typeface
    // A theme font family is resolved with synthesis disabled, so a missing weight is not faked by
    // the platform, and the result is cast to an Android Typeface.
    if (fontFamily != null) {
        val fontFamilyResolver = LocalFontFamilyResolver.current
        val fontWeight = FontWeight(weight)
        val fontSynthesis = FontSynthesis.None
        typeface = fontFamilyResolver.resolve(
            fontFamily = fontFamily,
            fontWeight = fontWeight,
            fontSynthesis = fontSynthesis
        ).value as Typeface
    } else {
        // Without a theme family, a platform typeface is built from kind.family in normal style,
        // then given kind.weight, non-italic.
        typeface = remember(kind) { Typeface.create(Typeface.create(kind.family, 0), weight, false) }
    }
    // Keyed on configuration, density and typeface, so changes to font scale, locale or resolved
    // font rebuild the style.
    return remember(
        configuration,
        kind,
        scope,
        typeface
    ) {
        couiTextStyle(
            typeface = typeface,
            weight = weight,
            pixels = couiTextSize(
                kind = kind,
                configuration = configuration,
                spToPx = {
                    with(scope) {
                        it.sp.toPx()
                    }
                }
            ),
            lineSpacing = couiLineSpacing(
                kind = kind,
                configuration = configuration
            ),
            includeFontPadding = true,
            density = scope
        )
    }
}

private fun couiTextSize(
    kind: DialogTextKind,
    configuration: Configuration,
    spToPx: (Float) -> Float
): Float {
    // The size is rounded to whole pixels before any adaptation; for example, 16sp at density
    // 2.625 and font scale 1 gives exactly 42px.
    val size = spToPx(kind.size).roundToInt().toFloat()
    // Only buttons pass through couiAdaptFontSize with a maximum scale of 1.35; every other kind
    // keeps the rounded pixel size unchanged.
    return if (kind == DialogTextKind.Button) {
        couiAdaptFontSize(
            pixels = size,
            configuration = configuration,
            maxScale = 1.35f
        )
    } else {
        size
    }
}

private fun couiLineSpacing(
    kind: DialogTextKind,
    configuration: Configuration
): Float {
    // Returns a line-height multiplier, not an absolute height, and most kinds use a different
    // value from API 35 upward.
    return when (kind) {
        DialogTextKind.Title -> {
            val locale = configuration.locales[0]
            // The Burmese-in-Myanmar locale is checked first, so its titles get 1.2 on every API
            // level.
            if (locale.language == "my" && locale.country == "MM") {
                1.2f
            } else if (Build.VERSION.SDK_INT >= 35) {
                1.1429f
            } else {
                1.15f
            }
        }

        DialogTextKind.Message -> if (Build.VERSION.SDK_INT >= 35) 1.1739f else 1.1f
        DialogTextKind.Loading -> if (Build.VERSION.SDK_INT >= 35) 1.2245f else 1.1f
        DialogTextKind.Button -> if (Build.VERSION.SDK_INT >= 35) 1.1579f else 1.2f
        DialogTextKind.Input -> if (Build.VERSION.SDK_INT >= 35) 1.1321f else 1.1f
        // Counters use a multiplier of 1.0 on every API level.
        DialogTextKind.Counter -> 1.0f
    }
}
