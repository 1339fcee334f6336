/*
 * Builds a pointer loop that keeps a shared Boolean state true while any pointer is pressed.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal fun TouchTrackingSuspendLambda(
    isTouched: MutableState<Boolean>
): suspend AwaitPointerEventScope.() -> Unit = {
    while (true) {
        // The Initial pass sees each event before child handlers get it.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        isTouched.value = event.changes.any { it.pressed }
    }
}
