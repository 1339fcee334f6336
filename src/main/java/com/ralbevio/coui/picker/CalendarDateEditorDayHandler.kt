/*
 * Binds pending date, bounds and listener so code that supplies only a day number can call
 * submitDay.
 */
package com.ralbevio.coui.picker

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class CalendarDateEditorDayHandler(
    private val pendingDate: MutableState<LocalDate>,
    private val minDate: LocalDate,
    private val maxDate: LocalDate,
    private val onChange: (LocalDate) -> Unit,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        submitDay(pendingDate, minDate, maxDate, onChange, value)
    }
}
