/*
 * Tracks one submenu's lifecycle: the open parent item, its measured child size, a 0-to-1
 * animatable progress and the computed layout. show and hide flip the observable open flag, while
 * the plain vars carry gesture bookkeeping that is not observed by composition.
 */
package com.ralbevio.coui.menu

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

internal class SubMenuState<T> {
    var parentIndex by mutableStateOf<Int?>(null)
    var open by mutableStateOf(false)
    val progress: Animatable<Float, AnimationVector1D> = Animatable(0f)
    var childSize by mutableStateOf(IntSize.Zero)
    var resetProgressOnEnter = false
    var entered = false
    var mainNeedsDown = false
    var transferredPressProgress = 0f
    var layout by mutableStateOf<SubMenuLayout?>(null)
    var rootCoordinates: LayoutCoordinates? = null
    var collapseStartY: Float? = null
    var childTouchStartedDirectly = false

    fun show(index: Int) {
        // Switching to a different parent item resets the measured size and animation state
        if (parentIndex == null || parentIndex != index) {
            childSize = IntSize.Zero
            resetProgressOnEnter = true
            collapseStartY = null
        }
        // These flags are cleared on every show, even when reopening the same index, unlike the
        // size and progress reset above.
        entered = false
        mainNeedsDown = false
        childTouchStartedDirectly = false
        parentIndex = index
        open = true
    }

    /**
     * parentIndex, childSize, layout and progress are kept, so reopening the same index reuses
     * them.
     */
    fun hide() {
        entered = false
        open = false
    }
}
