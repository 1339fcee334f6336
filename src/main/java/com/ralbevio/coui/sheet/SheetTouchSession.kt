/*
 * Tracks one sheet touch, allowing dragging only after a first pointer is recorded and while the
 * toolbar has not claimed the touch.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.pointer.PointerId

class SheetTouchSession {
    var firstPointer: PointerId? = null
    var toolbarOwnsTouch = false
    val canDrag: Boolean
        get() = firstPointer != null && !toolbarOwnsTouch
}

/** The touch session of the enclosing sheet, or null outside one; SheetToolbar marks its touches in it. */
val LocalSheetTouchSession = staticCompositionLocalOf<SheetTouchSession?> { null }
