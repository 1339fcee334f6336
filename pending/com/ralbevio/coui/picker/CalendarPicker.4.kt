/*
 * Renders one month of a calendar picker as a Sunday-first grid: a row of weekday labels above
 * five or six week rows of day cells. The grid begins on the Sunday on or before the 1st, and each
 * cell's date is that start plus its row and column offset. Each cell's flags come from comparing
 * its date with the month, the selection, today and the inclusive min/max range. A tap reports the
 * cell's date through onValueChange.
 */
package com.ralbevio.coui.picker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
private fun CalendarMonthPage(
    month: YearMonth,
    selection: CouiCalendarSelectionMotion,
    today: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    locale: Locale,
    colors: CouiCalendarColors,
    accent: Color,
    medium: FontFamily,
    fullDateFormatter: DateTimeFormatter,
    onValueChange: (LocalDate) -> Unit,
) {
    // Weeks start on Sunday: number of leading days taken from the previous month
    val offset = month.atDay(1).dayOfWeek.value % 7
    // Example: if the 1st is a Wednesday (value 3), offset is 3 and start is the Sunday three days
    // earlier; if the 1st is a Sunday (value 7), offset is 0 and start is the 1st itself.
    val start = month.atDay(1).minusDays(offset.toLong())
    // A sixth row is needed only when leading days plus the month length exceed 35 cells, e.g. a
    // 31-day month starting on Friday gives 5 + 31 = 36.
    val sixRows = month.lengthOfMonth() + offset > 35

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Weekday row
        Row(Modifier.fillMaxWidth().height(40.dp)) {
            // Because start is always a Sunday, these labels run Sunday to Saturday in the
            // locale's narrow form.
            for (i in 0 until 7) {
                val day = start.plusDays(i.toLong())
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    BasicText(
                        text = day.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, locale),
                        style = TextStyle(
                            color = colors.weekday,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = medium,
                            textAlign = TextAlign.Center,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        maxLines = 1,
                    )
                }
            }
        }

        // Day grid
        val rows = if (sixRows) 6 else 5
        for (row in 0 until rows) {
            // Six rows of 40dp and five rows of 48dp both total 240dp, so the page keeps the same
            // height either way.
            Row(Modifier.fillMaxWidth().height(if (sixRows) 40.dp else 48.dp)) {
                for (col in 0 until 7) {
                    val date = start.plusDays((row * 7 + col).toLong())
                    // Days from neighbouring months still fill the grid but never get the
                    // selected, old or today flags.
                    val inMonth = date.monthValue == month.monthValue
                    val enabled = date >= minDate && date <= maxDate
                    // Keying remember on the callback and the date gives each cell a stable click
                    // lambda across recompositions.
                    CalendarDayCell(
                        Modifier.weight(1f).fillMaxHeight(),
                        date,
                        inMonth,
                        inMonth && date == selection.selectedDate,
                        inMonth && date == selection.oldDate,
                        selection,
                        enabled,
                        inMonth && date == today,
                        colors,
                        accent,
                        medium,
                        locale,
                        fullDateFormatter,
                        remember(onValueChange, date) { { onValueChange(date) } },
                    )
                }
            }
        }
    }
}
