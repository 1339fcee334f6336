/*
 * Listens for taps in the pointer input area and calls requestDismiss on each one, but only when
 * outsideDismissible was true at construction.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class BottomSheetTapDismissHandler(
    private val outsideDismissible: Boolean,
    private val requestDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {
            if (outsideDismissible) requestDismiss()
        })
    }
}
