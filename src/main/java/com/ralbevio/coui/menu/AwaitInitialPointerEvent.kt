/*
 * Waits for the next pointer event in the Initial pass, which reaches ancestors before their
 * descendants.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass

private suspend fun AwaitPointerEventScope.awaitInitialPointerEvent(): PointerEvent {
    return awaitPointerEvent(pass = PointerEventPass.Initial)
}
