/*
 * Accepts a size only when its height is greater than zero.
 */
package com.ralbevio.coui.dialog

import androidx.compose.ui.unit.IntSize

/**
 * 弹窗高度校验规则：高度必须为正数。
 */
class CouiDialogHeightCheck {
    suspend operator fun invoke(size: IntSize): Boolean {
        return size.height > 0
    }
}
