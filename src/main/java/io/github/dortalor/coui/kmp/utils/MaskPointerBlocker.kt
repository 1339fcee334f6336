/*
 * Pointer handler used under the mask layer, so the dimmed area cannot be touched through.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer event so touches don't reach the content underneath.
internal val MaskPointerBlocker = PointerInputEventHandler { awaitPointerEventScope {
    // Because the key is Unit, this loop is not restarted on recomposition and runs until the
    // modifier leaves composition.
    while (true) {
        awaitPointerEvent().changes.forEach { it.consume() }
    }
} }
