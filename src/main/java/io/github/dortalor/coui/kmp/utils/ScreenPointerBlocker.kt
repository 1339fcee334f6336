/*
 * Pointer handler that blocks touches for as long as its modifier stays attached.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer event so touches don't reach the content underneath.
internal val ScreenPointerBlocker = PointerInputEventHandler { awaitPointerEventScope {
    // The loop has no exit of its own and stops only when the pointerInput coroutine is cancelled.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
} }
