/*
 * Checks that wheel and calendar pickers report the values a user would pick. Each wheel is found
 * by the start of its description, which holds the current value followed by its range. A wheel is
 * moved by slow drags of whole rows and then allowed to settle. Each test asserts on the state
 * that the picker's onValueChange writes, including day clamping, 12-hour to 24-hour conversion
 * and lunar-to-solar mapping.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.basic.CalendarPicker
import io.github.dortalor.coui.kmp.basic.DatePicker
import io.github.dortalor.coui.kmp.basic.DateTimePicker
import io.github.dortalor.coui.kmp.basic.DateTimeValue
import io.github.dortalor.coui.kmp.basic.DateValue
import io.github.dortalor.coui.kmp.basic.LunarDatePicker
import io.github.dortalor.coui.kmp.basic.NumberPicker
import io.github.dortalor.coui.kmp.basic.TimePicker
import io.github.dortalor.coui.kmp.basic.TimeValue
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    /** Drags the wheel whose description starts with [prefix] up by [rows] rows, slowly, and lets it settle. */
    private fun ComposeHarness.scroll(prefix: String, rows: Int) {
        // The prefix need only match the start of the wheel's description.
        val wheel = describedBounds(prefix)
        // A wheel's bounds show three rows, so a third of its height is one row; a negative dy
        // pulls the wheel up toward later values, and 12 steps per row keep the drag slow enough
        // not to fling.
        dragAt(wheel.center, dy = -rows * wheel.height / 3f, steps = 12 * rows)
        advance(1_000)
    }

    @Test
    fun numberPickerScrollsToTheNextValues() {
        var value by mutableIntStateOf(3)
        val ui = ComposeHarness { COUITheme { NumberPicker(value = value, onValueChange = { value = it }, range = 0..10) } }
        // The description reads the value, then the range: 3 within 0 - 10.
        assertTrue(ui.descriptions().toString(), "3, 0 - 10" in ui.descriptions())
        // Two rows up from 3 selects 5.
        ui.scroll("3, ", 2)
        assertEquals(5, value)
        assertTrue(ui.descriptions().toString(), "5, 0 - 10" in ui.descriptions())
    }

    @Test
    fun datePickerKeepsTheDayInsideTheMonth() {
        var date by mutableStateOf(DateValue(2024, 1, 31))
        val ui = ComposeHarness { COUITheme { DatePicker(value = date, onValueChange = { date = it }) } }
        // One month on from 31 January: February 2024 has 29 days, so the day is clamped to 29.
        ui.scroll("Jan, ", 1)
        assertEquals(DateValue(2024, 2, 29), date)
        val year = ui.describedBounds("2024, ")
        // A positive dy pulls the year wheel down one row, back to 2023.
        ui.dragAt(year.center, dy = year.height / 3f, steps = 12)
        ui.advance(1_000)
        // 2023 is not a leap year, so 29 February is clamped again, to the 28th.
        assertEquals(DateValue(2023, 2, 28), date)
    }

    @Test
    fun timePickerReportsTwentyFourHourTimes() {
        var time by mutableStateOf(TimeValue(9, 30))
        val ui = ComposeHarness {
            COUITheme { TimePicker(value = time, onValueChange = { time = it }, is24Hour = false, amPmFirst = false) }
        }
        // In 12-hour mode, moving AM one row to PM turns 9:30 into 21:30.
        ui.scroll("AM, ", 1)
        assertEquals(TimeValue(21, 30), time)
        // Three rows up from 9 passes 10 and 11 to 12; in the PM half that is 12:30 in 24-hour
        // terms.
        ui.scroll("9, ", 3)
        assertEquals(TimeValue(12, 30), time)
    }

    @Test
    fun dateTimePickerMovesTheDateAndKeepsTheTime() {
        var value by mutableStateOf(DateTimeValue(DateValue(2024, 3, 10), TimeValue(8, 15)))
        val ui = ComposeHarness { COUITheme { DateTimePicker(value = value, onValueChange = { value = it }) } }
        // The date wheel's description begins with the weekday and date; one row up is 11 March,
        // and the time stays 8:15.
        ui.scroll("Sun, Mar 10", 1)
        assertEquals(DateTimeValue(DateValue(2024, 3, 11), TimeValue(8, 15)), value)
        // Five rows up on the minute wheel turns 15 into 20, so it moves one minute per row, and
        // the date is left alone.
        ui.scroll("15, ", 5)
        assertEquals(DateTimeValue(DateValue(2024, 3, 11), TimeValue(8, 20)), value)
    }

    @Test
    fun lunarDatePickerReportsTheSolarDateOfTheLunarPick() {
        var date by mutableStateOf(DateValue(2024, 2, 10))
        val ui = ComposeHarness { COUITheme { LunarDatePicker(value = date, onValueChange = { date = it }) } }
        // Starting from 10 February 2024, the month wheel shows 正月 with range 0 - 11 and the day
        // wheel shows 初一 with range 1 - 29.
        assertTrue(ui.descriptions().toString(), ui.descriptions().containsAll(listOf("正月, 0 - 11", "初一, 1 - 29")))
        ui.scroll("正月, ", 1)
        // One lunar month on is reported as its solar date, 10 March 2024.
        assertEquals(DateValue(2024, 3, 10), date)
        // Two lunar days on moves the solar date by two days, to 12 March.
        ui.scroll("初一, ", 2)
        assertEquals(DateValue(2024, 3, 12), date)
    }

    @Test
    fun calendarPickerReportsTheTappedDay() {
        var date by mutableStateOf(DateValue(2024, 3, 15))
        val ui = ComposeHarness {
            COUITheme { CalendarPicker(value = date, onValueChange = { date = it }, today = null, firstDayOfWeek = 1) }
        }
        // The header names the month of the current value.
        assertTrue(ui.texts().toString(), "March 2024" in ui.texts())
        // The day cell is found by its full spoken date and tapped at its centre.
        ui.dragAt(ui.describedBounds("Wednesday, March 20, 2024").center)
        ui.advance(1_000)
        assertEquals(DateValue(2024, 3, 20), date)
    }
}
