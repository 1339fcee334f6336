/*
 * Holds one chip tab's key, label, enabled flag and optional composable icon slot.
 */
package com.ralbevio.coui.chip

import androidx.compose.runtime.Composable

data class CouiChipTabItem(
    val key: Any,
    val label: String,
    val enabled: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
)
