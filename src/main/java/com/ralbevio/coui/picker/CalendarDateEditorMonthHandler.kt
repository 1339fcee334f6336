/*
 * Wraps submitMonth as an (Int) -> Unit callback, binding the pending date state, both bounds and
 * the change listener.
 */
package com.ralbevio.coui.picker

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class CalendarDateEditorMonthHandler(
    private val pendingDate: MutableState<LocalDate>,
    private val minDate: LocalDate,
    private val maxDate: LocalDate,
    private val onChange: (LocalDate) -> Unit,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        submitMonth(pendingDate, minDate, maxDate, onChange, value)
    }
}
