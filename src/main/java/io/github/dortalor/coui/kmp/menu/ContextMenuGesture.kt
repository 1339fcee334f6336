/*
 * The gesture that opens a context menu: a long press (reported with true, after which the rest of
 * that touch is kept from the content, so the press doesn't also click it) or a press of the
 * secondary mouse button (reported with false). It watches the touches before the content's own
 * handlers, so it works over clickable content; nothing while not enabled.
 */
package io.github.dortalor.coui.kmp.menu

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput

internal fun Modifier.contextMenuGesture(enabled: Boolean, onContextMenu: (pressed: Boolean) -> Unit): Modifier =
    if (!enabled) this else pointerInput(onContextMenu) {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            if (currentEvent.buttons.isSecondaryPressed) {
                onContextMenu(false)
                return@awaitEachGesture
            }
            var ended = false
            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                waitForUpOrCancellation(PointerEventPass.Initial)
                ended = true
            }
            if (!ended) {
                onContextMenu(true)
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    event.changes.forEach { it.consume() }
                } while (event.changes.any { it.pressed })
            }
        }
    }
