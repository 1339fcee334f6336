/*
 * Immutable option for a single-choice list, with optional composable icon.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.Composable

/**
 * 单选列表项数据类。
 */
data class CouiSingleChoiceItem<T>(
    val value: T,
    val text: String,
    val enabled: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
) {
    init {
        // Throws `IllegalArgumentException` for empty or whitespace-only text, including through
        // `copy`.
        require(text.isNotBlank()) { "单选项文案不能为空" }
    }
}
