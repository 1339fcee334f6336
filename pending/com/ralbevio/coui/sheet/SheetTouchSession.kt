/*
 * Tracks one sheet touch, allowing dragging only after a first pointer is recorded and while the
 * toolbar has not claimed the touch.
 */
package com.ralbevio.coui.sheet

import androidx.compose.ui.input.pointer.PointerId

class SheetTouchSession {
    var firstPointer: PointerId? = null
    var toolbarOwnsTouch = false
    val canDrag: Boolean
        get() = firstPointer != null && !toolbarOwnsTouch
}
