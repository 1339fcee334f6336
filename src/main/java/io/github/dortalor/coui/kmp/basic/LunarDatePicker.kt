/*
 * Shows a Compose picker whose value and callback use solar dates but whose three columns scroll
 * through lunar year, month and day. The incoming solar value is turned into an epoch day, clamped
 * to both the engine's supported span and the caller's bounds, then converted to a LunarDate that
 * drives every column. Each column change builds a new lunar date, converts it back to solar,
 * clamps it again and reports it through onValueChange. The callbacks are remembered once and read
 * the current lunar date, bounds and callback through rememberUpdatedState, so they keep the same
 * identity across recompositions. In a year with a leap month, the month column uses indices 0 to
 * 12, translated by the helpers at the end of the file.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.ranges.coerceIn

/**
 * Lunar date picker composable
 *
 * @param value Selected date value
 * @param onValueChange Callback when date changes
 * @param modifier Modifier to be applied to the picker
 * @param enabled Whether the picker is enabled
 * @param minDate Minimum selectable date (inclusive). Must be within the engine's supported
 *   range; otherwise the range is clamped silently.
 * @param maxDate Maximum selectable date (inclusive). Must be within the engine's supported
 *   range; otherwise the range is clamped silently.
 * @param yearLabel Formatter for year labels
 * @param monthLabel Formatter for month labels. The `Boolean` flag is `true` when the month
 *   is a leap (闰) month, so the label can prefix "闰" when necessary.
 * @param dayLabel Formatter for day labels
 * @param fieldOrder Order of year/month/day fields
 * @param columnWidth The width applied to each individual [NumberPicker] column
 *   (default [LunarDatePickerDefaults.columnWidth]).
 * @param colors Colors for the picker
 * @param dividerColor Color of the dividers
 * @param textStyle Text style of the picker items
 * @param itemHeight Height of a list item
 * @param insideMargin Padding applied inside the picker row
 *
 * @throws IllegalArgumentException if [minDate] resolves to a day greater than [maxDate]
 */
@Composable
fun LunarDatePicker(
    value: DateValue,
    onValueChange: (DateValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minDate: DateValue = LunarDatePickerDefaults.minDate,
    maxDate: DateValue = LunarDatePickerDefaults.maxDate,
    yearLabel: (Int) -> String = LunarDatePickerDefaults.yearLabel,
    monthLabel: (Int, Boolean) -> String = LunarDatePickerDefaults.monthLabel,
    dayLabel: (Int) -> String = LunarDatePickerDefaults.dayLabel,
    fieldOrder: DateFieldOrder = DatePickerDefaults.localeFieldOrder(),
    columnWidth: Dp = LunarDatePickerDefaults.columnWidth,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    dividerColor: Color = COUITheme.colorScheme.divider,
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    itemHeight: Dp = NumberPickerDefaults.ItemHeight,
    insideMargin: PaddingValues = LunarDatePickerDefaults.insideMargin

) {
    // Epoch days give one linear scale, so the engine span, the caller bounds and the value can
    // all be compared and clamped with coerceIn.
    val engineMinDay = civilToEpochDay(
        LunarCalendar.minSolarDate.year,
        LunarCalendar.minSolarDate.month,
        LunarCalendar.minSolarDate.day,
    )
    val engineMaxDay = civilToEpochDay(
        LunarCalendar.maxSolarDate.year,
        LunarCalendar.maxSolarDate.month,
        LunarCalendar.maxSolarDate.day,
    )
    val minDayRaw = civilToEpochDay(minDate.year, minDate.month, minDate.day)
    val maxDayRaw = civilToEpochDay(maxDate.year, maxDate.month, maxDate.day)
    // Bounds outside the engine span are clamped quietly and never rejected; only an inverted pair
    // fails below.
    val minDay = minDayRaw.coerceIn(engineMinDay, engineMaxDay)
    val maxDay = maxDayRaw.coerceIn(engineMinDay, engineMaxDay)
    // This check runs after clamping, so two bounds that both lie past the engine maximum collapse
    // to the same day and pass.
    require(minDay <= maxDay) { "minDate must not be after maxDate" }

    // Repairs an invalid incoming value before conversion, e.g. month 14 becomes 12 and day 31 in
    // a 30-day month becomes 30, then the result is clamped into minDay..maxDay.
    val safeMonth = value.month.coerceIn(1, 12)
    val safeDay = value.day.coerceIn(1, daysInMonth(value.year, safeMonth))
    val clampedSolarDay = civilToEpochDay(value.year, safeMonth, safeDay)
        .coerceIn(minDay, maxDay)
    // Keyed on the epoch day, so the solar and lunar conversions rerun only when the selected day
    // actually changes.
    val solar = remember(clampedSolarDay) {
        epochDayToCivil(clampedSolarDay)
    }
    val lunar = remember(solar) { LunarCalendar.fromSolar(solar) }
    // The lunar form of each bound provides the year column's range; a solar date early in the
    // year can fall in the previous lunar year.
    val minLunar = remember(minDay) {
        LunarCalendar.fromSolar(epochDayToCivil(minDay))
    }
    val maxLunar = remember(maxDay) {
        LunarCalendar.fromSolar(epochDayToCivil(maxDay))
    }

    // If minDay equals maxDay, both flags are true and the when blocks below take the atMin
    // branch.
    val atMin = clampedSolarDay == minDay
    val atMax = clampedSolarDay == maxDay

    val leapMonth = LunarCalendar.leapMonth(lunar.year)
    // A leap year adds one extra month slot, which is why the month column works in indices rather
    // than month numbers.
    val lunarMonthCount = if (leapMonth != 0) 13 else 12
    val selectedIndex = lunarMonthIndex(lunar.month, lunar.isLeapMonth, leapMonth)
    val dayMax = LunarCalendar.daysInMonth(lunar.year, lunar.month, lunar.isLeapMonth)

    // When pinned to a bound, the column hides the months on the far side of the current one, e.g.
    // at the minimum in a 12-month year with index 5 selected, only 5..11 remain.
    val monthRange = when {
        atMin -> selectedIndex..<lunarMonthCount
        atMax -> 0..selectedIndex
        else -> 0..<lunarMonthCount
    }
    // The day column is cut the same way: at the maximum on lunar day 12 it offers 1..12.
    val dayRange = when {
        atMin -> lunar.day..dayMax
        atMax -> 1..lunar.day
        else -> 1..dayMax
    }

    // Month and day columns only wrap around when the selection is not pinned to a bound
    val loopInner = !atMin && !atMax

    val yearRange = minLunar.year..maxLunar.year

    // These holders let the key-less remembered lambdas below always see the latest values without
    // being rebuilt.
    val lunarState = rememberUpdatedState(lunar)
    val onChange = rememberUpdatedState(onValueChange)
    val minDayState = rememberUpdatedState(minDay)
    val maxDayState = rememberUpdatedState(maxDay)

    // Every column change goes through here; a null date is dropped and onValueChange is not
    // called, and any other date is clamped back into the current bounds before it is reported.
    val emitSolar: (DateValue?) -> Unit = remember {
        { date ->
            if (date != null) {
                val day = civilToEpochDay(date.year, date.month, date.day)
                    .coerceIn(minDayState.value, maxDayState.value)
                onChange.value(epochDayToCivil(day))
            }
        }
    }

    val onYearChange: (Int) -> Unit = remember {
        { newYear ->
            emitSolar(LunarCalendar.changeYear(lunarState.value, newYear))
        }
    }

    val onMonthChange: (Int) -> Unit = remember {
        { newIndex ->
            val current = lunarState.value
            val leap = LunarCalendar.leapMonth(current.year)
            // Uses the same index mapping as lunarMonthOfIndex, e.g. with leap month 4, index 4
            // gives leap 4 and index 5 gives regular month 5.
            val (month, isLeap) = when {
                leap == 0 -> newIndex + 1 to false
                newIndex + 1 == leap + 1 -> leap to true
                newIndex + 1 > leap + 1 -> newIndex to false
                else -> newIndex + 1 to false
            }
            // Keeps the day valid in the target month, e.g. day 30 moving into a 29-day month
            // becomes 29.
            val day = current.day.coerceAtMost(
                LunarCalendar.daysInMonth(current.year, month, isLeap),
            )
            emitSolar(
                LunarCalendar.toSolar(
                    LunarDate(current.year, month, day, isLeap),
                ),
            )
        }
    }

    // Only the day changes; the year, month and leap flag come from the latest selection.
    val onDayChange: (Int) -> Unit = remember {
        { newDay ->
            emitSolar(LunarCalendar.toSolar(lunarState.value.copy(day = newDay)))
        }
    }

    val monthLabelState = rememberUpdatedState(monthLabel)
    // Rebuilt when the year's leap month changes, because the index-to-month mapping depends on
    // it; the caller's formatter is read through state.
    val monthIndexLabel: (Int) -> String = remember(leapMonth) {
        { index ->
            val (m, isLeap) = lunarMonthOfIndex(index, leapMonth)
            monthLabelState.value(m, isLeap)
        }
    }

    val columnModifier = Modifier.width(columnWidth)

    Row(
        modifier = modifier
            .widthIn(max = NumberPickerDefaults.PickersMaxWidth)
            .fillMaxWidth()
            .numberPickerDividers(color = dividerColor)
            .padding(insideMargin),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        fieldOrder.fields.forEach { field ->
            key(field) {
                when (field) {
                    // The year column always wraps, whether or not the selection sits on a bound.
                    DateField.Year -> NumberPicker(
                        value = lunar.year,
                        onValueChange = onYearChange,
                        modifier = columnModifier,
                        enabled = enabled,
                        range = yearRange,
                        label = yearLabel,
                        wrapAround = true,
                        longPressStepInterval = LunarDatePickerDefaults.yearStepInterval,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                    )
                    DateField.Month -> NumberPicker(
                        value = selectedIndex,
                        onValueChange = onMonthChange,
                        modifier = columnModifier,
                        enabled = enabled,
                        range = monthRange,
                        label = monthIndexLabel,
                        wrapAround = loopInner,
                        longPressStepInterval = LunarDatePickerDefaults.monthStepInterval,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                    )
                    DateField.Day -> NumberPicker(
                        value = lunar.day,
                        onValueChange = onDayChange,
                        modifier = columnModifier,
                        enabled = enabled,
                        range = dayRange,
                        label = dayLabel,
                        wrapAround = loopInner,
                        longPressStepInterval = LunarDatePickerDefaults.dayStepInterval,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                    )
                }
            }
        }
    }
}

/**
 * Turns a month-column index into a month number and leap flag: indices below the leap month are
 * shifted by one, the index equal to it is the leap month, and later indices map to month ==
 * index.
 */
private fun lunarMonthOfIndex(index: Int, leapMonth: Int): Pair<Int, Boolean> {
    return when {
        leapMonth == 0 || index < leapMonth -> index + 1 to false
        index == leapMonth -> leapMonth to true
        else -> index to false
    }
}

/**
 * The inverse of lunarMonthOfIndex, e.g. with leap month 4: month 4 gives 3, leap 4 gives 4, and
 * month 7 gives 7.
 */
private fun lunarMonthIndex(month: Int, isLeapMonth: Boolean, leapMonth: Int): Int {
    return when {
        leapMonth == 0 || month < leapMonth -> month - 1
        month == leapMonth && !isLeapMonth -> month - 1
        else -> month
    }
}
