/*
 * Runs the menu list's pointer handling and maps touch positions to menu rows. invoke hands all
 * list state to couiMenuListEvents and, however that loop ends, clears both pressed states so no
 * row stays highlighted. The companion turns a position into an enabled item index, or tells
 * whether it lies over the header or a divider gap, both by first taking the content padding off
 * y.
 */
package com.ralbevio.coui.menu

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class CouiMenuListPointerHandler<T>(
    private val scrollState: ScrollState,
    private val accessibilityManager: AccessibilityManager?,
    private val selection: CouiMenuSelection,
    private val hapticFeedback: HapticFeedback,
    private val contentPaddingPx: Int,
    private val headerHeightPx: Int,
    private val itemTopsPx: List<Int>,
    private val itemHeightPx: Int,
    private val items: List<CouiMenuItem<T>>,
    private val pressedIndex: MutableState<Int?>,
    private val pressedIndicatorIndex: MutableState<Int?>,
    private val dividerHeightPx: Int,
    private val currentOnItemClick: State<(CouiMenuItem<T>) -> Unit>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        try {
            awaitPointerEventScope {
                couiMenuListEvents(
                    scrollState = scrollState,
                    accessibilityManager = accessibilityManager,
                    selection = selection,
                    hapticFeedback = hapticFeedback,
                    pointerInputScope = this@invoke,
                    contentPaddingPx = contentPaddingPx,
                    headerHeightPx = headerHeightPx,
                    itemTopsPx = itemTopsPx,
                    itemHeightPx = itemHeightPx,
                    items = items,
                    pressedIndex = pressedIndex,
                    pressedIndicatorIndex = pressedIndicatorIndex,
                    dividerHeightPx = dividerHeightPx,
                    currentOnItemClick = currentOnItemClick
                )
            }
        } finally {
            // This runs on coroutine cancellation too, such as when pointer input restarts or
            // leaves composition.
            pressedIndex.value = null
            pressedIndicatorIndex.value = null
        }
    }

    internal companion object {
        /**
         * Finds the first row whose half-open span from top to top plus height holds y; with tops
         * 0 and 48 and height 48, y 48 gives index 1, and a y in no span gives null.
         */
        private fun itemIndexAtY(itemTopsPx: List<Int>, itemHeightPx: Int, y: Float): Int? =
            itemTopsPx.indexOfFirst { top -> y >= top && y < top + itemHeightPx }.takeIf { it >= 0 }

        @JvmStatic
        internal fun <T> enabledItemIndexAt(
            pointerInputScope: PointerInputScope,
            contentPaddingPx: Int,
            headerHeightPx: Int,
            itemTopsPx: List<Int>,
            itemHeightPx: Int,
            items: List<CouiMenuItem<T>>,
            position: Offset
        ): Int? {
            val x = position.x
            // Touches left or right of the list width match no item.
            if (x < 0f || x >= pointerInputScope.size.width) return null
            val y = position.y
            // Shifts y into item coordinates: with padding 8 and header 40, y 60 becomes 12.
            val localY = y - contentPaddingPx - headerHeightPx
            // A disabled item yields null, the same as a miss.
            return itemIndexAtY(itemTopsPx, itemHeightPx, localY)
                ?.takeIf { items[it].enabled }
        }

        // The header and the divider gaps above items are content that cannot be selected.
        @JvmStatic
        internal fun <T> isNonSelectableContentAt(
            pointerInputScope: PointerInputScope,
            contentPaddingPx: Int,
            headerHeightPx: Int,
            items: List<CouiMenuItem<T>>,
            itemTopsPx: List<Int>,
            dividerHeightPx: Int,
            position: Offset
        ): Boolean {
            val x = position.x
            // Outside the width this reports false rather than treating the touch as header or
            // gap.
            if (x < 0f || x >= pointerInputScope.size.width) return false
            val localY = position.y - contentPaddingPx
            // The top content padding counts as neither header nor divider.
            if (localY < 0f) return false
            if (localY < headerHeightPx) return true
            val itemsY = localY - headerHeightPx
            // A gap is the dividerHeightPx band just above an item with dividerBefore; with top
            // 100 and divider 8, itemsY from 92 up to but not including 100 hits.
            return items.indices.any { index ->
                items[index].dividerBefore && itemsY >= itemTopsPx[index] - dividerHeightPx && itemsY < itemTopsPx[index]
            }
        }
    }
}
