/*
 * Draws a date picker as a row of three number-picker columns whose ranges come from the current
 * value and the min/max bounds. Each recomposition normalizes the bounds and clamps the incoming
 * value into them, unless the value carries the ignored year. It then derives month and day ranges
 * that narrow only in a boundary year or month. The column callbacks are remembered once and read
 * the latest value, bounds and callback through updated State. They build a candidate date, clamp
 * it into bounds and pass it to onValueChange, so the shown date changes only when the caller
 * feeds a new value back.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * 基于三联 [NumberPicker] 的 COUI 日期选择器。
 *
 * 组件自动保持年 / 月 / 日组合合法，日期写入回调。
 * [yearIgnorable] = true 时，回调使用特殊年份 [DatePickerDefaults.IgnoredYear]。
 *
 * @param value 当前日期。
 * @param onValueChange 合法日期回调；只有在关联 state 采纳该值后 [value] 才会更新。
 * @param minDate 闭区间最小日期。
 * @param maxDate 闭区间最大日期。
 * @param textStyle 年 / 月 / 日列的文字样式。
 */
@androidx.compose.runtime.Composable
public fun DatePicker(
    value: DateValue,
    onValueChange: (DateValue) -> Unit,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
    enabled: Boolean = true,
    yearIgnorable: Boolean = false,
    minDate: DateValue = DatePickerDefaults.MinDate,
    maxDate: DateValue = DatePickerDefaults.MaxDate,
    yearLabel: (Int) -> String = DatePickerDefaults.yearLabel(),
    monthLabel: (Int) -> String = DatePickerDefaults.monthLabel(),
    dayLabel: (Int) -> String = DatePickerDefaults.dayLabel(),
    fieldOrder: DateFieldOrder = DatePickerDefaults.localeFieldOrder(),
    yearColumnWidth: Dp = DatePickerDefaults.YearColumnWidth,
    monthColumnWidth: Dp = DatePickerDefaults.MonthColumnWidth,
    dayColumnWidth: Dp = DatePickerDefaults.DayColumnWidth,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    dividerColor: Color = COUITheme.colorScheme.divider,
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    itemHeight: Dp = NumberPickerDefaults.ItemHeight,
    insideMargin: PaddingValues = DatePickerDefaults.InsideMargin,
) {
    // Bounds are normalized before conversion, so a month like 13 becomes 12 and Feb 30 becomes
    // Feb 28 or 29 rather than reaching epochDayOf unchecked.
    val minEpoch = epochDayOf(minDate.normalized())
    val maxEpoch = epochDayOf(maxDate.normalized())
    // Reversed bounds throw IllegalArgumentException during composition; equal bounds are allowed
    // and leave a single selectable date.
    require(minEpoch <= maxEpoch) { "minDate must not be after maxDate" }
    // Bounds are converted back to DateValue so the year, month and day comparisons below use
    // their normalized fields.
    val minPicker = dateOfEpochDay(minEpoch)
    val maxPicker = dateOfEpochDay(maxEpoch)
    // An ignored-year value only gets its month and day normalized and is never compared against
    // the bounds.
    val safe = if (yearIgnorable && value.year == DatePickerDefaults.IgnoredYear) {
        DateValue(DatePickerDefaults.IgnoredYear, value.month, value.day).normalized()
    } else {
        // 先把年份限制在 minYear - 1..maxYear + 1，再按合法日期边界截断。
        val clampedYear = value.year.coerceIn(minPicker.year - 1, maxPicker.year + 1)
        // Example: with min 2000-03-15 and value 1990-01-01, the year clamps to 1999, and the
        // epoch clamp then lifts the date to 2000-03-15.
        val requested = value.copy(year = clampedYear).normalized()
        dateOfEpochDay(epochDayOf(requested).coerceIn(minEpoch, maxEpoch))
    }

    // Length of the displayed month; the ignored year counts as 2020, so February has 29 days.
    val currentDayCount = daysInMonth(dayCountYear(safe.year), safe.month)
    val sameMinYear = safe.year == minPicker.year
    val sameMaxYear = safe.year == maxPicker.year
    // Months narrow only in a boundary year; with min 2000-03-15 and safe.year 2000 the range is
    // 3..12, otherwise 1..12.
    val monthRange = (if (sameMinYear) minPicker.month else 1)..(if (sameMaxYear) maxPicker.month else 12)
    val sameMinMonth = sameMinYear && safe.month == minPicker.month
    val sameMaxMonth = sameMaxYear && safe.month == maxPicker.month
    // Days narrow only in a boundary month; for safe 2000-03-xx with that min the range is 15..31.
    val dayRange = (if (sameMinMonth) minPicker.day else 1)..(if (sameMaxMonth) maxPicker.day else currentDayCount)
    // rowMode is turned on for month and day only when the column spans its full cycle, never for
    // a range truncated by a bound.
    val monthWraps = monthRange.first == 1 && monthRange.last == 12
    val dayWraps = dayRange.first == 1 && dayRange.last == currentDayCount

    // 事件处理器不捕获 safe，而是通过 State 读取最新值。
    val safeState = androidx.compose.runtime.rememberUpdatedState(safe)
    // These states let the lambdas remembered below, which are created once, see the newest
    // callback and bounds without being rebuilt.
    val onValueChangeState = androidx.compose.runtime.rememberUpdatedState(onValueChange)
    val minEpochState = androidx.compose.runtime.rememberUpdatedState(minEpoch)
    val maxEpochState = androidx.compose.runtime.rememberUpdatedState(maxEpoch)
    // Every column change goes through here. An ignored-year date passes unchanged; any other date
    // is clamped to the epoch bounds, so moving to the max year while the month is past the max
    // month snaps to maxDate.
    val publishValidDate = androidx.compose.runtime.remember {
        { next: DateValue ->
            val published = if (next.year == DatePickerDefaults.IgnoredYear) {
                next
            } else {
                dateOfEpochDay(epochDayOf(next).coerceIn(minEpochState.value, maxEpochState.value))
            }
            onValueChangeState.value(published)
        }
    }
    // Example: from 2024-02-29, choosing 2023 gives nextCount 28, so 2023-02-28 is published.
    val onYearChange = androidx.compose.runtime.remember {
        { nextYear: Int ->
            val current = safeState.value
            // 目标年份的 2 月天数必须在发布 DateValue 之前决定。
            val nextCount = daysInMonth(dayCountYear(nextYear), current.month)
            publishValidDate(
                DateValue(
                    nextYear,
                    current.month,
                    current.day.coerceAtMost(nextCount),
                )
            )
        }
    }
    val onMonthChange = androidx.compose.runtime.remember {
        { nextMonth: Int ->
            val current = safeState.value
            // Example: from Jan 31, choosing April gives nextCount 30, so day 30 is published.
            val nextCount = daysInMonth(dayCountYear(current.year), nextMonth)
            publishValidDate(
                DateValue(
                    current.year,
                    nextMonth,
                    current.day.coerceAtMost(nextCount),
                )
            )
        }
    }
    // No day-count clamp is needed, since the day column's range already holds only valid days;
    // the bound clamp still applies.
    val onDayChange = androidx.compose.runtime.remember {
        { nextDay: Int -> publishValidDate(safeState.value.copy(day = nextDay)) }
    }

    androidx.compose.foundation.layout.Row(
        modifier = modifier
            .widthIn(max = NumberPickerDefaults.PickersMaxWidth)
            .fillMaxWidth()
            .numberPickerDividers(dividerColor)
            .padding(insideMargin),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 列顺序由 fieldOrder 决定，每列以字段为 key。
        for (field in fieldOrder.fields) {
            // Keying by field keeps each column's composition state with its field if fieldOrder
            // changes.
            key(field) {
                when (field) {
                    // The year column spans the bound years and scrolls infinitely only when the
                    // year is ignorable.
                    DateField.Year -> NumberPicker(
                        value = safe.year,
                        onValueChange = onYearChange,
                        modifier = Modifier.width(yearColumnWidth),
                        enabled = enabled,
                        range = minPicker.year..maxPicker.year,
                        label = yearLabel,
                        wrapAround = yearIgnorable,
                        ignorable = yearIgnorable,
                        longPressStepInterval = DatePickerDefaults.YearStepInterval,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                    )

                    DateField.Month -> NumberPicker(
                        value = safe.month,
                        onValueChange = onMonthChange,
                        modifier = Modifier.width(monthColumnWidth),
                        enabled = enabled,
                        range = monthRange,
                        label = monthLabel,
                        wrapAround = monthWraps,
                        longPressStepInterval = DatePickerDefaults.MonthStepInterval,
                        colors = colors,
                        textStyle = textStyle,
                        itemHeight = itemHeight,
                    )

                    DateField.Day -> NumberPicker(
                        value = safe.day,
                        onValueChange = onDayChange,
                        modifier = Modifier.width(dayColumnWidth),
                        enabled = enabled,
                        range = dayRange,
                        label = dayLabel,
                        wrapAround = dayWraps,
                        longPressStepInterval = DatePickerDefaults.DayStepInterval,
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
 * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
 */
private fun isLeapYear(year: Int): Boolean =
    year % 4 == 0 && year % 100 != 0 || year % 400 == 0

/**
 * The month is clamped first because the day limit depends on it; the year is left as given.
 * Example: (2023, 2, 31) becomes (2023, 2, 28).
 */
private fun DateValue.normalized(): DateValue {
    val month = month.coerceIn(1, 12)
    return DateValue(year, month, day.coerceIn(1, daysInMonth(dayCountYear(year), month)))
}

// 忽略年份按闰年 2020 计算天数，使 2 月 29 日可选。
private fun dayCountYear(year: Int): Int =
    if (year == DatePickerDefaults.IgnoredYear) 2020 else year

/**
 * A month outside 1..12 falls to the else branch and yields 31; the callers here pass normalized
 * or picker-bounded months.
 */
public fun daysInMonth(year: Int, month: Int): Int = when (month) {
    1, 3, 5, 7, 8, 10, 12 -> 31
    2 -> if (isLeapYear(year)) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}
