/*
 * Holds a dialog's color set as an immutable value. Construction throws when the dim amount is
 * NaN, infinite or outside 0 to 1.
 */
package com.ralbevio.coui.dialog

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * 对话框颜色配置。
 *
 * @param surface 对话框背景色。
 * @param title 标题文字色。
 * @param message 正文文字色。
 * @param action 常规按钮文字色。
 * @param disabledAction 禁用状态按钮文字色。
 * @param destructive 危险按钮文字色。
 * @param dimAmount 窗口遮罩强度，范围为 0 到 1。
 */
@Immutable
data class CouiDialogColors(
    val surface: Color,
    val title: Color,
    val message: Color,
    val action: Color,
    val disabledAction: Color,
    val destructive: Color,
    val dimAmount: Float,
) {
    init {
        // For example, 0.6 passes, while 1.2 or NaN throws IllegalArgumentException.
        require(dimAmount.isFinite() && dimAmount in 0f..1f) { "窗口遮罩强度必须在 0 到 1 之间" }
    }
}
