/*
 * Reports each new press position to the current outside-click callback while the popup is
 * expanded and dismissOnClickOutside is set; otherwise the handler returns at once and watches
 * nothing.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.window.PopupProperties

private class CouiMenuPopupOutsideClickHandler(
    private val expanded: Boolean,
    private val properties: PopupProperties,
    private val currentOnOutsideRequest: State<(Offset) -> Unit>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (!expanded || !properties.dismissOnClickOutside) return
        awaitPointerEventScope {
            while (true) {
                val change = awaitPointerEvent().changes
                    .firstOrNull { it.pressed && !it.previousPressed }
                if (change != null) {
                    currentOnOutsideRequest.value.invoke(change.position)
                }
            }
        }
    }
}
