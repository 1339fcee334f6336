/*
 * Pointer handler that stops touches for as long as it stays attached.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer event so touches don't reach the content underneath.
internal val PointerHandler2 = PointerInputEventHandler { awaitPointerEventScope {
    while (true) {
        // awaitPointerEvent suspends between events, so the endless loop does not spin while idle.
        awaitPointerEvent().changes.forEach { it.consume() }
    }
} }
