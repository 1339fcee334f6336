/*
 * Sizes, colours, range and labels of CalendarPicker. The month grid is monthHeight tall: the
 * weekday row plus six rows of dayHeight, or five rows of dayHeight + fiveRowExtraHeight, which
 * come to the same height. Labels follow the current locale; weekdays are numbered from 1 =
 * Sunday, and the first day of the week is the default locale's.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme
import java.util.Calendar

@Immutable
class CalendarPickerColors(
    val headerColor: Color,
    val expandedHeaderColor: Color,
    val arrowColor: Color,
    val expandedArrowColor: Color,
    val weekdayColor: Color,
    val dayColor: Color,
    val disabledDayColor: Color,
    val selectedColor: Color,
    val onSelectedColor: Color,
    val pressedColor: Color,
    val todayColor: Color,
)

/** The day a month page last showed as selected, and the one whose circle is fading out. */
internal class SelectionHolder(var day: Int?) {
    var fadingDay: Int? = null
}

object CalendarPickerDefaults {
    val minDate = DateValue(1900, 1, 1)
    val maxDate = DateValue(2100, 12, 31)

    /** 1 = Sunday … 7 = Saturday, as the default locale starts its week. */
    val firstDayOfWeek: Int get() = Calendar.getInstance().firstDayOfWeek

    val dayLabel: (Int) -> String = { it.toString() }

    val maxWidth: Dp = 360.dp
    val insideMargin = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
    val headerHeight: Dp = 48.dp
    val headerPaddingHorizontal: Dp = 4.dp
    val arrowSize: Dp = 16.dp
    val chevronSize: Dp = 24.dp
    val chevronPadding: Dp = 8.dp
    val monthPaddingHorizontal: Dp = 4.dp
    val weekdayHeight: Dp = 40.dp
    val dayHeight: Dp = 40.dp
    val fiveRowExtraHeight: Dp = 8.dp
    val monthHeight: Dp = weekdayHeight + dayHeight * 6
    val dayCircleDiameter: Dp = 36.dp
    val todayStrokeWidth: Dp = 1.dp
    val yearViewOffset: Dp = 0.dp

    @Composable
    fun today(): DateValue = remember { platformToday() }

    /** "March 2024", "2024年3月" … */
    @Composable
    fun monthYearLabel(): (year: Int, month: Int) -> String {
        val locale = Locale.current
        return remember(locale) {
            val format = dateFormatter("yMMMM", locale)
            val label: (Int, Int) -> String = { year, month -> format(DateValue(year, month, 1)) }
            label
        }
    }

    /** Short weekday names, 1 = Sunday. */
    @Composable
    fun weekdayLabel(): (Int) -> String {
        val symbols = rememberPickerSymbols()
        return remember(symbols) { { weekday -> symbols.shortWeekdays[(weekday - 1).mod(7)] } }
    }

    @Composable
    fun calendarPickerColors(
        headerColor: Color = COUITheme.colorScheme.labelPrimary,
        expandedHeaderColor: Color = COUITheme.colorScheme.primary,
        arrowColor: Color = COUITheme.colorScheme.labelSecondary,
        expandedArrowColor: Color = COUITheme.colorScheme.primary,
        weekdayColor: Color = COUITheme.colorScheme.labelTertiary,
        dayColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledDayColor: Color = COUITheme.colorScheme.disable,
        selectedColor: Color = COUITheme.colorScheme.primary,
        onSelectedColor: Color = COUITheme.colorScheme.onPrimary,
        pressedColor: Color = COUITheme.colorScheme.press,
        todayColor: Color = COUITheme.colorScheme.primary,
    ): CalendarPickerColors = remember(
        headerColor, expandedHeaderColor, arrowColor, expandedArrowColor, weekdayColor, dayColor,
        disabledDayColor, selectedColor, onSelectedColor, pressedColor, todayColor,
    ) {
        CalendarPickerColors(
            headerColor, expandedHeaderColor, arrowColor, expandedArrowColor, weekdayColor, dayColor,
            disabledDayColor, selectedColor, onSelectedColor, pressedColor, todayColor,
        )
    }
}
