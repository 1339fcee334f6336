/*
 * Whether the current locale is Chinese, for labels that Chinese writes in its own form
 * (年 and 日 suffixes, the date column's weekday).
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.intl.Locale

@Composable
fun isChineseLocale(): Boolean = Locale.current.language == "zh"
