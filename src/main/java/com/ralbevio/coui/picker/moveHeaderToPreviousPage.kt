/*
 * Steps the calendar header back one page, writing the target to shared state before animating the
 * pager there.
 */
package com.ralbevio.coui.picker

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState

internal suspend fun moveHeaderToPreviousPage(
    pager: PagerState,
    headerPage: MutableIntState,
) {
    // Clamped at zero, so on page 0 it scrolls to page 0 again.
    val targetPage = (headerPage.intValue - 1).coerceAtLeast(0)
    // Set before suspending, so the header shows the target even if the animation is cancelled.
    headerPage.intValue = targetPage
    pager.animateScrollToPage(
        page = targetPage,
        pageOffsetFraction = 0f,
        animationSpec = tween(durationMillis = 300, delayMillis = 0, easing = CouiCalendarPageEasing),
    )
}
