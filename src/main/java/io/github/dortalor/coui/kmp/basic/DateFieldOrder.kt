/*
 * The order of the year, month and day columns, read from a locale's date pattern such as
 * "M/d/y" or "y年M月d日".
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

enum class DateField { Year, Month, Day }

@Immutable
data class DateFieldOrder(val fields: List<DateField>) {
    companion object {
        /**
         * Fields in the order their letters first appear outside quoted text (y or u for the year,
         * M or L for the month, d for the day); a field the pattern lacks follows in year, month,
         * day order.
         */
        fun fromPattern(pattern: String): DateFieldOrder {
            val found = mutableListOf<DateField>()
            var quoted = false
            for (c in pattern) {
                if (c == '\'') quoted = !quoted
                if (quoted) continue
                val field = when (c) {
                    'y', 'u' -> DateField.Year
                    'M', 'L' -> DateField.Month
                    'd' -> DateField.Day
                    else -> null
                }
                if (field != null && field !in found) found += field
            }
            DateField.entries.filterTo(found) { it !in found }
            return DateFieldOrder(found)
        }
    }
}
