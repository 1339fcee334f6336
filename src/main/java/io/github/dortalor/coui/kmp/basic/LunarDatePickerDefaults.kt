/*
 * Range, sizes, step intervals and the Chinese labels of LunarDatePicker: lunar months read
 * 正月 … 腊月 with 闰 before a leap month, and days 初一 … 三十.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object LunarDatePickerDefaults {
    val minDate: DateValue = LunarCalendar.minSolarDate
    val maxDate: DateValue = LunarCalendar.maxSolarDate

    val columnWidth: Dp = 80.dp
    val insideMargin = PaddingValues(vertical = 12.dp)

    val yearStepInterval: Long = 100L
    val monthStepInterval: Long = 200L
    val dayStepInterval: Long = 100L

    private val MonthNames = listOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val Digits = listOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    val yearLabel: (Int) -> String = { "${it}年" }

    val monthLabel: (Int, Boolean) -> String = { month, isLeap ->
        (if (isLeap) "闰" else "") + MonthNames[(month - 1).coerceIn(0, 11)] + "月"
    }

    /** 初一 … 初十, 十一 … 十九, 二十, 廿一 … 廿九, 三十. */
    val dayLabel: (Int) -> String = { day ->
        when {
            day <= 10 -> "初" + Digits[(day - 1).coerceAtLeast(0)]
            day < 20 -> "十" + Digits[day - 11]
            day == 20 -> "二十"
            day < 30 -> "廿" + Digits[day - 21]
            else -> "三十"
        }
    }
}
