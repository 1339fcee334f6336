/*
 * Builds a wheel-style time picker from NumberPicker columns for the hour, the minute and, in
 * 12-hour mode, AM/PM. The incoming time is clamped and kept in updated-state holders. Callbacks
 * remembered once read those holders and turn each column's selection back into a 24-hour
 * TimeValue passed to onValueChange. The shown columns always come from value, so the caller must
 * feed the reported time back in for the wheels to reflect it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Wheel-Time-Picker 的数字标签。
 *
 * 数字轮（小时 / 分钟），二十四小时制下为 `[小时][分钟]`、
 * 十二小时制下为 `[AM/PM][小时][分钟]` 或 `[小时][分钟][AM/PM]`（支持本地化开关）。
 */

private val TwoDigitLabel: (Int) -> String = { v -> v.toString().padStart(2, '0') }
/**
 * Hour label in 12-hour mode, where hours run 1 to 12 without a leading zero; minutes and 24-hour
 * hours use TwoDigitLabel.
 */
private val PlainLabel: (Int) -> String = { v -> v.toString() }

/**
 * 时间轮选择器，由小时（0–23 或 1–12）、分钟（0–59）与十二小时制下的上午/下午三列拼成。
 *
 * 时间轴最大宽度取 [NumberPickerDefaults.PickersMaxWidth]，
 * 使页面在宽屏上时间轮视觉上不会过宽。
 *
 * @param value 当前时间。
 * @param onValueChange 用户操作时回调。输出始终为 24h 语义的 [TimeValue]，调用方无需关心 12h 换算。
 * @param is24Hour true 时使用 24h 制（0–23）；false 时使用 12h 制，附带 AM/PM 列。
 * @param amPmFirst 仅当 [is24Hour] = false 生效。true 时 AM/PM 列在前（中文风格），
 * false 时 AM/PM 列在后（英文风格）。留空则由 [TimePickerDefaults.localeAmPmFirst] 决定。
 * @param amLabel 上午标识；默认由 [TimePickerDefaults.amLabel] 提供。
 * @param pmLabel 下午标识；默认由 [TimePickerDefaults.pmLabel] 提供。
 * @param hourUnit 小时列单位，例如 " 时"。
 * @param minuteUnit 分钟列单位，例如 " 分"。
 * @param hourColumnWidth 小时列宽度。
 * @param minuteColumnWidth 分钟列宽度。
 * @param amPmColumnWidth AM/PM 列宽度。
 */
@Composable
public fun TimePicker(
    value: TimeValue,
    onValueChange: (TimeValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    is24Hour: Boolean = true,
    amPmFirst: Boolean = TimePickerDefaults.localeAmPmFirst(),
    amLabel: String = TimePickerDefaults.amLabel(),
    pmLabel: String = TimePickerDefaults.pmLabel(),
    hourUnit: String = TimePickerDefaults.HourUnit,
    minuteUnit: String = TimePickerDefaults.MinuteUnit,
    visibleItemCount: Int = 3,
    hourColumnWidth: Dp = TimePickerDefaults.HourColumnWidth,
    minuteColumnWidth: Dp = TimePickerDefaults.MinuteColumnWidth,
    amPmColumnWidth: Dp = TimePickerDefaults.AmPmColumnWidth,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    dividerColor: Color = COUITheme.colorScheme.divider,
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    itemHeight: Dp = NumberPickerDefaults.ItemHeight,
    /** 内容区的内边距，默认 [TimePickerDefaults.InsideMargin]。 */
    insideMargin: PaddingValues = TimePickerDefaults.InsideMargin,
) {
    // Out-of-range input is clamped rather than rejected, so 25:70 is shown and reported as 23:59.
    val coercedHour = value.hour.coerceIn(0, 23)
    val coercedMinute = value.minute.coerceIn(0, 59)

    // The callbacks below are remembered with no keys and never rebuilt, so they read the latest
    // time, listener and mode through these holders instead of capturing stale parameters.
    val valueState = rememberUpdatedState(TimeValue(coercedHour, coercedMinute))
    val onChangeState = rememberUpdatedState(onValueChange)
    val is24HourState = rememberUpdatedState(is24Hour)

    val onHourChange = remember {
        { newHour: Int ->
            val current = valueState.value
            // In 12-hour mode the wheel yields 1 to 12 and keeps the current half of the day: 12
            // maps to 0 in AM and stays 12 in PM, while 3 maps to 3 in AM or 15 in PM.
            val mapped = if (is24HourState.value) {
                newHour
            } else {
                val wasAm = current.hour < 12
                if (wasAm) newHour % 12 else newHour % 12 + 12
            }
            onChangeState.value(TimeValue(mapped, current.minute))
        }
    }
    // Only the minute changes; the hour is taken from the latest clamped time.
    val onMinuteChange = remember {
        { newMinute: Int -> onChangeState.value(valueState.value.copy(minute = newMinute)) }
    }
    val onAmPmChange = remember {
        { newIndex: Int ->
            val current = valueState.value
            // Index 0 is AM. For example, at 15:30 choosing index 0 gives 15 % 12 = 3, so 03:30,
            // and choosing index 1 from 03:30 gives 15:30.
            val mapped = if (newIndex == 0) current.hour % 12 else current.hour % 12 + 12
            // Reselecting the half that is already active yields the same hour, so no change is
            // reported.
            if (mapped != current.hour) {
                onChangeState.value(TimeValue(mapped, current.minute))
            }
        }
    }
    // 标签变化时重建映射函数。
    val amPmLabel = remember(amLabel, pmLabel) {
        { index: Int -> if (index == 0) amLabel else pmLabel }
    }
    // The hour label and range both follow is24Hour, which is read directly here because they are
    // rebuilt on every recomposition.
    val hourLabel = if (is24Hour) TwoDigitLabel else PlainLabel

    val hourRange = if (is24Hour) 0..23 else 1..12
    // Converts the 24-hour value to the 1 to 12 wheel: 0 shows 12, 12 shows 12, and 13 shows 1.
    val hourDisplay = if (is24Hour) coercedHour else {
        val display = coercedHour % 12
        if (display == 0) 12 else display
    }

    // The maximum width is applied before fillMaxWidth, so the row fills narrow screens but stops
    // growing on wide ones.
    Row(
        modifier = modifier
            .widthIn(max = NumberPickerDefaults.PickersMaxWidth)
            .fillMaxWidth()
            .numberPickerDividers(color = dividerColor)
            .padding(insideMargin),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The AM/PM column appears either before or after the time columns, never both. Exactly
        // one of these two blocks runs in 12-hour mode and neither runs in 24-hour mode.
        if (!is24Hour && amPmFirst) {
            AmPmWheel(
                selected = if (coercedHour < 12) 0 else 1,
                onChange = onAmPmChange,
                enabled = enabled,
                labelForIndex = amPmLabel,
                visibleItemCount = visibleItemCount,
                columnWidth = amPmColumnWidth,
                colors = colors,
                textStyle = textStyle,
                itemHeight = itemHeight,
            )
        }
        // The hour wheel wraps around, so scrolling past the last hour returns to the first. Its
        // output goes through onHourChange for the 12-hour mapping.
        NumberPicker(
            value = hourDisplay,
            onValueChange = onHourChange,
            modifier = Modifier.width(hourColumnWidth),
            enabled = enabled,
            range = hourRange,
            label = hourLabel,
            unit = hourUnit,
            visibleItemCount = visibleItemCount,
            wrapAround = true,
            colors = colors,
            textStyle = textStyle,
            itemHeight = itemHeight,
        )
        // Minutes wrap the same way. The step comes from TimePickerDefaults.MinuteStepInterval.
        NumberPicker(
            value = coercedMinute,
            onValueChange = onMinuteChange,
            modifier = Modifier.width(minuteColumnWidth),
            enabled = enabled,
            range = 0..59,
            label = TwoDigitLabel,
            unit = minuteUnit,
            visibleItemCount = visibleItemCount,
            wrapAround = true,
            longPressStepInterval = TimePickerDefaults.MinuteStepInterval,
            colors = colors,
            textStyle = textStyle,
            itemHeight = itemHeight,
        )
        // In 12-hour mode with amPmFirst false, the AM/PM column goes after the minutes.
        if (!is24Hour && !amPmFirst) {
            AmPmWheel(
                selected = if (coercedHour < 12) 0 else 1,
                onChange = onAmPmChange,
                enabled = enabled,
                labelForIndex = amPmLabel,
                visibleItemCount = visibleItemCount,
                columnWidth = amPmColumnWidth,
                colors = colors,
                textStyle = textStyle,
                itemHeight = itemHeight,
            )
        }
    }
}

/**
 * Two-item AM/PM column built on NumberPicker: index 0 or 1, with labels from labelForIndex. It
 * does not wrap and uses a separate text size for the unselected item.
 */
@Composable
private fun AmPmWheel(
    selected: Int,
    onChange: (Int) -> Unit,
    enabled: Boolean,
    labelForIndex: (Int) -> String,
    visibleItemCount: Int,
    columnWidth: Dp,
    colors: NumberPickerColors,
    textStyle: TextStyle,
    itemHeight: Dp,
) {
    NumberPicker(
        value = selected,
        onValueChange = onChange,
        modifier = Modifier.width(columnWidth),
        enabled = enabled,
        range = 0..1,
        label = labelForIndex,
        visibleItemCount = visibleItemCount,
        wrapAround = false,
        colors = colors,
        textStyle = textStyle,
        unselectedTextSize = TimePickerDefaults.AmPmUnselectedTextSize,
        itemHeight = itemHeight,
    )
}
