/*
 * Resolves theme-aware text and icon styling before drawing with Compose foundation primitives.
 * CouiText picks a color in the order explicit argument, then style color, then
 * CouiTheme.contentColor. It then merges that color and the other overrides into the ambient
 * LocalCouiTextStyle and hands the result to BasicText. Both CouiIcon overloads funnel into the
 * Painter version, which owns the tinting and accessibility semantics, so the vector overload only
 * has to supply a painter.
 */
package com.ralbevio.coui.theme

import androidx.compose.foundation.Image
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * Text composable that automatically uses the current CouiTheme color, text style, font size,
 * weight, alignment, line height and more.
 *
 * Example usage:
 * ```
 * CouiText(text = "Headline", fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
 * ```
 * @param modifier Modifier to apply to this layout node.
 * @param text The text to display.
 * @param color Color to apply to the text.
 * @param fontSize The size of glyphs to use when painting the text.
 * @param fontWeight The typeface thickness to use when painting the text (e.g., FontWeight.Bold).
 * @param textAlign The alignment of the text within the lines of the paragraph.
 * @param lineHeight Line height for the [Paragraph] in [TextUnit] unit, e.g. SP or EM.
 * @param overflow How overflowing text should be handled.
 * @param softWrap Whether the text should break at soft line breaks.
 * @param maxLines An optional maximum number of lines for the text to span.
 * @param style The [TextStyle] to merge with the resolved color and other overrides.
 */
@Composable
public fun CouiText(
        modifier: Modifier = Modifier,
        text: String,
        color: Color = Color.Unspecified,
        fontSize: TextUnit = TextUnit.Unspecified,
        fontWeight: FontWeight? = null,
        textAlign: TextAlign? = null,
        lineHeight: TextUnit = TextUnit.Unspecified,
        overflow: TextOverflow = TextOverflow.Clip,
        softWrap: Boolean = true,
        maxLines: Int = Int.MAX_VALUE,
        style: TextStyle = LocalCouiTextStyle.current,
) {
    // Color.Unspecified counts as "not set" at each step. For example, color = Unspecified with
    // style.color = Red gives Red, and if both are Unspecified the theme's content color is used.
    val mergedColor =
            when {
                color != Color.Unspecified -> color
                style.color != Color.Unspecified -> style.color
                else -> CouiTheme.contentColor
            }

    // TextStyle.merge keeps the receiver's value wherever the argument's field is unspecified or
    // null. A default fontSize or lineHeight therefore leaves the ambient style's value in place
    // rather than clearing it.
    val mergedStyle =
            style.merge(
                    TextStyle(
                            color = mergedColor,
                            fontSize = fontSize,
                            fontWeight = fontWeight,
                            textAlign = textAlign ?: TextAlign.Unspecified,
                            lineHeight = lineHeight
                    )
            )

    // Overflow, softWrap and maxLines go straight to BasicText; the maxLines default of
    // Int.MAX_VALUE means no line limit.
    BasicText(
            modifier = modifier,
            text = text,
            style = mergedStyle,
            overflow = overflow,
            softWrap = softWrap,
            maxLines = maxLines
    )
}

/**
 * Icon composable using a cached vector painter.
 * @param modifier Modifier to apply to this layout node.
 * @param imageVector Vector image to draw inside this Icon.
 * @param contentDescription Text used by accessibility services to describe what this icon
 * represents. Set to null for decorative icons that don't need accessibility descriptions.
 * @param tint Tint color to apply to the icon. Uses CouiTheme.contentColor by default.
 */
@Composable
public fun CouiIcon(
        modifier: Modifier = Modifier,
        imageVector: ImageVector,
        contentDescription: String?,
        tint: Color = CouiTheme.contentColor,
) {
    // rememberVectorPainter keeps the same painter across recompositions for an unchanged
    // imageVector, so the vector is not rebuilt on every frame.
    CouiIcon(
            modifier = modifier,
            painter = rememberVectorPainter(imageVector),
            contentDescription = contentDescription,
            tint = tint
    )
}

/**
 * Icon composable using a generic Painter.
 * @param modifier Modifier to apply to this layout node.
 * @param painter Painter resource to paint inside this Icon.
 * @param contentDescription Text used by accessibility services to describe what this icon
 * represents. Set to null for decorative icons that don't need accessibility descriptions.
 * @param tint Tint color to apply to the icon. Uses CouiTheme.contentColor by default.
 */
@Composable
public fun CouiIcon(
        modifier: Modifier = Modifier,
        painter: Painter,
        contentDescription: String?,
        tint: Color = CouiTheme.contentColor,
) {
    // A null description adds no semantics at all, leaving the icon decorative and invisible to
    // accessibility services.
    val semantics =
            if (contentDescription != null) {
                // mergeDescendants = false keeps this node from absorbing its children's semantics
                // into one announcement.
                Modifier.semantics(mergeDescendants = false) {
                    this.contentDescription = contentDescription
                    // Role.Image lets accessibility services announce the element as an image
                    // alongside its description.
                    this.role = Role.Image
                }
            } else {
                Modifier
            }

    // Image gets a null description because the description is already attached through the
    // modifier; passing it here as well would describe the icon twice.
    Image(
            modifier = modifier.then(semantics),
            painter = painter,
            contentDescription = null, // Contentdescription handled via semantics
            colorFilter = if (tint != Color.Unspecified) ColorFilter.tint(tint) else null
    )
}
