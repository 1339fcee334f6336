/*
 * Places a vertical scrollbar thumb for a ScrollState and uses it for hit-testing and
 * drag-to-scroll. Callers set width, minHeight, contentPadding, rtl and coordinates first. Both
 * contains and scrollDelta rerun updateBounds from the current layout size before they read the
 * shared bounds rect.
 */
package com.ralbevio.coui.menu

import android.graphics.Rect
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.roundToInt

class CouiMenuScrollBar(
    val scroll: ScrollState,
) {
    var dragging by mutableStateOf(false)

    val alpha: Animatable<Float, AnimationVector1D> = Animatable(0f)

    var width: Int = 0
    var minHeight: Int = 0
    var contentPadding: Int = 0
    var rtl: Boolean = false
    var coordinates: LayoutCoordinates? = null

    val bounds: Rect = Rect()

    fun updateBounds(viewWidth: Int, viewHeight: Int): Boolean {
        val trackH = (viewHeight - contentPadding * 2).coerceAtLeast(0)
        val maxValue = scroll.maxValue

        // There is no thumb when nothing overflows, when the extent is still the unbounded
        // Int.MAX_VALUE, or when padding leaves no track, and in each case bounds is emptied.
        if (maxValue <= 0 || maxValue == Int.MAX_VALUE || trackH == 0) {
            bounds.setEmpty()
            return false
        }

        // For example, with viewHeight 500, no padding and maxValue 1500, the ratio is 0.25 and
        // the thumb is 125 px, never less than minHeight; at value 750 the top is round(375 × 0.5)
        // = 188.
        val ratio = trackH.toFloat() / (maxValue.toFloat() + trackH.toFloat())
        val finalScrollbarH = maxOf(minHeight, (ratio * viewHeight).roundToInt())

        val scrollPercentage = scroll.value / maxValue.toFloat()
        val scrollbarTop = ((viewHeight - finalScrollbarH) * scrollPercentage).roundToInt()

        val left = if (rtl) 0 else (viewWidth - width)
        val right = width + left

        bounds.set(left, scrollbarTop, right, finalScrollbarH + scrollbarTop)
        return true
    }

    fun contains(root: LayoutCoordinates, position: Offset): Boolean {
        // A missing or detached layout counts as a miss.
        val coordinates = coordinates?.takeIf { it.isAttached } ?: return false
        return contains(coordinates.localPositionOf(root, position))
    }

    fun contains(position: Offset): Boolean {
        val coordinates = coordinates ?: return false
        // A fully transparent thumb never takes touches, and the edges of bounds count as hits.
        if (alpha.value > 0f && updateBounds(coordinates.size.width, coordinates.size.height)) {
            if (position.x >= bounds.left && position.x <= bounds.right) {
                if (position.y >= bounds.top && position.y <= bounds.bottom) {
                    return true
                }
            }
        }
        return false
    }

    // Converts a thumb drag distance into the scroll offset change it corresponds to.
    fun scrollDelta(thumbDelta: Int): Float {
        val coordinates = coordinates ?: return 0f
        if (!updateBounds(coordinates.size.width, coordinates.size.height)) return 0f

        val trackMoveH = coordinates.size.height - bounds.height()
        if (trackMoveH <= 0) return 0f

        // With travel 375, top 188 and delta 50, the new top is 238, and 238/375 of 1500 is 952,
        // so 202 is returned from value 750.
        val nextTop = (bounds.top + thumbDelta).coerceIn(0, trackMoveH)
        val drawPercentage = nextTop.toFloat() / trackMoveH
        val targetIntScrollValue = (scroll.maxValue * drawPercentage).roundToInt()
        return targetIntScrollValue.toFloat() - scroll.value
    }
}
