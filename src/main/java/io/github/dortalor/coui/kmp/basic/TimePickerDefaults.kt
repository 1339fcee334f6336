/*
 * Holds fixed margins, sizes and column widths for the time picker, plus composable lookups for
 * the AM/PM labels and for where the AM/PM column sits. The labels come from
 * rememberPickerSymbols, and the column order comes from the platform time pattern for the current
 * locale.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.unit.dp

object TimePickerDefaults {
    /** 时间滚轮与选中项、格式等元素之间的留白（竖向） */
    val InsideMargin = PaddingValues(vertical = 12.dp)

    /** 未选中 AM/PM 行的字号 */
    val AmPmUnselectedTextSize = 18.dp

    /** 分钟步进间隔 */
    val MinuteStepInterval = 100L

    val HourUnit: String = ""
    val MinuteUnit: String = ""

    /** 小时、分钟与上下午各列的宽度 */
    val HourColumnWidth = 76.dp
    val MinuteColumnWidth = 76.dp
    val AmPmColumnWidth = 62.dp

    /** AM 标签文本。 */
    @Composable
    fun amLabel(): String = rememberPickerSymbols().am

    /** PM 标签文本。 */
    @Composable
    fun pmLabel(): String = rememberPickerSymbols().pm

    /**
     * 按当前区域设置的平台时间格式决定 AM/PM 列位置：
     * - true  表示上下午在前、小时在后
     * - false 表示小时在前、上下午在后
     */
    @Composable
    fun localeAmPmFirst(): Boolean {
        // Reading Locale.current makes the locale the remember key, so a locale change recomputes
        // the order while ordinary recompositions reuse the cached answer.
        val locale = Locale.current
        return remember(locale) { amPmBeforeHour(platformTimePattern()) }
    }
}
