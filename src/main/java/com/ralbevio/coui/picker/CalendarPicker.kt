/*
 * Holds private drawing constants for a calendar picker: a 280dp expanded body height, a
 * cubic-bezier easing, and three vector icons. The chevron is built point by point with
 * PathBuilder as an open stroked path with no fill, so its look depends on the 1.4-unit
 * round-capped stroke. The expand and collapse icons come from parsed path strings and are filled
 * with the even-odd rule. All are private, so only code in this file can use them. The rest of
 * the file is the picker itself, its pages, day cells and year/month/day editor.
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
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.R
import com.ralbevio.coui.shape.CouiCapsuleShape
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiTheme
import java.text.DateFormatSymbols
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.delay

/** 展开 body 高度。 */
private val CalendarBodyHeight = 280.dp

/** 日历缓动曲线。 */
private val CalendarEase = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)

/** 向左 chevron，24dp 画布描边，RTL 下自动镜像。 */
private val CalendarChevron: ImageVector =
    ImageVector.Builder(
        name = "CalendarChevron",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
        autoMirror = true,
    ).addPath(
        pathData = PathBuilder().apply {
            // Starts the upper arm at the top-right; the path is mirror-symmetric about y = 12,
            // since 5.636 + 18.364 = 24.
            moveTo(13.84f, 5.636f)
            // Stops short of the tip so the curve below can round the point.
            lineTo(7.829f, 11.646f)
            // Both control points sit at x = 7.634, the leftmost x in the path, so the rounded tip
            // bulges left and the chevron points left.
            curveTo(7.634f, 11.842f, 7.634f, 12.158f, 7.829f, 12.354f)
            // Ends the lower arm level with the start at x = 13.84, leaving the path open.
            lineTo(13.84f, 18.364f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.4f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

/** The arrows' chevrons: the left one, and the same arm mirrored about x = 12 for the right. */
private val CalendarChevronLeft: ImageVector = CalendarChevron
private val CalendarChevronRight: ImageVector = (CalendarChevron.root[0] as VectorPath).let { arm ->
    ImageVector.Builder("CalendarChevronRight", 24.dp, 24.dp, 24f, 24f, autoMirror = true)
        .addGroup(scaleX = -1f, pivotX = 12f)
        .addPath(arm.pathData, stroke = arm.stroke, strokeLineWidth = arm.strokeLineWidth, strokeLineCap = arm.strokeLineCap, strokeLineJoin = arm.strokeLineJoin)
        .build()
}

/** A disabled arrow keeps its shape; CalendarArrow tints it with the hint colour. */
private val CalendarChevronLeftDisabled: ImageVector = CalendarChevronLeft
private val CalendarChevronRightDisabled: ImageVector = CalendarChevronRight

/**
 * 展开箭头：16dp 画布 fillRule=evenodd，三角朝下。
 */
private val CalendarExpand: ImageVector =
    ImageVector.Builder(
        name = "CalendarExpand",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f,
    ).addPath(
        pathData = PathParser().parsePathString(
            "M4.1,5.5h7.8a0.6,0.6 0,0 1,0.6 0.6,0.65 0.65,0 0,1 -0.13,0.38L8.58,11.22a0.76 0.76,0 0,1 -1 0.12l-0.11,-0.12L3.63,6.48a0.61 0.61,0 0,1 0.09 -0.85A0.65 0.65,0 0,1,4.1 5.5Z",
        ).toNodes(),
        pathFillType = PathFillType.EvenOdd,
        fill = SolidColor(Color.Black),
    ).build()

/**
 * 收起箭头：16dp 画布 fillRule=evenodd，三角朝上。
 */
private val CalendarCollapse: ImageVector =
    ImageVector.Builder(
        name = "CalendarCollapse",
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f,
    ).addPath(
        pathData = PathParser().parsePathString(
            "M4.1,10.5h7.8a0.6,0.6 0,0 0,0.6 -0.6,0.65 0.65,0 0,0 -0.13,-0.38L8.58,4.78a0.76,0.76 0,0 0,-1 -0.12l-0.11,0.12L3.63,9.52a0.61,0.61 0,0 0,0.09 0.85A0.65,0.65 0,0 0,4.1 10.5Z",
        ).toNodes(),
        pathFillType = PathFillType.EvenOdd,
        fill = SolidColor(Color.Black),
    ).build()

/*
 * Draws a calendar date picker: a header with previous/next arrows and a tappable month title,
 * above either a swipeable grid of months or a month/year editor. Each pager page is one month,
 * counted from the month of minDate, so one page number links the pager, the header title and the
 * selection. The caller owns the selected date: the grid and the editor only call onValueChange,
 * and the effects below then move the pager to the new value. Three flags drive opening and
 * closing the editor: isEditingMonth changes at once, displayIsEditingMonth follows it, and
 * isClosingEditor makes the pager jump instead of animate.
 */

// Month header with previous/next arrows, a paged day grid and a month/year editor
// that fades in when the header title is tapped.
@Composable
fun CalendarPicker(
    modifier: Modifier = Modifier,
    value: LocalDate,
    onValueChange: (LocalDate) -> Unit,
    dark: Boolean = CouiTheme.isDark,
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
    val editing = rememberSaveable { mutableStateOf(false) }
    var isEditingMonth by editing
    val closing = remember { mutableStateOf(false) }
    var isClosingEditor by closing
    // Follows isEditingMonth (false at once, true after a delay) and is the state AnimatedContent
    // swaps on.
    val displayEditing = remember { mutableStateOf(false) }
    var displayIsEditingMonth by displayEditing
    // The editor-close counter (closeCounter) and the anchor synced to it (closeAnchor).
    val closeCounter = remember { mutableIntStateOf(0) }
    val closeAnchor = remember { mutableIntStateOf(0) }
    // The pending (selected, picked) pair, shared three ways: calendarSelectionUpdate and
    // toggleEditor write it, and every day page stores a pick in it as pendingSelection.
    val pendingSelection = remember { mutableStateOf<Pair<LocalDate, LocalDate>?>(null) }
    // The value here is only the starting value, because the remember key is just the scope; later
    // values reach the motion through the SideEffect below.
    val selectionMotion = remember(coroutineScope) { CouiCalendarSelectionMotion(coroutineScope, value) }
    // Disposes the motion when it is replaced or when the picker leaves composition.
    DisposableEffect(selectionMotion) {
        onDispose { selectionMotion.dispose() }
    }
    // Runs after every successful recomposition, so each new value reaches
    // calendarSelectionUpdate. The flags are passed as states, so they are read when needed, not
    // when this call is made.
    SideEffect {
        calendarSelectionUpdate(selectionMotion, value, editing, displayEditing, closeAnchor, closeCounter, pendingSelection)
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
                easing = if (isEditingMonth) CalendarEase else CouiCalendarPageEasing,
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
                        easing = CouiCalendarPageEasing,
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
                onClick = { launchPageScroll(coroutineScope, pagerState, headerPage) },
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
                        onClick = { toggleEditor(value, editing, closing, pendingSelection, firstMonth, headerPage, closeCounter) },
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
                        imageVector = if (isEditingMonth) CalendarCollapse else CalendarExpand,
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
                onClick = { launchPageScrollTo(coroutineScope, pageCount, pagerState, headerPage) },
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
                pendingSelection = pendingSelection,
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
    pendingSelection: MutableState<Pair<LocalDate, LocalDate>?>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        if (showEditor) {
            // The editor gets the full date range and the current value; picks go straight to the
            // caller.
            CalendarDateEditor(
                date = value,
                minDate = minDate,
                maxDate = maxDate,
                locale = locale,
                yearLabel = yearLabel,
                monthLabel = monthLabel,
                dayLabel = dayLabel,
                dark = dark,
                colors = colors,
                onChange = onValueChange,
            )
        } else {
            // One page on each side is kept composed so a neighbour month is ready during a swipe.
            // Each page draws the selection motion's date, so at most one page draws a selection.
            // The press handler records the page each gesture starts on, which the fling behavior
            // and the nested-scroll connection read through flingPage.
            val pagerPressHandler = remember(pagerState) { CalendarPagerPressHandler(pagerState, flingPage) }
            HorizontalPager(
                state = pagerState,
                beyondViewportPageCount = 1,
                userScrollEnabled = true,
                flingBehavior = flingBehavior,
                modifier = Modifier.fillMaxWidth().pointerInput(pagerState, pagerPressHandler),
                pageNestedScrollConnection = CouiCalendarPageNestedScrollConnection(pagerState) { flingPage.intValue },
            ) { page ->
                calendarPickerPage(
                    page = page,
                    baseMonth = firstMonth,
                    anchorDate = value,
                    today = today,
                    minDate = minDate,
                    maxDate = maxDate,
                    motion = selectionMotion,
                    locale = locale,
                    fontFamily = fontFamily,
                    colors = colors,
                    dateFormatter = contentDateFormatter,
                    accent = accent,
                    onDateSelected = onValueChange,
                    rangeSelection = pendingSelection,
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
                imageVector = if (enabled) {
                    if (isNext) CalendarChevronRight else CalendarChevronLeft
                } else {
                    if (isNext) CalendarChevronRightDisabled else CalendarChevronLeftDisabled
                },
                contentDescription = null,
                tint = if (enabled) colors.secondary else colors.hint,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Press feedback of the arrows: while a finger is down on an enabled arrow it dims to 30 %, and it
 * returns to full strength on release or cancel. Events are only watched, never consumed, so the
 * click handler around it still gets them.
 */
@Composable
private fun Modifier.couiIosPressEffect(enabled: Boolean): Modifier {
    val pressed = remember { mutableStateOf(false) }
    return pointerInput(enabled) {
        if (!enabled) return@pointerInput
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            pressed.value = true
            try {
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                } while (event.changes.any { it.pressed })
            } finally {
                pressed.value = false
            }
        }
    }.graphicsLayer { alpha = if (enabled && pressed.value) 0.3f else 1f }
}

/*
 * Builds the pages of a paged month calendar. Each page works out its month from
 * its pager index and hands CalendarMonthPage a click callback. A tap on a date first stores the
 * range from the anchor date to that date in the shared rangeSelection state, then reports the
 * date to the caller.
 */

// Content of one pager page: the month at `page` months after `baseMonth`.
@Suppress("LongParameterList")
@Composable
internal fun PagerScope.calendarPickerPage(
    page: Int,
    baseMonth: YearMonth,
    anchorDate: LocalDate,
    today: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    motion: CouiCalendarSelectionMotion,
    locale: Locale,
    fontFamily: FontFamily,
    colors: CouiCalendarColors,
    dateFormatter: DateTimeFormatter,
    accent: Color,
    onDateSelected: (LocalDate) -> Unit,
    rangeSelection: MutableState<Pair<LocalDate, LocalDate>?>,
) {
    // Page 0 is baseMonth and plusMonths rolls over years, so with baseMonth in January, page 14
    // is March of the following year.
    val pageMonth = baseMonth.plusMonths(page.toLong())
    // Keyed on anchorDate and onDateSelected, so the month page keeps the same callback across
    // recompositions until one of them changes.
    val onDateClick = remember(anchorDate, onDateSelected) {
        { date: LocalDate ->
            calendarPickerDateSelected(
                date = date,
                anchorDate = anchorDate,
                rangeSelection = rangeSelection,
                onDateSelected = onDateSelected,
            )
        }
    }
    // Arguments are passed by position, so their order must match CalendarMonthPage's parameter
    // list.
    CalendarMonthPage(
        pageMonth,
        motion,
        today,
        minDate,
        maxDate,
        locale,
        colors,
        accent,
        fontFamily,
        dateFormatter,
        onDateClick,
    )
}

/**
 * The pair is stored as given, so a date picked before the anchor gives a pair whose first date is
 * later than its second.
 */
private fun calendarPickerDateSelected(
    date: LocalDate,
    anchorDate: LocalDate,
    rangeSelection: MutableState<Pair<LocalDate, LocalDate>?>,
    onDateSelected: (LocalDate) -> Unit,
) {
    // The range runs from the anchor date to the picked date.
    rangeSelection.value = anchorDate to date
    // The range state is written before the callback runs, so the callback already sees the new
    // range.
    onDateSelected(date)
}

/*
 * Renders one month of a calendar picker as a Sunday-first grid: a row of weekday labels above
 * five or six week rows of day cells. The grid begins on the Sunday on or before the 1st, and each
 * cell's date is that start plus its row and column offset. Each cell's flags come from comparing
 * its date with the month, the selection, today and the inclusive min/max range. A tap reports the
 * cell's date through onValueChange.
 */

@Composable
private fun CalendarMonthPage(
    month: YearMonth,
    selection: CouiCalendarSelectionMotion,
    today: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    locale: Locale,
    colors: CouiCalendarColors,
    accent: Color,
    medium: FontFamily,
    fullDateFormatter: DateTimeFormatter,
    onValueChange: (LocalDate) -> Unit,
) {
    // Weeks start on Sunday: number of leading days taken from the previous month
    val offset = month.atDay(1).dayOfWeek.value % 7
    // Example: if the 1st is a Wednesday (value 3), offset is 3 and start is the Sunday three days
    // earlier; if the 1st is a Sunday (value 7), offset is 0 and start is the 1st itself.
    val start = month.atDay(1).minusDays(offset.toLong())
    // A sixth row is needed only when leading days plus the month length exceed 35 cells, e.g. a
    // 31-day month starting on Friday gives 5 + 31 = 36.
    val sixRows = month.lengthOfMonth() + offset > 35

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // Weekday row
        Row(Modifier.fillMaxWidth().height(40.dp)) {
            // Because start is always a Sunday, these labels run Sunday to Saturday in the
            // locale's narrow form.
            for (i in 0 until 7) {
                val day = start.plusDays(i.toLong())
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    BasicText(
                        text = day.dayOfWeek.getDisplayName(java.time.format.TextStyle.NARROW, locale),
                        style = TextStyle(
                            color = colors.weekday,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = medium,
                            textAlign = TextAlign.Center,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        maxLines = 1,
                    )
                }
            }
        }

        // Day grid
        val rows = if (sixRows) 6 else 5
        for (row in 0 until rows) {
            // Six rows of 40dp and five rows of 48dp both total 240dp, so the page keeps the same
            // height either way.
            Row(Modifier.fillMaxWidth().height(if (sixRows) 40.dp else 48.dp)) {
                for (col in 0 until 7) {
                    val date = start.plusDays((row * 7 + col).toLong())
                    // Days from neighbouring months still fill the grid but never get the
                    // selected, old or today flags.
                    val inMonth = date.monthValue == month.monthValue
                    val enabled = date >= minDate && date <= maxDate
                    // Keying remember on the callback and the date gives each cell a stable click
                    // lambda across recompositions.
                    CalendarDayCell(
                        Modifier.weight(1f).fillMaxHeight(),
                        date,
                        inMonth,
                        inMonth && date == selection.selectedDate,
                        inMonth && date == selection.oldDate,
                        selection,
                        enabled,
                        inMonth && date == today,
                        colors,
                        accent,
                        medium,
                        locale,
                        fullDateFormatter,
                        remember(onValueChange, date) { { onValueChange(date) } },
                    )
                }
            }
        }
    }
}

/*
 * Draws one day of a calendar grid as a full-cell tap target with a 32dp circle that holds the day
 * number. Selection, month, today and range flags choose the label colour. The selection motion's
 * enter progress feeds both the label scale and the background drawing. The press state from the
 * cell's interaction source is handed to that drawing along with the rest of the day's state.
 */

/**
 * The caller supplies every state flag and the click handler; the cell keeps only its interaction
 * source across recompositions.
 */
@Composable
internal fun CalendarDayCell(
    modifier: Modifier,
    date: LocalDate,
    inMonth: Boolean,
    selected: Boolean,
    old: Boolean,
    selection: CouiCalendarSelectionMotion,
    withinRange: Boolean,
    today: Boolean,
    colors: CouiCalendarColors,
    accent: Color,
    medium: FontFamily,
    locale: Locale,
    fullDateFormatter: DateTimeFormatter,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // The State object itself, not its value, goes to the background drawing, so this composable
    // never reads the press flag during composition.
    val pressed = interactionSource.collectIsPressedAsState()

    // Branch order sets priority: selected beats outside-month, outside-month beats today, and
    // today beats out-of-range, so an out-of-range today still shows the accent.
    val labelColor = when {
        selected -> colors.onAccent
        // Days outside the displayed month are muted.
        !inMonth -> colors.hint
        today -> accent
        // Out-of-range days keep the foreground hue at half its alpha, e.g. alpha 1.0 becomes 0.5
        // and 0.6 becomes 0.3.
        !withinRange -> colors.foreground.copy(alpha = colors.foreground.alpha * 0.5f)
        else -> colors.foreground
    }

    // While a day becomes selected, the label scales from 0.8 up to full size
    // with the selection's enter progress. Not-selected days render plain.
    val labelProgress = if (selected) selection.enter else 1f
    // Worked values: enter 0 gives 0.8, 0.5 gives 0.9 and 1 gives 1.0; unselected days always get
    // 1.0.
    val scale = 0.8f + 0.2f * labelProgress

    // Whole-cell hit target. No indication, so no ripple/overlay tints the
    // circle. Only in-range days are enabled. Activating an already selected
    // day does nothing.
    val cellModifier = modifier
        .selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            enabled = withinRange,
            role = Role.RadioButton,
            onClick = { if (!selected) onClick() },
        )
        .semantics { contentDescription = date.format(fullDateFormatter) }

    Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .drawBehind {
                    // The background gets the same progress and scale as the label.
                    drawDayCellBackground(
                        selected,
                        labelProgress,
                        accent,
                        scale,
                        colors,
                        old,
                        withinRange,
                        selection,
                        today,
                        pressed,
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // Formatting with the given locale lets the digits follow that locale.
            val text = String.format(locale, "%d", date.dayOfMonth)
            // The graphics layer is added only mid-animation; settled or unselected labels use a
            // plain Modifier.
            val labelModifier = if (selected && labelProgress < 1f) {
                Modifier.graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
            } else {
                Modifier
            }
            // Font padding is turned off and the text is kept to one centred line, so the number
            // sits centred in the circle.
            BasicText(
                text = text,
                modifier = labelModifier,
                style = TextStyle(
                    color = labelColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = medium,
                    textAlign = TextAlign.Center,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
            )
        }
    }
}

/*
 * Draws the background of one calendar day cell and edits a date through year, month and day
 * picker fields kept between a minimum and a maximum date. The drawing helper paints at most one
 * fill per cell: the selection circle, the press highlight or a fading exit circle, then adds a
 * today ring. The editor takes the field order from the locale's date pattern and works out the
 * month and day ranges for the shown date. Each field change is rebuilt into a whole date and
 * clamped to the range before onChange is called.
 */

// Background of a day cell: selection circle, highlight, exit fade and today ring.
private fun DrawScope.drawDayCellBackground(
    selected: Boolean,
    selectedFraction: Float,
    selectedColor: Color,
    selectedScale: Float,
    colors: CouiCalendarColors,
    wasSelected: Boolean,
    withinRange: Boolean,
    motion: CouiCalendarSelectionMotion,
    today: Boolean,
    pressed: State<Boolean>
) {
    // Half the smaller side is the radius of a circle that fills the cell. The selected circle
    // scales this radius by selectedScale.
    val cellSize = size.minDimension / 2f
    // A fully selected cell that is also highlighted uses a fixed, dimmer alpha. Otherwise alpha
    // follows selectedFraction, so 0.5 gives 127/255.
    if (selected) {
        // Alpha is snapped to 1/255 steps while animating.
        drawCircle(
            selectedColor.copy(
                alpha = if (pressed.value && selectedFraction >= 1f) 0.6901961f
                else (selectedFraction * 255f).toInt() / 255f
            ),
            cellSize * selectedScale
        )
    } else if (pressed.value) {
        // The highlight only shows on cells that are not selected.
        drawCircle(colors.highlight, cellSize)
    } else if (wasSelected && withinRange && motion.exit > 0f) {
        // The fading circle only appears on the previously selected day, if it is in range, while
        // motion.exit is above zero.
        drawCircle(
            selectedColor.copy(alpha = (motion.exit * 255f).toInt() / 255f),
            cellSize
        )
    }
    // The ring is drawn over any fill. It is skipped on the selected day, whose filled circle
    // already marks it.
    if (today && !selected) {
        drawCircle(
            selectedColor,
            cellSize,
            style = Stroke(width = 1.8.dp.toPx())
        )
    }
}

@Composable
internal fun CalendarDateEditor(
    date: LocalDate,
    minDate: LocalDate,
    maxDate: LocalDate,
    locale: Locale,
    yearLabel: String,
    monthLabel: String,
    dayLabel: String,
    dark: Boolean,
    colors: CouiCalendarColors,
    onChange: (LocalDate) -> Unit
) {
    val layoutDirection = LocalLayoutDirection.current
    val pattern = remember(locale) { DateFormat.getBestDateTimePattern(locale, "yyyyMMMMdd") }
    // Order of the year, month and day fields as the locale writes them.
    val fieldOrder = remember(pattern, layoutDirection) {
        // For example, the pattern "MMMM d, y" gives [M, d, y]. distinct drops the repeated
        // letters of multi-letter fields.
        val fields = pattern.toList().filter { it in "yMd" }.distinct()
        if (layoutDirection == LayoutDirection.Rtl) fields.reversed() else fields
    }
    val chinese = locale.language == "zh"
    val shortMonths = remember(locale) { DateFormatSymbols.getInstance(locale).shortMonths }
    // current holds the last submitted date, so a second change made before the parent recomposes
    // builds on the first. SideEffect resets it to the date parameter after each applied
    // composition.
    val current = remember { mutableStateOf(date) }
    SideEffect {
        if (current.value != date) {
            current.value = date
        }
    }

    val year = date.year
    val month = date.monthValue
    // For example, with minDate 2020-03-15 and a shown date in March 2020, minMonth is 3 and
    // minDay is 15. Outside the boundary year and month, the full 1..12 and 1..length ranges
    // apply.
    val minMonth = if (year == minDate.year) minDate.monthValue else 1
    val maxMonth = if (year == maxDate.year) maxDate.monthValue else 12
    val minDay = if (year == minDate.year && month == minDate.monthValue) minDate.dayOfMonth else 1
    val maxDay = if (year == maxDate.year && month == maxDate.monthValue) maxDate.dayOfMonth
    else YearMonth.of(year, month).lengthOfMonth()

    // The box is one picker height plus padding on both sides, with the selection lines drawn
    // across it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(CouiPickerDefaults.height + CouiPickerDefaults.padding * 2f)
            .couiPickerSelectionLines(colors.divider)
    ) {
        // The fields are laid out left to right; their order already follows the layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            CalendarDateEditorWheels(
                order = fieldOrder,
                minDate = minDate,
                maxDate = maxDate,
                colors = colors,
                selectedYear = year,
                onChange = onChange,
                yearSuffix = yearLabel,
                enabled = true,
                showSuffix = chinese,
                locale = locale,
                minMonth = minMonth,
                maxMonth = maxMonth,
                selectedMonth = month,
                monthSuffix = monthLabel,
                monthNames = shortMonths,
                selectedDate = date,
                minDay = minDay,
                maxDay = maxDay,
                daySuffix = dayLabel,
                selectedDateState = current,
            )
        }
    }
}

/*
 * The editor wheels' year, month and day changes, reached through the CalendarDateEditor*Handler
 * callbacks that bind the pending date, the bounds and the listener. Each rebuilds a whole date
 * from the pending one and submits it clamped to the bounds.
 */
private fun submit(
    pendingDate: MutableState<LocalDate>,
    minDate: LocalDate,
    maxDate: LocalDate,
    onChange: (LocalDate) -> Unit,
    value: LocalDate,
) {
    // Every path ends here, so the date passed to onChange is always within minDate..maxDate.
    val coercedDate = value.coerceIn(minDate, maxDate)
    pendingDate.value = coercedDate
    onChange(coercedDate)
}

internal fun submitYear(
    minDate: LocalDate,
    maxDate: LocalDate,
    pendingDate: MutableState<LocalDate>,
    onChange: (LocalDate) -> Unit,
    value: Int,
) {
    val selectedDate = pendingDate.value
    // For example, moving 2024-02-29 to 2023 keeps month 2, caps the day at 28 and gives
    // 2023-02-28.
    val newYear = value.coerceIn(minDate.year, maxDate.year)
    val newMonth = selectedDate.monthValue.coerceIn(
        if (newYear == minDate.year) minDate.monthValue else Month.JANUARY.value,
        if (newYear == maxDate.year) maxDate.monthValue else Month.DECEMBER.value
    )
    val newDate = LocalDate.of(
        newYear,
        newMonth,
        selectedDate.dayOfMonth.coerceAtMost(YearMonth.of(newYear, newMonth).lengthOfMonth())
    )
    submit(pendingDate, minDate, maxDate, onChange, newDate)
}

internal fun submitMonth(
    pendingDate: MutableState<LocalDate>,
    minDate: LocalDate,
    maxDate: LocalDate,
    onChange: (LocalDate) -> Unit,
    value: Int,
) {
    val selectedDate = pendingDate.value
    // The month is not limited to minMonth..maxMonth here. submit then clamps the whole date,
    // so an out-of-range month lands on minDate or maxDate.
    val newMonth = value.coerceIn(Month.JANUARY.value, Month.DECEMBER.value)
    val day = selectedDate.dayOfMonth.coerceAtMost(YearMonth.of(selectedDate.year, newMonth).lengthOfMonth())
    val newDate = LocalDate.of(selectedDate.year, newMonth, day)
    submit(pendingDate, minDate, maxDate, onChange, newDate)
}

internal fun submitDay(
    pendingDate: MutableState<LocalDate>,
    minDate: LocalDate,
    maxDate: LocalDate,
    onChange: (LocalDate) -> Unit,
    value: Int,
) {
    val selectedDate = pendingDate.value
    // The day is clamped to the current month's length. submit then applies the min and max
    // dates.
    val newDate = selectedDate.withDayOfMonth(value.coerceIn(1, selectedDate.lengthOfMonth()))
    submit(pendingDate, minDate, maxDate, onChange, newDate)
}

/*
 * Lays out a centered row of wheel pickers for year, month and day, in the sequence given by a
 * list of field characters. All wheels write into one shared MutableState date. Each wheel
 * replaces only its own field, clamps the result to the allowed range and then reports it through
 * onChange. Because the state is shared, a change made on one wheel is seen by the next edit on
 * any other wheel.
 */

/**
 * Callers supply the bounds for the month and day wheels separately from minDate and maxDate.
 * monthNames must hold one entry per month number, because the month formatter reads
 * monthNames[value - 1].
 */
@Composable
private fun CalendarDateEditorWheels(
    order: List<Char>,
    minDate: LocalDate,
    maxDate: LocalDate,
    colors: CouiCalendarColors,
    selectedYear: Int,
    onChange: (LocalDate) -> Unit,
    yearSuffix: String,
    enabled: Boolean,
    showSuffix: Boolean,
    locale: Locale,
    minMonth: Int,
    maxMonth: Int,
    selectedMonth: Int,
    monthSuffix: String,
    monthNames: Array<String>,
    selectedDate: LocalDate,
    minDay: Int,
    maxDay: Int,
    daySuffix: String,
    selectedDateState: MutableState<LocalDate>,
) {
    // The row fills its parent and centers the wheels both ways, so the columns stay grouped in
    // the middle when the fixed column widths add up to less than the available width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(
                vertical = CouiPickerDefaults.padding,
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only 'y', 'M' and 'd' produce a wheel; any other character is skipped, and a repeated
        // character draws that wheel twice. The clamp works on the whole date, not one field. For
        // example, with maxDate 2024-03-10 and a state of 2023-05-20, choosing 2024 gives
        // 2024-05-20, which is clamped to 2024-03-10. A month change also shortens an invalid day,
        // so Jan 31 moved to month 2 of 2023 becomes Feb 28. The month wheel wraps only when it shows
        // all twelve months, and the day wheel wraps only when it covers the whole month. Days are
        // zero-padded, so 5 shows as "05".
        order.forEach { field ->
            when (field) {
                'y' -> WheelPicker(
                    modifier = Modifier.width(CouiPickerDefaults.dateYearWidth),
                    value = selectedYear,
                    // Keep the edited date inside the allowed range
                    onValueChange = CalendarDateEditorYearHandler(minDate, maxDate, selectedDateState, onChange),
                    valueRange = minDate.year..maxDate.year,
                    label = yearSuffix,
                    enabled = enabled,
                    repeatIntervalMillis = 100L,
                    formatter = { value ->
                        if (showSuffix) "$value$yearSuffix" else String.format(locale, "%d", value)
                    },
                    colors = CouiWheelColors(
                        normal = colors.hint,
                        focus = colors.foreground,
                    ),
                )

                'M' -> WheelPicker(
                    modifier = Modifier.width(CouiPickerDefaults.dateMonthWidth),
                    value = selectedMonth,
                    onValueChange = CalendarDateEditorMonthHandler(selectedDateState, minDate, maxDate, onChange),
                    valueRange = minMonth..maxMonth,
                    label = monthSuffix,
                    enabled = enabled,
                    wrap = minMonth == 1 && maxMonth == 12,
                    repeatIntervalMillis = 200L,
                    formatter = { value -> monthNames[value - 1] },
                    colors = CouiWheelColors(
                        normal = colors.hint,
                        focus = colors.foreground,
                    ),
                )

                'd' -> WheelPicker(
                    modifier = Modifier.width(CouiPickerDefaults.columnWidth),
                    value = selectedDate.dayOfMonth,
                    onValueChange = CalendarDateEditorDayHandler(selectedDateState, minDate, maxDate, onChange),
                    valueRange = minDay..maxDay,
                    label = daySuffix,
                    enabled = enabled,
                    wrap = minDay == 1 && maxDay == selectedDate.lengthOfMonth(),
                    repeatIntervalMillis = 100L,
                    formatter = { value ->
                        if (showSuffix) "$value$daySuffix" else String.format(locale, "%02d", value)
                    },
                    colors = CouiWheelColors(
                        normal = colors.hint,
                        focus = colors.foreground,
                    ),
                )

                else -> Unit
            }
        }
    }
}
