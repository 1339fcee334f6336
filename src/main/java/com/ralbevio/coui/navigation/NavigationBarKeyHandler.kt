/*
 * Handles key events for one bar item: releasing Enter or Space selects this item and reports the
 * event as handled. Every other key event returns false.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class NavigationBarKeyHandler(
    private val index: Int,
    private val currentSelection: State<Int>,
    private val onSelect: State<(Int) -> Unit>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (
            event.type == KeyEventType.KeyUp &&
            (event.key == Key.Enter || event.key == Key.Spacebar)
        ) {
            // Reselecting the item that is already current does not call onSelect, yet the key is
            // still consumed.
            if (index != currentSelection.value) onSelect.value(index)
            return true
        }
        return false
    }
}
