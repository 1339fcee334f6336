/*
 * Draws a calendar date picker: a header with previous/next arrows and a tappable month title,
 * above either a swipeable grid of months or a month/year editor. Each pager page is one month,
 * counted from the month of minDate, so one page number links the pager, the header title and the
 * selection. The caller owns the selected date: the grid and the editor only call onValueChange,
 * and the effects below then move the pager to the new value. Three flags drive opening and
 * closing the editor: isEditingMonth changes at once, displayIsEditingMonth follows it, and
 * isClosingEditor makes the pager jump instead of animate.
 */
package com.ralbevio.coui.picker

import android.graphics.Typeface
import android.text.format.DateFormat
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.R
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Symmetric ease used for the header fade-out and the content fade-out when the editor opens.
 */
private val CalendarEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

// Month header with previous/next arrows, a paged day grid and a month/year editor
// that fades in when the header title is tapped.
@Composable
fun CalendarPicker(
    modifier: Modifier = Modifier,
    value: LocalDate,
    onValueChange: (LocalDate) -> Unit,
    dark: Boolean = CouiTheme.isDark(),
    accent: Color = CouiTheme.colorSchemeFor(dark).accent,
    previousDescription: String = stringResource(R.string.coui_picker_calendar_previous_month),
    nextDescription: String = stringResource(R.string.coui_picker_calendar_next_month),
    changeMonthDescription: String = stringResource(R.string.coui_picker_calendar_change_mode),
    yearLabel: String = stringResource(R.string.coui_picker_calendar_year),
    monthLabel: String = stringResource(R.string.coui_picker_calendar_month),
    dayLabel: String = stringResource(R.string.coui_picker_calendar_day),
    minDate: LocalDate = LocalDate.of(1900, 1, 1),
    maxDate: LocalDate = LocalDate.of(2100, 12, 31),
    today: LocalDate = LocalDate.now(),
    colors: CouiCalendarColors = CouiCalendarDefaults.colors(dark),
) {
    // Throws IllegalArgumentException on an inverted range or an out-of-range value; the page math
    // below relies on this so that initialPage always falls in 0 until pageCount.
    require(minDate <= maxDate && value in minDate..maxDate)
    val locale = LocalConfiguration.current.locales[0]
    // Remembered without keys, so the typeface is created only once for the life of this
    // composable.
    val fontFamily = remember { FontFamily(Typeface.create("sans-serif-medium", Typeface.NORMAL)) }
    val firstMonth = YearMonth.from(minDate)
    // Both ends are inclusive. With the default 1900-01-01..2100-12-31 there are 2411 months
    // between them, plus 1, so 2412 pages.
    val pageCount = (ChronoUnit.MONTHS.between(firstMonth, YearMonth.from(maxDate)) + 1L).toInt()
    // For example, value 2024-03-15 with the default minDate gives (2024 - 1900) * 12 + 2 = 1490.
    val initialPage = ChronoUnit.MONTHS.between(firstMonth, YearMonth.from(value)).toInt()
    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { pageCount },
    )
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    // Handed to the fling behavior and to the pager's nested-scroll connection as a getter lambda,
    // so both read its latest value without being recreated.
    val flingPage = remember { mutableIntStateOf(pagerState.currentPage) }
    // The page that the header title and arrows reflect. It is kept apart from
    // pagerState.currentPage so the title changes only when a scroll settles or when it is set
    // explicitly, not during a drag.
    val headerPage = remember { mutableIntStateOf(pagerState.currentPage) }
    // Rebuilt only when the pager state or screen density changes.
    val flingBehavior = remember(pagerState, density) {
        CouiCalendarFlingBehavior(pagerState, density) { flingPage.intValue }
    }

    // Saveable so the editor stays open across recreation; the flags below use plain remember and
    // start fresh.
    var isEditingMonth by rememberSaveable { mutableStateOf(false) }
    var isClosingEditor by remember { mutableStateOf(false) }
    // Follows isEditingMonth (false at once, true after a delay) and is the state AnimatedContent
    // swaps on.
    var displayIsEditingMonth by remember { mutableStateOf(false) }
    var selectedPage by remember { mutableIntStateOf(0) }
    var displayedPage by remember { mutableIntStateOf(0) }
    // Typed Any? and shared three ways: runSelectionMotion and toggleEditor write it, and it is
    // passed to every day page as pendingSelection.
    val displayedDate = remember { mutableStateOf<Any?>(null) }
    // The value here is only the starting value, because the remember key is just the scope; later
    // values reach the motion through the SideEffect below.
    val selectionMotion = remember(coroutineScope) { CouiCalendarSelectionMotion(coroutineScope, value) }
    // Disposes the motion when it is replaced or when the picker leaves composition.
    DisposableEffect(selectionMotion) {
        onDispose { selectionMotion.dispose() }
    }
    // Runs after every successful recomposition, so each new value reaches runSelectionMotion.
    // isEditingMonth is passed as a lambda, so the flag is read when it is needed, not when this
    // call is made.
    SideEffect {
        runSelectionMotion(
            motion = selectionMotion,
            value = value,
            isEditingMonth = { isEditingMonth },
            setDisplayIsEditingMonth = { displayIsEditingMonth = it },
            setDisplayedPage = { displayedPage = it },
            setSelectedPage = { selectedPage = it },
            setDisplayedDate = { displayedDate.value = it },
        )
    }
    // Derived from headerPage rather than the pager, so the title lags behind a swipe until it
    // settles.
    val displayedMonth = firstMonth.plusMonths(headerPage.intValue.toLong())
    val monthTitleColor = colors.foreground
    val arrowColor = colors.secondary
    // The "MMMMy" skeleton lets the platform pick the locale's order and spelling for month name
    // plus year; the formatter is rebuilt only when the locale changes.
    val formatter = remember(locale) {
        DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "MMMMy"), locale)
    }
    val contentDateFormatter = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)
    }
    val headerAlpha = remember { Animatable(1f) }
    // Opening waits 120 ms so the header fade is under way before the content swaps; closing
    // switches back at once. If the flag flips again within 120 ms, the effect restarts and the
    // pending true is never written.
    LaunchedEffect(isEditingMonth) {
        if (!isEditingMonth) {
            displayIsEditingMonth = false
        } else {
            delay(120L)
            displayIsEditingMonth = true
        }
    }
    LaunchedEffect(isEditingMonth) {
        // Fades the arrows out over 150 ms when the editor opens and back in over 280 ms when it
        // closes. animateTo starts from the current alpha, so a quick re-toggle reverses smoothly.
        headerAlpha.animateTo(
            targetValue = if (isEditingMonth) 0f else 1f,
            animationSpec = tween(
                durationMillis = if (isEditingMonth) 150 else 280,
                easing = if (isEditingMonth) CalendarEase else couiCalendarPageEasing,
            ),
        )
    }
    // Both editing flags are keys, so this re-runs once the editor is fully gone (both false);
    // until then the pager is left alone while it is not composed.
    LaunchedEffect(value, minDate, maxDate, isEditingMonth, displayIsEditingMonth, isClosingEditor) {
        if (!isEditingMonth && !displayIsEditingMonth) {
            val page = pageOf(firstMonth, value)
            headerPage.intValue = page
            // After the editor closes, the pager jumps with no animation, then the flag is
            // cleared. Clearing it restarts this effect, but by then the current and target pages
            // both equal page, so nothing more scrolls.
            if (isClosingEditor) {
                pagerState.scrollToPage(page)
                isClosingEditor = false
            } else if (pagerState.currentPage != page || pagerState.targetPage != page) {
                // Scrolls only when the pager is neither on the page nor heading to it, so picking
                // a day in the visible month causes no scroll. Checking targetPage also catches a
                // swipe still settling toward another month.
                pagerState.animateScrollToPage(
                    page = page,
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = couiCalendarPageEasing,
                    ),
                )
            }
        }
    }
    // When a swipe or programmatic scroll ends, the header catches up to the page the pager landed
    // on.
    LaunchedEffect(pagerState.isScrollInProgress) {
        // The title and arrow limits now match what is on screen.
        if (!pagerState.isScrollInProgress) headerPage.intValue = pagerState.currentPage
    }

    Column(modifier = modifier.fillMaxWidth().padding(vertical = 16.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .height(32.dp),
        ) {
            // On the first page the arrow is both disabled and fully transparent; elsewhere its
            // alpha follows the header fade, and it is disabled while the editor is open.
            CalendarArrow(
                modifier = Modifier.align(Alignment.CenterStart),
                description = previousDescription,
                isNext = false,
                enabled = !isEditingMonth && headerPage.intValue > 0,
                colors = colors,
                alpha = if (headerPage.intValue > 0) headerAlpha.value else 0f,
                onClick = { onPreviousPage(coroutineScope, pagerState, headerPage) },
            )
            // While the editor is open or closing, the title shows the value's own month, so it
            // never flashes the stale pager page before the jump above.
            val shownMonth = if (isEditingMonth || isClosingEditor) YearMonth.from(value) else displayedMonth
            val monthInteraction = remember { MutableInteractionSource() }
            // No ripple indication. toggleEditor is given setters for every flag and page it may
            // change, together with the current value and editing state.
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clickable(
                        interactionSource = monthInteraction,
                        indication = null,
                        role = Role.Button,
                        onClick = { toggleEditor(value, isEditingMonth, { isEditingMonth = it }, { isClosingEditor = it }, { displayedDate.value = it }, firstMonth, { headerPage.intValue = it }, { selectedPage = it }) },
                    )
                    .semantics { contentDescription = changeMonthDescription },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Two lines let long localized month-and-year titles wrap instead of being cut.
                BasicText(
                    text = formatter.format(shownMonth.atDay(1)),
                    style = TextStyle(
                        color = if (isEditingMonth) accent else monthTitleColor,
                        fontSize = 16.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
                        fontFamily = fontFamily,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                    maxLines = 2,
                )
                Box(modifier = Modifier.size(16.dp), contentAlignment = Alignment.Center) {
                    // The chevron swaps shape and takes the accent tint while the editor is open,
                    // matching the title.
                    CouiIcon(
                        icon = if (isEditingMonth) CalendarCollapse else CalendarExpand,
                        contentDescription = null,
                        tint = if (isEditingMonth) accent else arrowColor,
                        modifier = Modifier.size(16.dp),
                    )
                }
            }
            // Mirrors the previous arrow: disabled and hidden on the last page, pageCount - 1.
            CalendarArrow(
                modifier = Modifier.align(Alignment.CenterEnd),
                description = nextDescription,
                isNext = true,
                enabled = !isEditingMonth && headerPage.intValue < pageCount - 1,
                colors = colors,
                alpha = if (headerPage.intValue < pageCount - 1) headerAlpha.value else 0f,
                onClick = { onNextPage(coroutineScope, pageCount, pagerState, headerPage) },
            )
        }
        // Keyed on the delayed flag, not on isEditingMonth, so the content swaps 120 ms after the
        // header starts to fade. The new content fades in over 280 ms while the old fades out over
        // 150 ms.
        AnimatedContent(
            targetState = displayIsEditingMonth,
            modifier = Modifier.fillMaxWidth(),
            transitionSpec = {
                fadeIn(
                    animationSpec = tween(280, easing = LinearEasing),
                ) togetherWith fadeOut(
                    animationSpec = tween(150, easing = CalendarEase),
                )
            },
            label = "年月切换",
        ) { showEditor ->
            CalendarPickerContent(
                showEditor = showEditor,
                value = value,
                minDate = minDate,
                maxDate = maxDate,
                locale = locale,
                yearLabel = yearLabel,
                monthLabel = monthLabel,
                dayLabel = dayLabel,
                dark = dark,
                colors = colors,
                onValueChange = onValueChange,
                pagerState = pagerState,
                flingBehavior = flingBehavior,
                flingPage = flingPage,
                firstMonth = firstMonth,
                selectionMotion = selectionMotion,
                today = today,
                accent = accent,
                fontFamily = fontFamily,
                contentDateFormatter = contentDateFormatter,
                pendingSelection = displayedDate,
            )
        }
    }
}

/**
 * Shows either the month editor or the paged day grid. Neither scrolls the pager itself; both only
 * report picks through onValueChange.
 */
@Composable
private fun CalendarPickerContent(
    showEditor: Boolean,
    value: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    locale: Locale,
    yearLabel: String,
    monthLabel: String,
    dayLabel: String,
    dark: Boolean,
    colors: CouiCalendarColors,
    onValueChange: (LocalDate) -> Unit,
    pagerState: PagerState,
    flingBehavior: CouiCalendarFlingBehavior,
    flingPage: MutableIntState,
    firstMonth: YearMonth,
    selectionMotion: CouiCalendarSelectionMotion,
    today: LocalDate,
    accent: Color,
    fontFamily: FontFamily,
    contentDateFormatter: DateTimeFormatter,
    pendingSelection: MutableState<Any?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        if (showEditor) {
            // The editor gets the full date range and the current value; picks go straight to the
            // caller.
            CalendarMonthEditor(
                selectedValue = value,
                min = minDate,
                max = maxDate,
                locale = locale,
                yearLabel = yearLabel,
                monthLabel = monthLabel,
                dayLabel = dayLabel,
                dark = dark,
                colors = colors,
                accent = accent,
                fontFamily = fontFamily,
                onValueChange = onValueChange,
            )
        } else {
            // One page on each side is kept composed so a neighbour month is ready during a swipe.
            // Only the page holding the value's month receives it as selectedValue; every other
            // page gets null, so at most one page draws a selection.
            HorizontalPager(
                state = pagerState,
                beyondViewportPageCount = 1,
                userScrollEnabled = true,
                flingBehavior = flingBehavior,
                modifier = Modifier.fillMaxWidth(),
                pageNestedScrollConnection = CouiCalendarPageNestedScrollConnection(pagerState) { flingPage.intValue },
            ) { page ->
                CalendarDayPage(
                    month = firstMonth.plusMonths(page.toLong()),
                    selectedValue = value.takeIf { pageOf(firstMonth, it) == page },
                    today = today,
                    min = minDate,
                    max = maxDate,
                    colors = colors,
                    fontFamily = fontFamily,
                    accentColor = accent,
                    dateFormatter = contentDateFormatter,
                    selectionMotion = selectionMotion,
                    pendingSelection = pendingSelection,
                    onSelect = { selected ->
                        onValueChange(selected)
                    },
                )
            }
        }
    }
}

/**
 * An arrow button whose outer box handles clicks and fades by alpha. When disabled, it ignores
 * taps and switches to the disabled icon and the disable tint.
 */
@Composable
private fun CalendarArrow(
    modifier: Modifier,
    description: String,
    isNext: Boolean,
    enabled: Boolean,
    colors: CouiCalendarColors,
    alpha: Float,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(6.dp)
    // Clipping before clickable keeps the touch feedback inside the 6 dp rounded shape. Alpha is
    // applied through a graphics layer, so fading does not relayout the header.
    Box(
        modifier = modifier
            .clip(shape)
            .graphicsLayer { this.alpha = alpha }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The 32 dp inner box carries the press effect, which is passed the same enabled flag as
        // the click.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(shape)
                .couiIosPressEffect(enabled),
            contentAlignment = Alignment.Center,
        ) {
            CouiIcon(
                icon = if (enabled) {
                    if (isNext) CalendarChevronRight else CalendarChevronLeft
                } else {
                    if (isNext) CalendarChevronRightDisabled else CalendarChevronLeftDisabled
                },
                contentDescription = null,
                tint = if (enabled) colors.secondary else colors.disable,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
