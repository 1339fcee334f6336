/*
 * Locale data of the pickers, taken from the platform's ICU: month and weekday names, the AM/PM
 * markers, the word for today, date formatters by skeleton, the locale's date and time patterns
 * and today's date. The composable lookups are keyed on Locale.current, so a locale change
 * rebuilds them.
 */
package io.github.dortalor.coui.kmp.basic

import android.icu.text.DateFormat
import android.icu.text.DateFormatSymbols
import android.icu.text.DateTimePatternGenerator
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.TimeZone
import android.icu.util.ULocale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import java.util.Date

/** [shortWeekdays] starts on Sunday: index 0 is Sunday, 6 Saturday. */
@Immutable
class PickerSymbols(
    val shortMonths: List<String>,
    val shortWeekdays: List<String>,
    val am: String,
    val pm: String,
    val today: String,
)

enum class PickerDateFormat(internal val skeleton: String?) {
    /** e.g. "Tue, Mar 5". */
    WeekdayMonthDay("MMMEd"),

    /** The locale's full date, e.g. "Tuesday, March 5, 2024". */
    FullDate(null),
}

private fun Locale.toULocale(): ULocale = ULocale.forLanguageTag(toLanguageTag())

@Composable
fun rememberPickerSymbols(): PickerSymbols {
    val locale = Locale.current
    return remember(locale) {
        val uLocale = locale.toULocale()
        val symbols = DateFormatSymbols.getInstance(uLocale)
        val today = RelativeDateTimeFormatter.getInstance(uLocale)
            .format(RelativeDateTimeFormatter.Direction.THIS, RelativeDateTimeFormatter.AbsoluteUnit.DAY)
        PickerSymbols(
            shortMonths = symbols.getMonths(DateFormatSymbols.STANDALONE, DateFormatSymbols.ABBREVIATED).take(12),
            shortWeekdays = symbols.getWeekdays(DateFormatSymbols.STANDALONE, DateFormatSymbols.ABBREVIATED).drop(1),
            am = symbols.amPmStrings[0],
            pm = symbols.amPmStrings[1],
            today = today.replaceFirstChar { it.titlecase(uLocale.toLocale()) },
        )
    }
}

/** Formats a date in the current locale; the date is taken as a calendar day, with no time zone. */
@Composable
fun rememberDateFormatter(format: PickerDateFormat): (DateValue) -> String {
    val locale = Locale.current
    return remember(locale, format) { dateFormatter(format.skeleton, locale) }
}

/** Formats by [skeleton] (the full date when null) in [locale]. */
internal fun dateFormatter(skeleton: String?, locale: Locale): (DateValue) -> String {
    val uLocale = locale.toULocale()
    val formatter = if (skeleton != null) {
        DateFormat.getInstanceForSkeleton(skeleton, uLocale)
    } else {
        DateFormat.getDateInstance(DateFormat.FULL, uLocale)
    }
    formatter.timeZone = TimeZone.GMT_ZONE
    return { date -> formatter.format(Date(civilToEpochDay(date.year, date.month, date.day) * 86_400_000L)) }
}

/** The default locale's numeric date pattern, e.g. "M/d/y". */
fun platformDatePattern(): String =
    DateTimePatternGenerator.getInstance(ULocale.getDefault()).getBestPattern("yMd")

/** The default locale's 12-hour time pattern, e.g. "h:mm a" or "ah:mm". */
fun platformTimePattern(): String =
    DateTimePatternGenerator.getInstance(ULocale.getDefault()).getBestPattern("hm")

fun platformToday(): DateValue = java.time.LocalDate.now().let { DateValue(it.year, it.monthValue, it.dayOfMonth) }

/** Whether the day-period marker comes before the hour in [pattern], quoted text aside. */
fun amPmBeforeHour(pattern: String): Boolean {
    var quoted = false
    for (c in pattern) {
        if (c == '\'') quoted = !quoted
        if (quoted) continue
        if (c == 'a' || c == 'b' || c == 'B') return true
        if (c == 'h' || c == 'H' || c == 'k' || c == 'K') return false
    }
    return false
}
