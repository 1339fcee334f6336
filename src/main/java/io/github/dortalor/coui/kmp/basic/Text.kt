/*
 * Text in the COUI style. The colour is the given one, else the style's, else LocalContentColor,
 * so text inside a button or card takes that container's content colour; the separate font
 * arguments override the style.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor

/**
 * Every optional argument defaults to a not-set value (Unspecified, null, Clip, or no line limit),
 * so a call with only text and style draws the style as it is. The merge below lets any one set
 * argument replace the style's value for that property alone.
 */
@Composable
fun Text(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = COUITheme.textStyles.bodyL,
) {
    // The fallbacks are lazy: the style's colour is read only when color is Unspecified, and
    // LocalContentColor only when both are, so a style with its own colour ignores the surrounding
    // container.
    val textColor = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    // Overflow, the line limit and the layout callback go to BasicText directly, as they are not
    // part of the style.
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(color = textColor, fontSize = fontSize, fontWeight = fontWeight, textAlign = textAlign, lineHeight = lineHeight),
        onTextLayout = onTextLayout,
        overflow = overflow,
        maxLines = maxLines,
    )
}

/**
 * Wraps the plain string as an AnnotatedString with no spans and passes every argument on in the
 * same order, so both forms draw the same.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    style: TextStyle = COUITheme.textStyles.bodyL,
) = Text(AnnotatedString(text), modifier, color, fontSize, fontWeight, textAlign, lineHeight, overflow, maxLines, onTextLayout, style)
