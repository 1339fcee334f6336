/*
 * One button of a dialog's button bar: its label, whether it can be pressed, whether it takes the
 * recommended colours, and what a press does. BarSlot is the place an action holds in the bar.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.runtime.Immutable

@Immutable
class DialogButtonBarAction(
    val text: String,
    val enabled: Boolean = true,
    val recommended: Boolean = false,
    val onClick: () -> Unit,
)

internal enum class BarSlot { Negative, Neutral, Positive }
