/*
 * Lays out a centered row of wheel pickers for year, month and day, in the sequence given by a
 * list of field characters. All wheels write into one shared MutableState date. Each wheel
 * replaces only its own field, clamps the result to the allowed range and then reports it through
 * onChange. Because the state is shared, a change made on one wheel is seen by the next edit on
 * any other wheel.
 */
package com.ralbevio.coui.picker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.LocalDate
import java.util.Locale

/**
 * Callers supply the bounds for the month and day wheels separately from minDate and maxDate.
 * monthNames must hold one entry per month number, because the month formatter reads
 * monthNames[value - 1].
 */
@Composable
private fun CalendarDateEditorWheels(
    order: List<Char>,
    minDate: LocalDate,
    maxDate: LocalDate,
    colors: CouiCalendarColors,
    selectedYear: Int,
    onChange: (LocalDate) -> Unit,
    yearSuffix: String,
    enabled: Boolean,
    showSuffix: Boolean,
    locale: Locale,
    minMonth: Int,
    maxMonth: Int,
    selectedMonth: Int,
    monthSuffix: String,
    monthNames: Array<String>,
    selectedDate: LocalDate,
    minDay: Int,
    maxDay: Int,
    daySuffix: String,
    selectedDateState: MutableState<LocalDate>,
) {
    // The row fills its parent and centers the wheels both ways, so the columns stay grouped in
    // the middle when the fixed column widths add up to less than the available width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(
                vertical = CouiPickerDefaults.padding,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only 'y', 'M' and 'd' produce a wheel; any other character is skipped, and a repeated
        // character draws that wheel twice. The clamp works on the whole date, not one field. For
        // example, with maxDate 2024-03-10 and a state of 2023-05-20, choosing 2024 gives
        // 2024-05-20, which is clamped to 2024-03-10. withMonth also shortens an invalid day, so
        // Jan 31 moved to month 2 of 2023 becomes Feb 28. The month wheel wraps only when it shows
        // all twelve months, and the day wheel wraps only when it covers the whole month. Days are
        // zero-padded, so 5 shows as "05".
        order.forEach { field ->
            when (field) {
                'y' -> WheelPicker(
                    modifier = Modifier.width(CouiPickerDefaults.dateYearWidth),
                    selectedValue = selectedYear,
                    onValueChanged = { year ->
                        // Keep the edited date inside the allowed range
                        selectedDateState.value = selectedDateState.value.withYear(year).coerceIn(minDate, maxDate)
                        onChange(selectedDateState.value)
                    },
                    valueRange = minDate.year..maxDate.year,
                    suffix = yearSuffix,
                    enabled = enabled,
                    debounceMillis = 100L,
                    formatter = { value ->
                        if (showSuffix) "$value$yearSuffix" else String.format(locale, "%d", value)
                    },
                    colors = CouiWheelColors(
                        inactiveTextColor = colors.hint,
                        centerTextColor = colors.foreground,
                    ),
                )

                'M' -> WheelPicker(
                    modifier = Modifier.width(CouiPickerDefaults.dateMonthWidth),
                    selectedValue = selectedMonth,
                    onValueChanged = { month ->
                        selectedDateState.value = selectedDateState.value.withMonth(month).coerceIn(minDate, maxDate)
                        onChange(selectedDateState.value)
                    },
                    valueRange = minMonth..maxMonth,
                    suffix = monthSuffix,
                    enabled = enabled,
                    cyclic = minMonth == 1 && maxMonth == 12,
                    debounceMillis = 200L,
                    formatter = { value -> monthNames[value - 1] },
                    colors = CouiWheelColors(
                        inactiveTextColor = colors.hint,
                        centerTextColor = colors.foreground,
                    ),
                )

                'd' -> WheelPicker(
                    modifier = Modifier.width(CouiPickerDefaults.columnWidth),
                    selectedValue = selectedDate.dayOfMonth,
                    onValueChanged = { day ->
                        selectedDateState.value = selectedDateState.value.withDayOfMonth(day).coerceIn(minDate, maxDate)
                        onChange(selectedDateState.value)
                    },
                    valueRange = minDay..maxDay,
                    suffix = daySuffix,
                    enabled = enabled,
                    cyclic = minDay == 1 && maxDay == selectedDate.lengthOfMonth(),
                    debounceMillis = 100L,
                    formatter = { value ->
                        if (showSuffix) "$value$daySuffix" else String.format(locale, "%02d", value)
                    },
                    colors = CouiWheelColors(
                        inactiveTextColor = colors.hint,
                        centerTextColor = colors.foreground,
                    ),
                )

                else -> Unit
            }
        }
    }
}
