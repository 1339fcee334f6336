/*
 * Provides the date picker's range, column sizes, step intervals and locale-dependent labels. Each
 * composable checks the current locale or platform symbols and remembers a formatter keyed on
 * them. A new lambda is made only when that key changes. Chinese locales get year and day
 * suffixes, others plain numbers, and months always use the platform's short month names.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object DatePickerDefaults {

    val MinDate: DateValue = DateValue(1900, 1, 1)

    val MaxDate: DateValue = DateValue(2100, 12, 31)

    /**
     * Shares NumberPickerDefaults' ignored-value sentinel, so a year column can treat this year as
     * unset the same way a number picker does.
     */
    val IgnoredYear: Int = NumberPickerDefaults.IgnoredValue

    val YearColumnWidth: Dp = 76.dp

    val MonthColumnWidth: Dp = 96.dp

    val DayColumnWidth: Dp = 62.dp

    val InsideMargin: PaddingValues = PaddingValues(vertical = 12.dp)

    val YearStepInterval: Long = 100L

    val MonthStepInterval: Long = 200L

    val DayStepInterval: Long = 100L

    private val PlainNumberLabel: (Int) -> String = { it.toString() }

    private val ChineseYearLabel: (Int) -> String = { "${it}年" }

    private val TwoDigitDayLabel: (Int) -> String = { it.toString().padStart(2, '0') }

    private val ChineseDayLabel: (Int) -> String = { "${it}日" }

    @Composable
    fun localeFieldOrder(): DateFieldOrder {
        val locale = Locale.current
        // Keyed on the locale, so the platform date pattern is re-read and parsed into a field
        // order only when the locale changes.
        return remember(locale) { DateFieldOrder.fromPattern(platformDatePattern()) }
    }

    @Composable
    fun yearLabel(): (Int) -> String {
        val isZh = isChineseLocale()
        // Returns one of the shared private lambdas, so the result stays the same instance for as
        // long as the locale family does.
        return remember(isZh) { if (isZh) ChineseYearLabel else PlainNumberLabel }
    }

    @Composable
    fun monthLabel(): (Int) -> String {
        val symbols = rememberPickerSymbols()
        // The clamp keeps out-of-range months from indexing past the array: 0 reads index 0 and 13
        // reads index 11.
        return remember(symbols) { { m -> symbols.shortMonths[(m - 1).coerceIn(0, 11)] } }
    }

    @Composable
    fun dayLabel(): (Int) -> String {
        val isZh = isChineseLocale()
        // Non-Chinese days are zero-padded, so 5 shows as "05".
        return remember(isZh) { if (isZh) ChineseDayLabel else TwoDigitDayLabel }
    }
}
