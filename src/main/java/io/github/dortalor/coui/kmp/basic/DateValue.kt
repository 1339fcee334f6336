/*
 * The values the date and time pickers take and report, and the day counts CalendarPicker and
 * LunarDatePicker work in: civilToEpochDay and epochDayToCivil are epochDayOf and dateOfEpochDay
 * with the fields spread and the count widened to Long, and dayOfWeek counts from Sunday, as the
 * calendar's firstDayOfWeek does.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

/** A proleptic Gregorian date; month 1..12, day 1..31. */
@Immutable
data class DateValue(val year: Int, val month: Int, val day: Int)

/** A time of day on the 24-hour clock. */
@Immutable
data class TimeValue(val hour: Int, val minute: Int)

@Immutable
data class DateTimeValue(val date: DateValue, val time: TimeValue)

/** Days since 1970-01-01. */
fun civilToEpochDay(year: Int, month: Int, day: Int): Long = epochDayOf(DateValue(year, month, day)).toLong()

fun epochDayToCivil(epochDay: Long): DateValue = dateOfEpochDay(epochDay.toInt())

/** 1 = Sunday … 7 = Saturday. */
fun dayOfWeek(year: Int, month: Int, day: Int): Int = DateValue(year, month, day).dayOfWeek % 7 + 1
