/*
 * Draws the background of one calendar day cell and edits a date through year, month and day
 * picker fields kept between a minimum and a maximum date. The drawing helper paints at most one
 * fill per cell: the selection circle, the press highlight or a fading exit circle, then adds a
 * today ring. The editor takes the field order from the locale's date pattern and works out the
 * month and day ranges for the shown date. Each field change is rebuilt into a whole date and
 * clamped to the range before onChange is called.
 */
package com.ralbevio.coui.picker

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.text.DateFormatSymbols
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.util.Locale

// Background of a day cell: selection circle, highlight, exit fade and today ring.
private fun DrawScope.drawDayCellBackground(
    selected: Boolean,
    selectedFraction: Float,
    selectedColor: Color,
    selectedCornerRadius: Float,
    colors: CouiCalendarColors,
    inMonth: Boolean,
    numbered: Boolean,
    motion: CouiCalendarSelectionMotion,
    today: Boolean,
    highlightedValue: State<Boolean>
) {
    // Half the smaller side is the radius of a circle that fills the cell. The selected circle
    // scales this radius by selectedCornerRadius.
    val cellSize = size.minDimension / 2f
    // A fully selected cell that is also highlighted uses a fixed, dimmer alpha. Otherwise alpha
    // follows selectedFraction, so 0.5 gives 127/255.
    if (selected) {
        // Alpha is snapped to 1/255 steps while animating.
        drawCircle(
            selectedColor.copy(
                alpha = if (highlightedValue.value && selectedFraction >= 1f) 0.6901961f
                else (selectedFraction * 255f).toInt() / 255f
            ),
            cellSize * selectedCornerRadius
        )
    } else if (highlightedValue.value) {
        // The highlight only shows on cells that are not selected.
        drawCircle(colors.highlight, cellSize)
    } else if (inMonth && numbered && motion.exit > 0f) {
        // The fading circle only appears on numbered days of the shown month while motion.exit is
        // above zero.
        drawCircle(
            selectedColor.copy(alpha = (motion.exit * 255f).toInt() / 255f),
            cellSize
        )
    }
    // The ring is drawn over any fill. It is skipped on the selected day, whose filled circle
    // already marks it.
    if (today && !selected) {
        drawCircle(
            selectedColor,
            cellSize,
            style = Stroke(width = 1.8.dp.toPx())
        )
    }
}

@Composable
private fun CalendarDateEditor(
    date: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    locale: Locale,
    yearLabel: String,
    monthLabel: String,
    dayLabel: String,
    dark: Boolean,
    colors: CouiCalendarColors,
    onChange: (LocalDate) -> Unit
) {
    val layoutDirection = LocalLayoutDirection.current
    val pattern = remember(locale) { DateFormat.getBestDateTimePattern(locale, "yyyyMMMMdd") }
    // Order of the year, month and day fields as the locale writes them.
    val fieldOrder = remember(pattern, layoutDirection) {
        // For example, the pattern "MMMM d, y" gives [M, d, y]. distinct drops the repeated
        // letters of multi-letter fields.
        val fields = pattern.toList().filter { it in "yMd" }.distinct()
        if (layoutDirection == LayoutDirection.Rtl) fields.reversed() else fields
    }
    val chinese = locale.language == "zh"
    val shortMonths = remember(locale) { DateFormatSymbols.getInstance(locale).shortMonths }
    // current holds the last submitted date, so a second change made before the parent recomposes
    // builds on the first. SideEffect resets it to the date parameter after each applied
    // composition.
    var current by remember { mutableStateOf(date) }
    SideEffect {
        if (current != date) {
            current = date
        }
    }

    val year = date.year
    val month = date.monthValue
    // For example, with minDate 2020-03-15 and a shown date in March 2020, minMonth is 3 and
    // minDay is 15. Outside the boundary year and month, the full 1..12 and 1..length ranges
    // apply.
    val minMonth = if (year == minDate.year) minDate.monthValue else 1
    val maxMonth = if (year == maxDate.year) maxDate.monthValue else 12
    val minDay = if (year == minDate.year && month == minDate.monthValue) minDate.dayOfMonth else 1
    val maxDay = if (year == maxDate.year && month == maxDate.monthValue) maxDate.dayOfMonth
    else YearMonth.of(year, month).lengthOfMonth()

    fun submit(value: LocalDate) {
        // Every path ends here, so the date passed to onChange is always within minDate..maxDate.
        val coercedDate = value.coerceIn(minDate, maxDate)
        current = coercedDate
        onChange(coercedDate)
    }

    fun submitYear(value: Int) {
        val selectedDate = current
        // For example, moving 2024-02-29 to 2023 keeps month 2, caps the day at 28 and gives
        // 2023-02-28.
        val newYear = value.coerceIn(minDate.year, maxDate.year)
        val newMonth = selectedDate.monthValue.coerceIn(
            if (newYear == minDate.year) minDate.monthValue else Month.JANUARY.value,
            if (newYear == maxDate.year) maxDate.monthValue else Month.DECEMBER.value
        )
        val newDate = LocalDate.of(
            newYear,
            newMonth,
            selectedDate.dayOfMonth.coerceAtMost(YearMonth.of(newYear, newMonth).lengthOfMonth())
        )
        submit(newDate)
    }

    fun submitMonth(value: Int) {
        val selectedDate = current
        // The month is not limited to minMonth..maxMonth here. submit then clamps the whole date,
        // so an out-of-range month lands on minDate or maxDate.
        val newMonth = value.coerceIn(Month.JANUARY.value, Month.DECEMBER.value)
        val day = selectedDate.dayOfMonth.coerceAtMost(YearMonth.of(selectedDate.year, newMonth).lengthOfMonth())
        val newDate = LocalDate.of(selectedDate.year, newMonth, day)
        submit(newDate)
    }

    fun submitDay(value: Int) {
        val selectedDate = current
        // The day is clamped to the current month's length. submit then applies the min and max
        // dates.
        val newDate = selectedDate.withDayOfMonth(value.coerceIn(1, selectedDate.lengthOfMonth()))
        submit(newDate)
    }

    // The box is one picker height plus padding on both sides, with the selection lines drawn
    // across it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CouiPickerDefaults.height + CouiPickerDefaults.padding * 2f)
            .couiPickerSelectionLines(colors.divider)
    ) {
        // The fields are laid out left to right; their order already follows the layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            CalendarDateEditorFields(
                fieldOrder = fieldOrder,
                minDate = minDate,
                maxDate = maxDate,
                colors = colors,
                year = year,
                month = month,
                day = date.dayOfMonth,
                yearLabel = yearLabel,
                monthLabel = monthLabel,
                dayLabel = dayLabel,
                dark = dark,
                chinese = chinese,
                locale = locale,
                minMonth = minMonth,
                maxMonth = maxMonth,
                shortMonths = shortMonths,
                minDay = minDay,
                maxDay = maxDay,
                onYearChange = { submitYear(it) },
                onMonthChange = { submitMonth(it) },
                onDayChange = { submitDay(it) }
            )
        }
    }
}
