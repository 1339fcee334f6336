/*
 * A group of dropdown options: its items, an optional header title, whether the whole group can be
 * picked, and whether it shows as one horizontal strip of cells.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable

@Immutable
class DropdownEntry(
    val items: List<DropdownItem>,
    val title: String? = null,
    val enabled: Boolean = true,
    val horizontal: Boolean = false,
)
