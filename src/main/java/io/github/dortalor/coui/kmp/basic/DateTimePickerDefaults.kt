/*
 * Gives the date-time picker its column widths, margin and labels for today and for the date
 * column. The date label is remembered on the locale flag, the picker symbols and the formatter.
 * Chinese builds a string from short month names, the zero-padded day and the short weekday, and
 * other languages reuse the platform weekday-month-day formatter.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object DateTimePickerDefaults {

    val DateColumnWidth: Dp = 150.dp

    val WideDateColumnWidth: Dp = 174.dp

    val TimeColumnWidth: Dp = 62.dp

    val InsideMargin: PaddingValues = PaddingValues(vertical = 12.dp)

    @Composable
    fun todayLabel(): String = rememberPickerSymbols().today

    @Composable
    fun dateLabel(): (DateValue) -> String {
        val isZh = isChineseLocale()
        val symbols = rememberPickerSymbols()
        val formatter = rememberDateFormatter(PickerDateFormat.WeekdayMonthDay)
        return remember(isZh, symbols, formatter) {
            if (isZh) {
                { date ->
                    val weekday = symbols.shortWeekdays[date.dayOfWeek % 7]
                    // Month 1..12 maps to index 0..11. For March 5 this gives shortMonths[2] +
                    // "05日 " + weekday.
                    symbols.shortMonths[date.month - 1] + date.day.toString().padStart(2, '0') + "日 " + weekday
                }
            } else {
                // The formatter already has the (DateValue) -> String shape, so it is returned
                // directly as the label.
                formatter
            }
        }
    }

    // Languages other than Chinese and English get the wider date column.
    @Composable
    fun dateColumnWidth(): Dp {
        val language = Locale.current.language
        return if (language == "zh" || language == "en") DateColumnWidth else WideDateColumnWidth
    }
}
