/*
 * Wraps submitYear as an (Int) -> Unit callback that carries fixed date bounds, pending state and
 * listener.
 */
package com.ralbevio.coui.picker

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class CalendarDateEditorYearHandler(
    private val minDate: LocalDate,
    private val maxDate: LocalDate,
    private val pendingDate: MutableState<LocalDate>,
    private val onChange: (LocalDate) -> Unit,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        // Bounds come before the pending state in this call.
        submitYear(minDate, maxDate, pendingDate, onChange, value)
    }
}
