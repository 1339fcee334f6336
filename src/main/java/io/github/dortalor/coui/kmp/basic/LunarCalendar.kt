/*
 * Converts between solar (Gregorian) dates and Chinese lunar dates for LunarDatePicker, through
 * the platform's ICU ChineseCalendar. A lunar year is numbered by the Gregorian year in which it
 * begins. Each lunar year's months (number, leap flag, first day, length) are worked out once by
 * walking from its new year's day and kept.
 */
package io.github.dortalor.coui.kmp.basic

import android.icu.util.ChineseCalendar
import android.icu.util.TimeZone
import android.icu.util.ULocale
import androidx.compose.runtime.Immutable

/** [month] is 1..12; [isLeapMonth] marks the leap (闰) month that repeats [month]. */
@Immutable
data class LunarDate(val year: Int, val month: Int, val day: Int, val isLeapMonth: Boolean)

object LunarCalendar {
    /** Lunar 1900-01-01. */
    val minSolarDate = DateValue(1900, 1, 31)
    val maxSolarDate = DateValue(2100, 12, 31)

    private const val EPOCH_JULIAN_DAY = 2440588L

    /** ICU counts extended years from 2637 BC: 1984 is extended year 4621. */
    private const val EXTENDED_YEAR_OFFSET = 2637

    private class Month(val month: Int, val isLeap: Boolean, val firstEpochDay: Long, val days: Int)

    private val calendar = ChineseCalendar(TimeZone.GMT_ZONE, ULocale.ROOT)
    private val years = HashMap<Int, List<Month>>()

    @Synchronized
    fun fromSolar(date: DateValue): LunarDate {
        val cal = at(civilToEpochDay(date.year, date.month, date.day))
        return LunarDate(
            cal.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET,
            cal.get(ChineseCalendar.MONTH) + 1,
            cal.get(ChineseCalendar.DAY_OF_MONTH),
            cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1,
        )
    }

    /** The solar date, or null when the lunar date does not exist or lies outside the span. */
    @Synchronized
    fun toSolar(date: LunarDate): DateValue? {
        val month = months(date.year).firstOrNull { it.month == date.month && it.isLeap == date.isLeapMonth }
            ?: return null
        if (date.day !in 1..month.days) return null
        val epochDay = month.firstEpochDay + date.day - 1
        val min = civilToEpochDay(minSolarDate.year, minSolarDate.month, minSolarDate.day)
        val max = civilToEpochDay(maxSolarDate.year, maxSolarDate.month, maxSolarDate.day)
        return if (epochDay in min..max) epochDayToCivil(epochDay) else null
    }

    /** The month that has a leap month after it in [year], or 0. */
    @Synchronized
    fun leapMonth(year: Int): Int = months(year).firstOrNull { it.isLeap }?.month ?: 0

    /** 29 or 30; a leap flag on a month without one reads the ordinary month. */
    @Synchronized
    fun daysInMonth(year: Int, month: Int, isLeapMonth: Boolean): Int {
        val list = months(year)
        return (list.firstOrNull { it.month == month && it.isLeap == isLeapMonth }
            ?: list.first { it.month == month && !it.isLeap }).days
    }

    /**
     * The same month and day in [year]: a leap month stays leap only if [year] repeats that
     * month, and the day is cut to the month's length.
     */
    fun changeYear(date: LunarDate, year: Int): DateValue? {
        val isLeap = date.isLeapMonth && leapMonth(year) == date.month
        val day = date.day.coerceAtMost(daysInMonth(year, date.month, isLeap))
        return toSolar(LunarDate(year, date.month, day, isLeap))
    }

    private fun at(epochDay: Long): ChineseCalendar = calendar.apply {
        clear()
        set(ChineseCalendar.JULIAN_DAY, (epochDay + EPOCH_JULIAN_DAY).toInt())
        get(ChineseCalendar.DAY_OF_MONTH)
    }

    private fun months(year: Int): List<Month> = years.getOrPut(year) {
        calendar.clear()
        calendar.set(ChineseCalendar.EXTENDED_YEAR, year + EXTENDED_YEAR_OFFSET)
        calendar.set(ChineseCalendar.MONTH, 0)
        calendar.set(ChineseCalendar.IS_LEAP_MONTH, 0)
        calendar.set(ChineseCalendar.DAY_OF_MONTH, 1)
        var first = calendar.get(ChineseCalendar.JULIAN_DAY) - EPOCH_JULIAN_DAY
        val list = mutableListOf<Month>()
        while (true) {
            val cal = at(first)
            if (cal.get(ChineseCalendar.EXTENDED_YEAR) - EXTENDED_YEAR_OFFSET != year) break
            val month = cal.get(ChineseCalendar.MONTH) + 1
            val isLeap = cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1
            // A lunar month has 29 or 30 days: day 30 exists only if the 30th day is not a 1st.
            val days = if (at(first + 29).get(ChineseCalendar.DAY_OF_MONTH) == 30) 30 else 29
            list += Month(month, isLeap, first, days)
            first += days
        }
        list
    }
}
