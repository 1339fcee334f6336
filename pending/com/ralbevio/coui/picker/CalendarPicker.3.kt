/*
 * Builds the pages and arrow buttons of a paged month calendar. Each page works out its month from
 * its pager index and hands CalendarMonthPage a click callback. A tap on a date first stores the
 * range from the anchor date to that date in the shared rangeSelection state, then reports the
 * date to the caller. The arrow is a capsule-clipped, clickable box holding one chevron, which is
 * turned around to point forward.
 */
package com.ralbevio.coui.picker

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.CouiIcon
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

// Content of one pager page: the month at `page` months after `baseMonth`.
@Suppress("LongParameterList")
@Composable
private fun PagerScope.calendarPickerPage(
    page: Int,
    baseMonth: YearMonth,
    anchorDate: LocalDate,
    selectedDate: LocalDate,
    rangeStart: LocalDate,
    rangeEnd: LocalDate,
    motion: CouiCalendarSelectionMotion,
    locale: Locale,
    fontFamily: FontFamily,
    colors: CouiCalendarColors,
    monthTitleFormatter: DateTimeFormatter,
    fontSize: TextUnit,
    onDateSelected: (LocalDate) -> Unit,
    rangeSelection: MutableState<Pair<LocalDate, LocalDate>>,
) {
    // Page 0 is baseMonth and plusMonths rolls over years, so with baseMonth in January, page 14
    // is March of the following year.
    val pageMonth = baseMonth.plusMonths(page.toLong())
    // Keyed on anchorDate and onDateSelected, so the month page keeps the same callback across
    // recompositions until one of them changes.
    val onDateClick = remember(anchorDate, onDateSelected) {
        { date: LocalDate ->
            calendarPickerDateSelected(
                date = date,
                anchorDate = anchorDate,
                rangeSelection = rangeSelection,
                onDateSelected = onDateSelected,
            )
        }
    }
    // Arguments are passed by position, so their order must match CalendarMonthPage's parameter
    // list.
    CalendarMonthPage(
        pageMonth,
        motion,
        selectedDate,
        rangeStart,
        rangeEnd,
        locale,
        colors,
        fontSize,
        fontFamily,
        monthTitleFormatter,
        onDateClick,
    )
}

/**
 * The pair is stored as given, so a date picked before the anchor gives a pair whose first date is
 * later than its second.
 */
private fun calendarPickerDateSelected(
    date: LocalDate,
    anchorDate: LocalDate,
    rangeSelection: MutableState<Pair<LocalDate, LocalDate>>,
    onDateSelected: (LocalDate) -> Unit,
) {
    // The range runs from the anchor date to the picked date.
    rangeSelection.value = anchorDate to date
    // The range state is written before the callback runs, so the callback already sees the new
    // range.
    onDateSelected(date)
}

// <editor-fold desc="Arrow button">
@Composable
private fun CalendarArrow(
    modifier: Modifier = Modifier,
    description: String,
    next: Boolean,
    enabled: Boolean,
    colors: CouiCalendarColors,
    alpha: Float,
    click: () -> Unit,
) {
    // Remembered so presses keep one interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // Clipping comes before clickable so the press indication stays inside the capsule; alpha does
    // not disable clicks, only enabled does.
    Box(
        modifier = modifier
            .size(32.dp)
            .clip(CouiCapsuleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClick = click,
            )
            .graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.Center,
    ) {
        // The chevron points back; it is turned around for the "next" arrow.
        CouiIcon(
            Modifier
                .size(24.dp)
                .graphicsLayer {
                    // The rotation uses the default centre origin, so the 24dp icon turns in
                    // place.
                    if (next) rotationZ = 180f
                },
            CalendarChevron,
            description,
            colors.foreground,
        )
    }
}
// </editor-fold>

// <editor-fold desc="Icon">
private val CalendarChevron: ImageVector = ImageVector.Builder(
    name = "coui.calendar.chevron",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // The path is stroked only, with no fill.
    path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f) {
        // These three points draw a left-pointing chevron 6 units wide and 12 tall, centred
        // vertically in the 24-unit viewport.
        moveTo(15f, 6f)
        lineTo(9f, 12f)
        lineTo(15f, 18f)
    }
}.build()
// </editor-fold>
