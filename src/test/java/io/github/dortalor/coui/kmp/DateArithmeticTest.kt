/*
 * Checks the Gregorian and lunar date helpers against known dates. It covers month lengths, the
 * epoch-day conversion in both directions against java.time, weekday numbering, and lunar
 * conversion across a new year and leap months.
 */
package io.github.dortalor.coui.kmp

import io.github.dortalor.coui.kmp.basic.DateValue
import io.github.dortalor.coui.kmp.basic.LunarCalendar
import io.github.dortalor.coui.kmp.basic.LunarDate
import io.github.dortalor.coui.kmp.basic.dateOfEpochDay
import io.github.dortalor.coui.kmp.basic.dayOfWeek
import io.github.dortalor.coui.kmp.basic.daysInMonth
import io.github.dortalor.coui.kmp.basic.epochDayOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** The calendar arithmetic the pickers rest on. */
@RunWith(RobolectricTestRunner::class)
class DateArithmeticTest {
    @Test
    fun daysInMonthFollowsTheGregorianLeapRule() {
        assertEquals(29, daysInMonth(2024, 2))
        assertEquals(28, daysInMonth(2023, 2))
        // 1900 divides by 100 but not by 400, so its February has 28 days; 2000 divides by 400 and
        // has 29.
        assertEquals(28, daysInMonth(1900, 2))
        assertEquals(29, daysInMonth(2000, 2))
        assertEquals(30, daysInMonth(2023, 4))
        assertEquals(31, daysInMonth(2023, 12))
    }

    @Test
    fun epochDaysRoundTripAndMatchTheCalendar() {
        assertEquals(0, epochDayOf(DateValue(1970, 1, 1)))
        assertEquals(-1, epochDayOf(DateValue(1969, 12, 31)))
        // Stepping by 97 samples 1650 days spread over roughly 219 years either side of 1970. Each
        // day is checked against LocalDate and then converted back to the same epoch day.
        for (day in -80_000..80_000 step 97) {
            val date = dateOfEpochDay(day)
            val expected = LocalDate.ofEpochDay(day.toLong())
            assertEquals(DateValue(expected.year, expected.monthValue, expected.dayOfMonth), date)
            assertEquals(day, epochDayOf(date))
        }
        // 2024-03-10 was a Sunday; the calendar counts Sunday as 1.
        assertEquals(1, dayOfWeek(2024, 3, 10))
        // March 16 is six days after that Sunday, a Saturday, so the count ends at 7.
        assertEquals(7, dayOfWeek(2024, 3, 16))
    }

    @Test
    fun lunarDatesConvertBothWaysWithLeapMonths() {
        assertEquals(LunarDate(1900, 1, 1, false), LunarCalendar.fromSolar(LunarCalendar.minSolarDate))
        assertEquals(LunarDate(2024, 1, 1, false), LunarCalendar.fromSolar(DateValue(2024, 2, 10)))
        // The day before the 2024 new year is the 30th day of the twelfth month of lunar 2023.
        assertEquals(LunarDate(2023, 12, 30, false), LunarCalendar.fromSolar(DateValue(2024, 2, 9)))
        assertEquals(2, LunarCalendar.leapMonth(2023))
        assertEquals(0, LunarCalendar.leapMonth(2024))
        assertEquals(DateValue(2023, 3, 22), LunarCalendar.toSolar(LunarDate(2023, 2, 1, true)))
        assertEquals(LunarDate(2020, 4, 1, true), LunarCalendar.fromSolar(DateValue(2020, 5, 23)))
        // 2024 has no leap month, so a leap second month falls back to the ordinary one.
        assertEquals(DateValue(2024, 3, 10), LunarCalendar.changeYear(LunarDate(2023, 2, 1, true), 2024))
        assertNull(LunarCalendar.toSolar(LunarDate(2024, 2, 1, true)))
        // 正月 of 2024 runs from February 10 to March 9.
        assertEquals(29, LunarCalendar.daysInMonth(2024, 1, false))
        assertEquals(LunarDate(2024, 2, 1, false), LunarCalendar.fromSolar(DateValue(2024, 3, 10)))
    }
}
