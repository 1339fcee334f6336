/*
 * Drives a calendar picker that swaps between a date editor and a month pager, keeping its flags,
 * anchor, counter, page index and pending selection pair in Compose state. Small read and write
 * helpers wrap each MutableState or MutableIntState. toggleEditor and calendarSelectionUpdate
 * coordinate through that shared state: closing the editor bumps the counter past the anchor, and
 * the next selection update reads the gap as "just closed", copies the counter into the anchor and
 * forces a selection update. The launch helpers run pager scrolls in a coroutine scope, and
 * calendarAnimatedContent renders either body.
 */
package com.ralbevio.coui.picker

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.launch

/** Fixed height of the calendar body. */
private val CalendarBodyHeight = 280.dp

/**
 * calendarSelectionUpdate compares this anchor with the counter to detect a just-closed editor.
 */
private fun readAnchor(state: MutableIntState): Int = state.intValue

/**
 * A null result means no selection pair is pending; every clearing path in this file writes null.
 */
private fun readSelection(state: MutableState<Pair<LocalDate, LocalDate>?>): Pair<LocalDate, LocalDate>? = state.value


private fun writeAnchor(state: MutableIntState, value: Int) { state.intValue = value }

private fun writeSelection(state: MutableState<Pair<LocalDate, LocalDate>?>, value: Pair<LocalDate, LocalDate>?) { state.value = value }

private fun readPageIndex(state: MutableIntState): Int = state.intValue

private fun writePageIndex(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * Internal, so other code in the module can read the page index.
 */
internal fun readPageIndexShared(state: MutableIntState): Int = state.intValue

/** Whether date editing (input) is active. */
private fun readEditing(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Set when the date editor closes, cleared when it opens.
 */
private fun readEditorShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeEditorShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Whether picking is in progress; selection updates only clear the pending selection meanwhile.
 */
private fun readPicking(state: MutableState<Boolean>): Boolean = state.value

private fun writePicking(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Bumped when the date editor closes; the selection update syncs the anchor to it.
 */
private fun readCounter(state: MutableIntState): Int = state.intValue

private fun writeCounter(state: MutableIntState, value: Int) { state.intValue = value }

/** Selection end date commit: sync to state.selectedDate + set anchorDate. */
internal fun calendarSelectionUpdate(
    state: CouiCalendarSelectionMotion,
    date: LocalDate,
    isEditingState: MutableState<Boolean>,
    isPickingState: MutableState<Boolean>,
    anchorDateState: MutableIntState,
    pickNonceState: MutableIntState,
    selectionPairState: MutableState<Pair<LocalDate, LocalDate>?>,
) {
    // Editing or picking: only clear the pending selection.
    if (readEditing(isEditingState) || readPicking(isPickingState)) {
        // Returning here skips the anchor sync, so a counter bump stays pending until a later call
        // made with both flags false.
        writeSelection(selectionPairState, null)
        return
    }

    // A counter that differs from the anchor means the editor has just closed.
    val anchorBefore = readAnchor(anchorDateState)
    val nonceAfter = readCounter(pickNonceState)
    // Example: anchor 3 and counter 4 after one close give true; after the sync below both are 4,
    // so the next call gives false.
    val justClosedPicking = anchorBefore != nonceAfter

    // Sync the anchor to the counter.
    if (justClosedPicking) {
        // Copying the counter into the anchor makes the just-closed signal fire only once per
        // close.
        writeAnchor(anchorDateState, readCounter(pickNonceState))
    }

    val range = readSelection(selectionPairState)
    // This is true only when the pending pair starts at the current selectedDate and ends at the
    // new date.
    val isDateSelected = range != null && range.first == state.selectedDate && range.second == date

    // An unchanged date is normally skipped, but after a close the update runs anyway. Its second
    // argument is true when the editor just closed or the pair matched.
    if (state.selectedDate != date || justClosedPicking) {
        state.update(date, justClosedPicking || isDateSelected)
    }

    // The pair is kept only when the date equals its start and the editor did not just close;
    // otherwise it is cleared.
    if (range != null && (date != range.first || justClosedPicking)) {
        writeSelection(selectionPairState, null)
    }
}

/**
 * Calculate page distance from [month] to the month containing [date] (in months).
 */
internal fun pageOf(month: YearMonth, date: LocalDate): Int {
    // A month two months before the date's month gives 2; a date in an earlier month gives a
    // negative count.
    return ChronoUnit.MONTHS.between(month, YearMonth.from(date)).toInt()
}

/**
 * Opens the date editor, or closes it and moves the page index to the month of [date].
 */
internal fun toggleEditor(
    date: LocalDate,
    isEditingState: MutableState<Boolean>,
    editorShownState: MutableState<Boolean>,
    selectionPairState: MutableState<Pair<LocalDate, LocalDate>?>,
    month: YearMonth,
    pageIndexState: MutableIntState,
    pickNonceState: MutableIntState,
) {
    // Closing path: it marks the editor shown, clears the pending pair, moves the page to the
    // date's month and bumps the counter before turning editing off.
    if (readEditing(isEditingState)) {
        writeEditorShown(editorShownState, true)
        writeSelection(selectionPairState, null)
        writePageIndex(pageIndexState, pageOf(month, date))
        // Leaving the counter one ahead of the anchor is what calendarSelectionUpdate reads as a
        // just-closed editor.
        writeCounter(pickNonceState, readCounter(pickNonceState) + 1)
        writeEditing(isEditingState, false)
        return
    }
    // Opening path: it clears the pending pair and the shown flag, then turns editing on.
    writeSelection(selectionPairState, null)
    writeEditorShown(editorShownState, false)
    writeEditing(isEditingState, true)
}

/**
 * Launches a pager scroll on [scope] to the page before the header's ([headerPage]).
 */
internal fun launchPageScroll(scope: kotlinx.coroutines.CoroutineScope, pagerState: androidx.compose.foundation.pager.PagerState, headerPage: MutableIntState) {
    // The header page is read inside the coroutine, so the scroll uses its value when the
    // coroutine runs, not when it is launched.
    scope.launch { moveHeaderToPreviousPage(pagerState, headerPage) }
}

/** Launches a pager scroll on [scope] to the page after the header's, below [pageCount] pages. */
internal fun launchPageScrollTo(scope: kotlinx.coroutines.CoroutineScope, pageCount: Int, pagerState: androidx.compose.foundation.pager.PagerState, headerPage: MutableIntState) {
    scope.launch { moveHeaderToNextPage(pageCount, pagerState, headerPage) }
}

/**
 * Content of the editing/calendar AnimatedContent: the date editor while editing,
 * otherwise the month pager, both at [CalendarBodyHeight].
 */
@Composable
private fun AnimatedContentScope.calendarAnimatedContent(
    selectedDate: LocalDate, minDate: LocalDate, maxDate: LocalDate, locale: Locale?,
    yearLabel: String, monthLabel: String, dayLabel: String, dark: Boolean,
    colors: CouiCalendarColors, onDateChange: (LocalDate) -> Unit,
    pagerState: PagerState, flingBehavior: CouiCalendarFlingBehavior, anchorDateState: MutableIntState,
    month: YearMonth, driver: CouiCalendarSelectionMotion, today: LocalDate,
    accent: Color, font: FontFamily, dateFormat: DateTimeFormatter,
    selectionHistoryState: MutableState<Pair<LocalDate, LocalDate>?>,
    isEditing: Boolean,
) {
    // Both branches use the same fixed-height box, so swapping content keeps the body height
    // steady.
    if (isEditing) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(CalendarBodyHeight),
            contentAlignment = Alignment.Center,
        ) {
            CalendarDateEditor(
                selectedDate, minDate, maxDate, locale!!,
                yearLabel, monthLabel, dayLabel, dark,
                colors, onDateChange,
            )
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(CalendarBodyHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // The handler is remembered per pagerState, so it is rebuilt only when the pager state
            // changes; it also captures the anchor state.
            val pagerPointerHandler = remember(pagerState) { CalendarPagerPressHandler(pagerState, anchorDateState) }
            // Each page index from the pager is passed to calendarPickerPage together with the
            // base month, the selection motion and the pending pair state.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(pagerState, pagerPointerHandler),
                flingBehavior = flingBehavior,
            ) { page ->
                calendarPickerPage(
                    page, month, selectedDate, today, minDate, maxDate, driver, locale!!, font,
                    colors, dateFormat, accent, onDateChange, selectionHistoryState,
                )
            }
        }
    }
}
