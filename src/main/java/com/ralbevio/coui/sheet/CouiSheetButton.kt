/*
 * Describes one sheet button: a click handler, an optional popup, enabled state and modifier, with
 * exactly one visible face, either a label or an icon.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

data class CouiSheetButton(
    val onClick: () -> Unit,
    val label: String? = null,
    val icon: (@Composable () -> Unit)? = null,
    val enabled: Boolean = true,
    val modifier: Modifier = Modifier,
    val popupContent: (@Composable () -> Unit)? = null
) {
    init {
        // xor fails both when neither face is given and when both are given.
        require((label != null) xor (icon != null)) {
            "按钮必须提供文字或图标之一"
        }
    }
}
