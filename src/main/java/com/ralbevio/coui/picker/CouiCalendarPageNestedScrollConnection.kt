/*
 * Nested scrolling between the calendar pager and its day pages. A day page scrolls nothing
 * itself; what it leaves of a drag or a fling stays with the pager while the pager is away from
 * the page the gesture started on (startPage), so a month change is not handed on to an
 * enclosing scroller. On the start page it passes everything on.
 */
package com.ralbevio.coui.picker

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

@Composable
internal fun CouiCalendarPageNestedScrollConnection(pager: PagerState, startPage: () -> Int): NestedScrollConnection {
    val currentStartPage = rememberUpdatedState(startPage)
    return remember(pager) {
        object : NestedScrollConnection {
            private val paging get() = pager.currentPage != currentStartPage.value()

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                if (paging) available else Offset.Zero

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
                if (paging) available else Velocity.Zero
        }
    }
}
