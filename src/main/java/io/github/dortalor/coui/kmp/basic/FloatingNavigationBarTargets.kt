/*
 * Bundles an integer available width with three float positions, compared by value.
 */
package io.github.dortalor.coui.kmp.basic

internal data class FloatingNavigationBarTargets(
    val availableWidth: Int,
    val menuLeft: Float,
    val menuWidth: Float,
    val slotLeft: Float,
)
