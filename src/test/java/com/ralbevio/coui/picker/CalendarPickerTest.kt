/*
 * Composes CalendarPicker in the light theme with its value kept in remembered state and every
 * onValueChange recorded in picked. It then drives the picker by accessible labels: a tap on a day
 * must report exactly that date, and each month arrow tap must move the shown month by one without
 * reporting any value.
 */
package com.ralbevio.coui.picker

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralbevio.coui.compose
import com.ralbevio.coui.idle
import com.ralbevio.coui.shown
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarPickerTest {
    @Test
    fun pickingADayCallsBackAndTheArrowsChangeTheMonth() {
        val picked = mutableListOf<LocalDate>()
        val activity = compose {
            CouiTheme(darkTheme = false) {
                var day by remember { mutableStateOf(LocalDate.of(2024, 3, 15)) }
                CalendarPicker(
                    value = day,
                    onValueChange = { day = it; picked += it },
                    today = LocalDate.of(2024, 3, 1),
                )
            }
        }
        assertTrue(shown("March 2024"))
        // Days are addressed by their full spoken date; 20 March 2024 falls on a Wednesday.
        activity.tap("Wednesday, March 20, 2024")
        assertEquals(listOf(LocalDate.of(2024, 3, 20)), picked)
        activity.tap("Next month")
        // idle(1000) lets the month change finish before the header is read.
        idle(1000)
        assertTrue(shown("April 2024"))
        assertFalse(shown("March 2024"))
        // Two taps back from April land on February.
        activity.tap("Previous month")
        activity.tap("Previous month")
        idle(1000)
        assertTrue(shown("February 2024"))
        // Paging months leaves picked as it was after the single day tap.
        assertEquals(listOf(LocalDate.of(2024, 3, 20)), picked)
    }
}
