/*
 * Snapshot of layout targets: the available width, the menu's position and size, and both
 * accessory offsets.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Stable

@Stable
internal data class FloatingAccessoryBarTargets(
    val availableWidth: Int,
    val menuLeft: Float,
    val menuWidth: Float,
    val startLeft: Float,
    val endLeft: Float,
)
