/*
 * Draws one day of a calendar grid as a full-cell tap target with a 32dp circle that holds the day
 * number. Selection, month, today and range flags choose the label colour. The selection motion's
 * enter progress feeds both the label scale and the background drawing. The press state from the
 * cell's interaction source is handed to that drawing along with the rest of the day's state.
 */
package com.ralbevio.coui.picker

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The caller supplies every state flag and the click handler; the cell keeps only its interaction
 * source across recompositions.
 */
@Composable
internal fun CalendarDayCell(
    modifier: Modifier,
    date: LocalDate,
    inMonth: Boolean,
    selected: Boolean,
    old: Boolean,
    selection: CouiCalendarSelectionMotion,
    withinRange: Boolean,
    today: Boolean,
    colors: CouiCalendarColors,
    accent: Color,
    medium: FontFamily,
    locale: Locale,
    fullDateFormatter: DateTimeFormatter,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The State object itself, not its value, goes to the background drawing, so this composable
    // never reads the press flag during composition.
    val pressed = interactionSource.collectIsPressedAsState()

    // Branch order sets priority: selected beats outside-month, outside-month beats today, and
    // today beats out-of-range, so an out-of-range today still shows the accent.
    val labelColor = when {
        selected -> colors.onAccent
        // Days outside the displayed month are muted.
        !inMonth -> colors.hint
        today -> accent
        // Out-of-range days keep the foreground hue at half its alpha, e.g. alpha 1.0 becomes 0.5
        // and 0.6 becomes 0.3.
        !withinRange -> colors.foreground.copy(alpha = colors.foreground.alpha * 0.5f)
        else -> colors.foreground
    }

    // While a day becomes selected, the label scales from 0.8 up to full size
    // with the selection's enter progress. Not-selected days render plain.
    val selToNew = if (selected) selection.enter else 1f
    val labelProgress = selToNew
    // Worked values: enter 0 gives 0.8, 0.5 gives 0.9 and 1 gives 1.0; unselected days always get
    // 1.0.
    val scale = 0.8f + 0.2f * selToNew

    // Whole-cell hit target. No indication, so no ripple/overlay tints the
    // circle. Only in-range days are enabled. Activating an already selected
    // day does nothing.
    val cellModifier = modifier
        .selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            enabled = withinRange,
            role = Role.RadioButton,
            onClick = { if (!selected) onClick() },
        )
        .semantics { contentDescription = date.format(fullDateFormatter) }

    Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .drawBehind {
                    // The background gets the same progress and scale as the label, plus the
                    // DrawScope passed explicitly as the last argument.
                    drawCalendarDayCellBackground(
                        selected,
                        selToNew,
                        accent,
                        scale,
                        colors,
                        old,
                        withinRange,
                        selection,
                        today,
                        pressed,
                        this,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Formatting with the given locale lets the digits follow that locale.
            val text = String.format(locale, "%d", date.dayOfMonth)
            // The graphics layer is added only mid-animation; settled or unselected labels use a
            // plain Modifier.
            val labelModifier = if (selected && labelProgress < 1f) {
                Modifier.graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
            } else {
                Modifier
            }
            // Font padding is turned off and the text is kept to one centred line, so the number
            // sits centred in the circle.
            BasicText(
                text = text,
                modifier = labelModifier,
                style = TextStyle(
                    color = labelColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = medium,
                    textAlign = TextAlign.Center,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
            )
        }
    }
}
