/*
 * Records which pager page was current when each gesture began, observing pointer events without
 * consuming any.
 */
package com.ralbevio.coui.picker

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CalendarPagerPressHandler(
    private val pager: PagerState,
    private val pageAtDown: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Remember the page shown when the gesture starts, then wait until every pointer is released.
            awaitFirstDown(requireUnconsumed = false)
            // Read at first down, so after a swipe pageAtDown still holds the starting page.
            pageAtDown.intValue = pager.currentPage
            // The Final pass sees events after other handlers. Once no pointer is pressed the loop
            // ends, and awaitEachGesture waits for the next down.
            var event = awaitPointerEvent(pass = PointerEventPass.Final)
            while (event.changes.any { it.pressed }) {
                event = awaitPointerEvent(pass = PointerEventPass.Final)
            }
        }
    }
}
