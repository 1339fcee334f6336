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
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import com.ralbevio.coui.input.isCouiTouchCancelled
import kotlin.math.abs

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

/** Runs [CouiMenuListPointerHandler] as the body of the list's pointerInput block. */
internal suspend fun <T> PointerInputScope.couiMenuPointerInput(
    scrollState: ScrollState,
    accessibilityManager: AccessibilityManager?,
    selection: CouiMenuSelection,
    hapticFeedback: HapticFeedback,
    contentPaddingPx: Int,
    headerHeightPx: Int,
    itemTopsPx: List<Int>,
    itemHeightPx: Int,
    items: List<CouiMenuItem<T>>,
    pressedIndex: MutableState<Int?>,
    pressedIndicatorIndex: MutableState<Int?>,
    dividerHeightPx: Int,
    currentOnItemClick: State<(CouiMenuItem<T>) -> Unit>
) {
    val handler = CouiMenuListPointerHandler(
        scrollState, accessibilityManager, selection, hapticFeedback, contentPaddingPx, headerHeightPx,
        itemTopsPx, itemHeightPx, items, pressedIndex, pressedIndicatorIndex, dividerHeightPx, currentOnItemClick
    )
    with(handler) { this@couiMenuPointerInput.invoke() }
}

/**
 * The list's gesture loop, one gesture after another. A single-finger press on an enabled row
 * presses it and restarts the indicator; while the list cannot scroll, sliding onto another row
 * moves the press there with a tick, and once vertical travel passes touch slop a scrollable list
 * scrolls with the finger instead. A release over the pressed row, the header or a divider gap
 * reports the row to the latest click callback. With touch exploration on, gestures are left to
 * the rows' own click semantics. Events are read at the Initial pass and consumed, so the rows'
 * clickables do not click a second time.
 */
private suspend fun <T> AwaitPointerEventScope.couiMenuListEvents(
    scrollState: ScrollState,
    accessibilityManager: AccessibilityManager?,
    selection: CouiMenuSelection,
    hapticFeedback: HapticFeedback,
    pointerInputScope: PointerInputScope,
    contentPaddingPx: Int,
    headerHeightPx: Int,
    itemTopsPx: List<Int>,
    itemHeightPx: Int,
    items: List<CouiMenuItem<T>>,
    pressedIndex: MutableState<Int?>,
    pressedIndicatorIndex: MutableState<Int?>,
    dividerHeightPx: Int,
    currentOnItemClick: State<(CouiMenuItem<T>) -> Unit>
) {
    fun indexAt(position: Offset): Int? = CouiMenuListPointerHandler.enabledItemIndexAt(
        pointerInputScope, contentPaddingPx, headerHeightPx, itemTopsPx, itemHeightPx, items, position
    )
    fun isNonSelectableAt(position: Offset): Boolean = CouiMenuListPointerHandler.isNonSelectableContentAt(
        pointerInputScope, contentPaddingPx, headerHeightPx, items, itemTopsPx, dividerHeightPx, position
    )
    while (true) {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        if (currentEvent.changes.count { it.pressed } != 1) continue
        if (accessibilityManager?.isTouchExplorationEnabled == true) continue
        down.consume()
        var index = indexAt(down.position)
        selection.restartIndicator()
        pressedIndex.value = index
        pressedIndicatorIndex.value = index
        var scrolling = false
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            event.changes.forEach { it.consume() }
            if (event.isCouiTouchCancelled() || event.changes.count { it.pressed } > 1) break
            if (!change.pressed) {
                val pressed = index
                if (!scrolling && pressed != null &&
                    (indexAt(change.position) == pressed || isNonSelectableAt(change.position))
                ) {
                    currentOnItemClick.value(items[pressed])
                }
                break
            }
            if (!scrolling && scrollState.maxValue > 0 &&
                abs(change.position.y - down.position.y) > viewConfiguration.touchSlop
            ) {
                scrolling = true
                index = null
                pressedIndex.value = null
            }
            if (scrolling) {
                // The list moves with its scroll, but the change is measured in one frame, so it
                // is the finger's own travel; the content follows the finger.
                scrollState.dispatchRawDelta(-change.positionChangeIgnoreConsumed().y)
            } else if (scrollState.maxValue == 0) {
                val pressed = indexAt(change.position)
                if (pressed != index && !isNonSelectableAt(change.position)) {
                    if (pressed != null) {
                        if (index == null) selection.restartIndicator()
                        hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    index = pressed
                    pressedIndex.value = pressed
                    if (pressed != null) pressedIndicatorIndex.value = pressed
                }
            }
        }
        pressedIndex.value = null
    }
}
