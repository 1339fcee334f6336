/*
 * Advances the calendar header by one page: the target goes into shared state first, then the
 * pager animates there over 300 ms.
 */
package com.ralbevio.coui.picker

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

internal suspend fun moveHeaderToNextPage(
    pageCount: Int,
    pager: PagerState,
    headerPage: MutableIntState,
) {
    // Capped at pageCount - 1; with pageCount 12 and the header at 11, the target stays 11.
    val targetPage = (headerPage.intValue + 1).coerceAtMost(pageCount - 1)
    headerPage.intValue = targetPage
    pager.animateScrollToPage(
        page = targetPage,
        pageOffsetFraction = 0f,
        animationSpec = tween(durationMillis = 300, delayMillis = 0, easing = CouiCalendarPageEasing),
    )
}
