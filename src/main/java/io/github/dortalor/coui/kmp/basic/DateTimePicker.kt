/*
 * Renders a combined date-and-time wheel: one date column counted in epoch days, a 24-hour or
 * 12-hour hour column, a minute column with optional 5-minute steps, and an AM/PM column in
 * 12-hour mode. The incoming value is clamped into column coordinates, and every change callback
 * rebuilds a full DateTimeValue from that clamped value. Callbacks are remembered once and read
 * current inputs through rememberUpdatedState holders, so they stay stable across recompositions.
 * epochDayOf and dateOfEpochDay convert between DateValue and epoch days. Column widths shrink
 * proportionally when the container is narrower than their preferred total.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Also used as the hour label in 24-hour mode, so hours show as 00..23.
 */
private val TwoDigitMinuteLabel: (Int) -> String = { it.toString().padStart(2, '0') }
private val PlainHourLabel: (Int) -> String = { it.toString() }
/**
 * Takes a column index, not a minute: index 11 shows "55".
 */
private val FiveStepMinuteLabel: (Int) -> String = { (it * 5).toString().padStart(2, '0') }

/** ISO day of week: 1 = Monday … 7 = Sunday. */
val DateValue.dayOfWeek: Int
    get() = (epochDayOf(this) + 3).mod(7) + 1

/**
 * A date picker joined with a time picker: columns **日期 · 上/下午 · 时 · 分**. The controlling [value] is a
 * [DateTimeValue]; everything other than date/time belongs to [NumberPicker] (see its same-named parameters).
 *
 * @param yearRange Year-range control of the date column, defaulting to the initial value's year −50 … +149.
 * @param amPmFirst In 12-hour mode, whether the 上/下午 column sits before the hour.
 * @param minuteFiveStep Whether the minute column steps by 5: 00, 05, ... 55.
 * @param colors Wheel color set, see [NumberPickerDefaults.colors].
 * @param dividerColor Divider color, defaulting to the theme's divider color.
 */
@Suppress("LongParameterList")
@Composable
fun DateTimePicker(
    value: DateTimeValue,
    onValueChange: (DateTimeValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    is24Hour: Boolean = true,
    amPmFirst: Boolean = TimePickerDefaults.localeAmPmFirst(),
    minuteFiveStep: Boolean = false,
    yearRange: IntRange? = null,
    dateLabel: (DateValue) -> String = DateTimePickerDefaults.dateLabel(),
    todayLabel: String = DateTimePickerDefaults.todayLabel(),
    amLabel: String = TimePickerDefaults.amLabel(),
    pmLabel: String = TimePickerDefaults.pmLabel(),
    hourUnit: String = TimePickerDefaults.HourUnit,
    minuteUnit: String = TimePickerDefaults.MinuteUnit,
    dateColumnWidth: Dp = DateTimePickerDefaults.dateColumnWidth(),
    timeColumnWidth: Dp = DateTimePickerDefaults.TimeColumnWidth,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    dividerColor: Color = COUITheme.colorScheme.divider,
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    itemHeight: Dp = NumberPickerDefaults.ItemHeight,
    insideMargin: PaddingValues = DateTimePickerDefaults.InsideMargin,
) {
    // Date column works in epoch days between the first day and the last day of the year range.
    val pivotYear = remember { value.date.year }
    // The pivot is remembered from the first composition, so the default range does not follow
    // later value changes; pivot 2000 gives 1950..2149.
    val defaultYearRange = remember { pivotYear - 50..pivotYear + 149 }
    val effectiveYearRange = yearRange ?: defaultYearRange
    // A reversed range such as 5..4 throws IllegalArgumentException here.
    require(!effectiveYearRange.isEmpty()) { "yearRange must not be empty" }
    // Both bounds are inclusive epoch days: January 1 of the first year through December 31 of the
    // last.
    val yearMinDays = epochDayOf(DateValue(effectiveYearRange.first, 1, 1))
    val yearMaxDays = epochDayOf(DateValue(effectiveYearRange.last, 12, 31))

    // Column coordinates: clamp month and day of the current value (Feb 31 → Feb 29/28), so the column value is
    // always on a real day, then clamp into the year range.
    val date = value.date
    // Month is clamped before the day, because the day's upper bound depends on year and month.
    val month = date.month.coerceIn(1, 12)
    val valueDays = epochDayOf(
        DateValue(date.year, month, date.day.coerceIn(1, daysInMonth(date.year, month))),
    )
    // A date outside the year range is shown at the nearest edge day, without reporting a change.
    val dayCol = valueDays.coerceIn(yearMinDays, yearMaxDays)
    val hourCol = value.time.hour.coerceIn(0, 23)
    val minuteCol = value.time.minute.coerceIn(0, 59)

    // Callbacks build on this clamped value rather than the raw input, so an out-of-range field is
    // replaced the first time any column changes.
    val updatedValue by rememberUpdatedState(DateTimeValue(dateOfEpochDay(dayCol), TimeValue(hourCol, minuteCol)))
    val updatedOnChange by rememberUpdatedState(onValueChange)
    val updatedClock24 by rememberUpdatedState(is24Hour)
    val updatedMinuteFiveStep by rememberUpdatedState(minuteFiveStep)

    // Replaces only the date; the clamped time is kept.
    val onDayChange: (Int) -> Unit = remember<(Int) -> Unit> {
        { updatedOnChange(updatedValue.copy(date = dateOfEpochDay(it))) }
    }
    // 12-hour column value 1..12 → actual hour; hours 1..11 keep the current AM/PM, picking 12 switches it.
    val onHourChange: (Int) -> Unit = remember<(Int) -> Unit> {
        { col ->
            val t = updatedValue.time
            // With a 12-hour clock at 15:00, column 3 gives 15; column 12 gives 0. At 09:00,
            // column 12 gives 12. So choosing 12 flips the half of the day.
            val h = when {
                updatedClock24 -> col
                col == 12 -> if (t.hour >= 12) 0 else 12
                t.hour >= 12 -> col + 12
                else -> col
            }
            // The minute is kept exactly as clamped.
            updatedOnChange(updatedValue.copy(time = t.copy(hour = h)))
        }
    }
    // In five-step mode, index 7 becomes minute 35.
    val onMinuteChange: (Int) -> Unit = remember<(Int) -> Unit> {
        { updatedOnChange(updatedValue.copy(time = updatedValue.time.copy(minute = if (updatedMinuteFiveStep) it * 5 else it))) }
    }
    val onMeridiemChange: (Int) -> Unit = remember<(Int) -> Unit> {
        { col ->
            val t = updatedValue.time
            // Column 1 means PM: hour 9 with column 1 gives 21, and hour 21 with column 0 gives 9.
            val h = (t.hour % 12) + (if (col == 1) 12 else 0)
            // The callback fires only when the half of the day actually changes.
            if (h != t.hour) updatedOnChange(updatedValue.copy(time = t.copy(hour = h)))
        }
    }

    // Date label: today's day shows [todayLabel], every other day uses [dateLabel].
    val today = remember { platformToday() }
    // Computed once per composition lifetime and not refreshed while the picker stays on screen.
    val todayDays = remember { epochDayOf(today) }
    val updatedDateLabel by rememberUpdatedState(dateLabel)
    val updatedTodayLabel by rememberUpdatedState(todayLabel)
    val dayLabel: (Int) -> String = remember<(Int) -> String> {
        { days ->
            if (days == todayDays) updatedTodayLabel else updatedDateLabel(dateOfEpochDay(days))
        }
    }
    // Keyed on both labels, so new labels produce a new provider; index 0 is AM.
    val meridiemLabel: (Int) -> String = remember<(Int) -> String>(amLabel, pmLabel) {
        { if (it == 0) amLabel else pmLabel }
    }

    // Both providers receive the column index, not the minute.
    val minuteLabel: (Int) -> String = if (minuteFiveStep) FiveStepMinuteLabel else TwoDigitMinuteLabel
    // Use the preferred fixed widths; if their total is greater than the available width, shrink all columns
    // proportionally to fit.
    val totalWidth = dateColumnWidth + timeColumnWidth * (if (is24Hour) 2 else 3)
    // Dividers are inset only in 24-hour mode, and the inner margin is applied inside the divider
    // drawing.
    BoxWithConstraints(
        modifier = modifier.widthIn(max = NumberPickerDefaults.PickersMaxWidth).fillMaxWidth().numberPickerDividers(dividerColor, if (is24Hour) NumberPickerDividerInset else 0.dp).padding(insideMargin),
        contentAlignment = Alignment.Center,
    ) {
        // The zero check avoids division by zero. Example: date 120dp and time 60dp give a total
        // of 300dp; with maxWidth 240dp the scale is 0.8, so the date column is 96dp and each time
        // column 48dp.
        val scale = if (maxWidth < totalWidth && totalWidth > 0.dp) maxWidth / totalWidth else 1f
        val dateW = dateColumnWidth * scale
        val timeW = timeColumnWidth * scale

        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The index is the epoch day itself, so the wheel spans every day in the range.
            NumberPicker(
                value = dayCol,
                onValueChange = onDayChange,
                modifier = Modifier.width(dateW),
                enabled = enabled,
                range = yearMinDays..yearMaxDays,
                label = dayLabel,
                wrapAround = false,
                colors = colors,
                textStyle = textStyle,
                itemHeight = itemHeight,
            )
            // Defined once and placed before or after the hour column according to amPmFirst; it
            // is only shown in 12-hour mode.
            val meridiem: @Composable () -> Unit = {
                NumberPicker(value = if (hourCol < 12) 0 else 1, onValueChange = onMeridiemChange, modifier = Modifier.width(timeW), enabled = enabled, range = 0..1, label = meridiemLabel, wrapAround = false, colors = colors, textStyle = textStyle, itemHeight = itemHeight)
            }
            if (!is24Hour && amPmFirst) meridiem()
            // In 12-hour mode 0 maps to 12 and 13 maps to 1.
            val displayHour = if (is24Hour) hourCol else ((hourCol % 12).let { if (it == 0) 12 else it })
            NumberPicker(
                value = displayHour,
                onValueChange = onHourChange,
                modifier = Modifier.width(timeW),
                enabled = enabled,
                range = if (is24Hour) 0..23 else 1..12,
                label = if (is24Hour) TwoDigitMinuteLabel else PlainHourLabel,
                unit = hourUnit,
                wrapAround = true,
                colors = colors,
                textStyle = textStyle,
                itemHeight = itemHeight,
            )
            // In five-step mode the index floors: minute 37 shows index 7 ("35"), and no change is
            // sent until the user scrolls.
            NumberPicker(
                value = if (minuteFiveStep) minuteCol / 5 else minuteCol,
                onValueChange = onMinuteChange,
                modifier = Modifier.width(timeW),
                enabled = enabled,
                range = if (minuteFiveStep) 0..11 else 0..59,
                label = minuteLabel,
                unit = minuteUnit,
                wrapAround = true,
                colors = colors,
                textStyle = textStyle,
                itemHeight = itemHeight,
            )
            // Mirrors the placement check above, so at most one meridiem column is drawn.
            if (!is24Hour && !amPmFirst) meridiem()
        }
    }
}

/** Days since 1970-01-01 of a proleptic Gregorian date. */
fun epochDayOf(date: DateValue): Int {
    // Years start in March so that the leap day is the last day of the year.
    val y = if (date.month <= 2) date.year - 1 else date.year
    // Kotlin integer division truncates toward zero, so negative years subtract 399 to floor; y =
    // -1 gives era -1.
    val era = (if (y >= 0) y else y - 399) / 400
    val yearOfEra = y - era * 400
    // Counts from March: March 1 gives 0, and February 1 gives (11*153+2)/5 = 337.
    val dayOfYear = (((date.month + 9) % 12) * 153 + 2) / 5 + date.day - 1
    // Tracing 1970-01-01: y = 1969, era 4, yearOfEra 369, dayOfYear 306; 584388 + 134685 + 92 - 3
    // + 306 = 719468, so the result is 0.
    return era * 146097 + (yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear) - 719468
}

/** Proleptic Gregorian date of the given days since 1970-01-01. */
fun dateOfEpochDay(epochDay: Int): DateValue {
    // Undoes the final offset of epochDayOf, so day 0 becomes 719468.
    val shifted = epochDay + 719468
    // Floors the division for negative inputs, as epochDayOf does for years.
    val era = (if (shifted >= 0) shifted else shifted - 146096) / 146097
    val dayOfEra = shifted - era * 146097
    // The leap-day corrections keep the last day of each four-year cycle inside the right year;
    // for day 0, (135080 - 92 + 3) / 365 = 369.
    val yearOfEra = (dayOfEra - dayOfEra / 1460 + dayOfEra / 36524 - dayOfEra / 146096) / 365
    val dayOfYear = dayOfEra - (yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100)
    // Inverts the 153/5 month formula of epochDayOf; 0 is March, so day-of-year 306 gives 10.
    val marchMonth = (dayOfYear * 5 + 2) / 153
    // For day-of-year 306 in month 10 this gives 306 - 306 + 1 = 1.
    val day = dayOfYear - (marchMonth * 153 + 2) / 5 + 1
    val month = if (marchMonth < 10) marchMonth + 3 else marchMonth - 9
    // January and February close the March-based year, so they belong to the next calendar year:
    // 369 + 1600 + 1 = 1970.
    return DateValue(yearOfEra + era * 400 + (if (month <= 2) 1 else 0), month, day)
}
