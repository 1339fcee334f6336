/*
 * Renders a month calendar for picking one date between a minimum and a maximum, with a year mode
 * that swaps the grid for a DatePicker. CalendarPicker turns the incoming value into an epoch-day
 * count and clamps it. It builds a pager with one page per month in range and sends every grid tap
 * through one range-checked callback. Each page stacks a CalendarMonth canvas, which draws the
 * weekday row and day cells and resolves taps by geometry, under a CalendarMonthSemantics overlay
 * whose invisible cells repeat the same grid for accessibility. CalendarPickerHeader drives paging
 * and the mode toggle; the two month composables must compute offset, row count and row height the
 * same way, or touch, drawing and semantics drift apart.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme

import kotlinx.coroutines.launch

@Composable
fun CalendarPicker(
    value: DateValue,
    onValueChange: (DateValue) -> Unit,
    modifier: Modifier = Modifier,
    minDate: DateValue = CalendarPickerDefaults.minDate,
    maxDate: DateValue = CalendarPickerDefaults.maxDate,
    today: DateValue? = CalendarPickerDefaults.today(),
    firstDayOfWeek: Int = CalendarPickerDefaults.firstDayOfWeek,
    monthYearLabel: (year: Int, month: Int) -> String = CalendarPickerDefaults.monthYearLabel(),
    weekdayLabel: (Int) -> String = CalendarPickerDefaults.weekdayLabel(),
    dayLabel: (Int) -> String = CalendarPickerDefaults.dayLabel,
    colors: CalendarPickerColors = CalendarPickerDefaults.calendarPickerColors(),
    headerTextStyle: TextStyle = COUITheme.textStyles.headlineXS,
    weekdayTextStyle: TextStyle = COUITheme.textStyles.buttonM,
    dayTextStyle: TextStyle = COUITheme.textStyles.headlineXS,
    insideMargin: PaddingValues = CalendarPickerDefaults.insideMargin,
) {
    // Bounds become epoch-day counts so range checks and clamping are plain Long comparisons; the
    // require below throws during composition if the caller passes them reversed.
    val minEpoch = civilToEpochDay(minDate.year, minDate.month, minDate.day)
    val maxEpoch = civilToEpochDay(maxDate.year, maxDate.month, maxDate.day)
    require(minEpoch <= maxEpoch) { "maxDate must be >= minDate" }
    require(firstDayOfWeek in 1..7) { "firstDayOfWeek must be in 1..7 (1 = Sunday)" }

    // Clamp the incoming value to a real date inside the allowed range.
    val safeMonth = value.month.coerceIn(1, 12)
    // Worked example: a value of 2023-02-30 has its day coerced to 28 by daysInMonth, and if that
    // date precedes minDate the epoch clamp replaces it with minDate, so selected is always a
    // real, in-range date.
    val selectedEpoch = civilToEpochDay(
        value.year,
        safeMonth,
        value.day.coerceIn(1, daysInMonth(value.year, safeMonth)),
    ).coerceIn(minEpoch, maxEpoch)
    // Keyed on the epoch, so a recomposition with an equal value reuses the same DateValue instead
    // of converting again.
    val selected = remember(selectedEpoch) { epochDayToCivil(selectedEpoch) }
    // Months are numbered year * 12 + month - 1, and page p of the pager is month index minMonth +
    // p; e.g. minDate in 2020-11 and maxDate in 2021-02 give indices 24250..24253 and four pages.
    val minMonth = monthIndex(minDate.year, minDate.month)
    val maxMonth = monthIndex(maxDate.year, maxDate.month)
    val pages = maxMonth - minMonth + 1
    // Page of the selected month, bounded to the pager's page range.
    val selectedPage = (monthIndex(selected.year, selected.month) - minMonth).coerceIn(0, maxMonth - minMonth)
    // pageCount is a lambda reading pages, so a changed range changes the page count; initialPage
    // only applies when the state is first created, and later moves go through the LaunchedEffect
    // below.
    val pagerState = rememberPagerState(initialPage = selectedPage, pageCount = { pages })
    val scope = rememberCoroutineScope()
    // One flag read by the header toggle, the effect below, the header label and AnimatedContent.
    var yearMode by remember { mutableStateOf(false) }

    // When the selection moves to another month, whether from the caller or from a pick in year
    // mode, the pager animates there. It does nothing in year mode because the pager is not
    // composed then, and nothing when the pager already shows that page.
    LaunchedEffect(selectedPage, yearMode) {
        if (!yearMode && pagerState.currentPage != selectedPage) {
            pagerState.animateScrollToPage(
                page = selectedPage,
                animationSpec = tween(
                    PAGE_SCROLL_DURATION_MILLIS,
                    easing = CalendarPageEasing,
                ),
            )
        }
    }

    // select is remembered once, so it reads the latest callback and bounds through these updated
    // states instead of keeping the first composition's values.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentMinEpoch by rememberUpdatedState(minEpoch)
    val currentMaxEpoch by rememberUpdatedState(maxEpoch)
    val select = remember {
        { date: DateValue ->
            val epoch = civilToEpochDay(date.year, date.month, date.day)
            // Taps on leading or trailing cells can resolve to dates outside minDate..maxDate;
            // those are dropped here, so grid taps only ever pass in-range dates to onValueChange.
            if (epoch in currentMinEpoch..currentMaxEpoch) {
                currentOnValueChange(date)
            }
        }
    }
    // In year mode the header names the selected month, otherwise the month on the pager's current
    // page.
    val visibleMonth = if (yearMode) {
        monthIndex(selected.year, selected.month)
    } else {
        minMonth + pagerState.currentPage
    }
    // Splits the month index back: 24253 / 12 = 2021 and 24253 % 12 + 1 = 2, i.e. February 2021.
    val headerLabel = monthYearLabel(visibleMonth / 12, visibleMonth % 12 + 1)
    // Full-date formatter that the semantics overlay uses as each cell's description.
    val dateSemantics = rememberDateFormatter(PickerDateFormat.FullDate)

    Column(
        modifier = modifier
            .widthIn(max = CalendarPickerDefaults.maxWidth)
            .padding(insideMargin),
        horizontalAlignment = Alignment.Start,
    ) {
        // canGoBack and canGoForward compare the current page with the first and last page; the
        // chevrons are only clickable while these are true, so onBack is not reached on page 0.
        CalendarPickerHeader(
            label = headerLabel,
            yearMode = yearMode,
            canGoBack = pagerState.currentPage > 0,
            canGoForward = pagerState.currentPage < maxMonth - minMonth,
            onBack = {
                scope.launch {
                    pagerState.animateScrollToPage(
                        page = pagerState.currentPage - 1,
                        animationSpec = tween(
                            PAGE_SCROLL_DURATION_MILLIS,
                            easing = CalendarPageEasing,
                        ),
                    )
                }
            },
            onForward = {
                scope.launch {
                    // The forward target is also capped at pages - 1, while onBack relies on
                    // canGoBack alone.
                    pagerState.animateScrollToPage(
                        page = (pagerState.currentPage + 1).coerceAtMost(pages - 1),
                        animationSpec = tween(
                            PAGE_SCROLL_DURATION_MILLIS,
                            easing = CalendarPageEasing,
                        ),
                    )
                }
            },
            onYearModeToggle = {
                if (yearMode) {
                    // Leaving year mode asks for an unanimated jump to the selected month before
                    // the pager shows again, so it reappears on the month picked in year mode
                    // rather than the last browsed one.
                    pagerState.requestScrollToPage(selectedPage)
                }
                yearMode = !yearMode
            },
            colors = colors,
            textStyle = headerTextStyle,
        )
        // Entering year mode delays both fades by EXPAND_SWAP_DELAY_MILLIS (120 ms); leaving
        // starts them at once. The incoming content fades in linearly over 280 ms while the
        // outgoing fades out over 150 ms.
        AnimatedContent(
            targetState = yearMode,
            contentAlignment = Alignment.Center,
            transitionSpec = {
                val delay = if (targetState) EXPAND_SWAP_DELAY_MILLIS else 0
                fadeIn(
                    animationSpec = tween(
                        durationMillis = FADE_IN_DURATION_MILLIS,
                        delayMillis = delay,
                        easing = LinearEasing,
                    ),
                ) togetherWith fadeOut(
                    animationSpec = tween(
                        durationMillis = FADE_OUT_DURATION_MILLIS,
                        delayMillis = delay,
                        easing = CalendarFadeOutEasing,
                    ),
                )
            },
        ) { targetYearMode ->
            if (targetYearMode) {
                // The box takes the month grid's height, so switching modes keeps the picker's
                // height the same.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(CalendarPickerDefaults.monthHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    // Year-mode picks go to currentOnValueChange directly rather than through
                    // select; the DatePicker gets the bounds converted back from their epoch
                    // values.
                    DatePicker(
                        value = selected,
                        onValueChange = currentOnValueChange,
                        modifier = Modifier.offset(
                            x = 0.dp,
                            y = CalendarPickerDefaults.yearViewOffset,
                        ),
                        minDate = epochDayToCivil(minEpoch),
                        maxDate = epochDayToCivil(maxEpoch),
                    )
                }
            } else {
                // key = { it } keys each page by its index, which maps one-to-one to a month while
                // minDate stays the same.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxWidth(),
                    key = { it },
                ) { page ->
                    val index = minMonth + page
                    // Same split as the header: index 24251 gives year 2020 and month 12.
                    val year = index / 12
                    val month = index % 12 + 1
                    // The semantics overlay sits over the canvas in the same Box; the canvas adds
                    // no semantics of its own, so screen readers see only the overlay's cells.
                    Box(contentAlignment = Alignment.TopStart) {
                        CalendarMonth(
                            year = year,
                            month = month,
                            selected = selected,
                            today = today,
                            minEpoch = minEpoch,
                            maxEpoch = maxEpoch,
                            firstDayOfWeek = firstDayOfWeek,
                            weekdayLabel = weekdayLabel,
                            dayLabel = dayLabel,
                            colors = colors,
                            weekdayTextStyle = weekdayTextStyle,
                            dayTextStyle = dayTextStyle,
                            onDaySelected = select,
                        )
                        CalendarMonthSemantics(
                            year = year,
                            month = month,
                            selectedDate = selected,
                            minEpoch = minEpoch,
                            maxEpoch = maxEpoch,
                            firstDayOfWeek = firstDayOfWeek,
                            dateDescription = dateSemantics,
                            onDaySelected = select,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the title row: back chevron, a clickable month label with a rotating arrow, and forward
 * chevron. In year mode the chevrons fade out and are disabled while the label stays clickable to
 * return to month mode.
 */
@Composable
private fun CalendarPickerHeader(
    label: String,
    yearMode: Boolean,
    canGoBack: Boolean,
    canGoForward: Boolean,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onYearModeToggle: () -> Unit,
    colors: CalendarPickerColors,
    textStyle: TextStyle,
) {
    // One alpha drives both chevrons: fading out uses the 150 ms fade-out curve, fading back in
    // the 280 ms page curve.
    val headerAlpha by animateFloatAsState(
        targetValue = if (yearMode) 0f else 1f,
        animationSpec = if (yearMode) {
            tween(FADE_OUT_DURATION_MILLIS, easing = CalendarFadeOutEasing)
        } else {
            tween(SELECT_DURATION_MILLIS, easing = CalendarPageEasing)
        },
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(CalendarPickerDefaults.headerHeight)
            .padding(horizontal = CalendarPickerDefaults.headerPaddingHorizontal),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CalendarChevronButton(
            forward = false,
            visible = canGoBack,
            enabled = !yearMode,
            fade = { headerAlpha },
            color = colors.headerColor,
            onClick = onBack,
        )
        // Label and arrow share one circle-clipped click target that toggles year mode.
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onYearModeToggle),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = if (yearMode) colors.expandedHeaderColor else colors.headerColor,
                maxLines = 2,
                style = textStyle,
            )
            // The arrow turns 180 degrees in year mode over 400 ms, in step with its colour change
            // below.
            val rotation by animateFloatAsState(
                targetValue = if (yearMode) 180f else 0f,
                animationSpec = tween(
                    durationMillis = ARROW_ROTATE_DURATION_MILLIS,
                    easing = ArrowRotateEasing,
                ),
            )
            val arrowColor = animateColorAsState(
                targetValue = if (yearMode) colors.expandedArrowColor else colors.arrowColor,
                animationSpec = tween(
                    durationMillis = ARROW_ROTATE_DURATION_MILLIS,
                    easing = ArrowRotateEasing,
                ),
            )
            // remember(arrowColor) keeps one draw lambda; reading arrowColor.value inside it means
            // colour changes only redraw, and rotation comes from the modifier rather than the
            // path.
            Canvas(
                modifier = Modifier
                    .size(CalendarPickerDefaults.arrowSize)
                    .rotate(rotation),
                onDraw = remember(arrowColor) {
                    {
                        // ArrowPath is defined in a 16-unit square, so it is scaled by size / 16
                        // from the top-left corner to fill the canvas at any arrowSize.
                        val scaleX = size.width / 16f
                        val scaleY = size.height / 16f
                        withTransform({ scale(scaleX, scaleY, pivot = Offset.Zero) }) {
                            drawPath(ArrowPath, arrowColor.value)
                        }
                    }
                },
            )
        }
        CalendarChevronButton(
            forward = true,
            visible = canGoForward,
            enabled = !yearMode,
            fade = { headerAlpha },
            color = colors.headerColor,
            onClick = onForward,
        )
    }
}

/**
 * Circular chevron that stays in the layout even when hidden, so the label row keeps its position
 * as pages change.
 */
@Composable
private fun CalendarChevronButton(
    forward: Boolean,
    visible: Boolean,
    enabled: Boolean,
    fade: () -> Float,
    color: Color,
    onClick: () -> Unit,
) {
    // mirrored is true when forward differs from right-to-left layout: the back button in LTR and
    // the forward button in RTL draw the path unflipped, the other two draw it mirrored.
    val mirrored = forward != (LocalLayoutDirection.current == LayoutDirection.Rtl)
    Box(
        modifier = Modifier
            .graphicsLayer { alpha = if (visible) fade() else 0f }
            .clip(CircleShape)
            .clickable(enabled = visible && enabled, role = Role.Button, onClick = onClick)
            .semantics {
                // This description applies whether or not the button is visible or enabled.
                contentDescription = if (forward) "Next month" else "Previous month"
            }
            .padding(CalendarPickerDefaults.chevronPadding)
            .size(CalendarPickerDefaults.chevronSize),
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(
            modifier = Modifier.matchParentSize(),
            onDraw = remember(mirrored, color) {
                {
                    // The outer transform mirrors around the box centre and the inner one maps the
                    // 24-unit path space onto the box, so the flip covers the scaled path.
                    withTransform({ scale(if (mirrored) -1f else 1f, 1f, pivot = this.center) }) {
                        withTransform({
                            scale(size.width / 24f, size.height / 24f, pivot = Offset.Zero)
                        }) {
                            // The stroke width is in path units because it is drawn inside the
                            // scale transform, so the line thickens with chevronSize.
                            drawPath(
                                path = ChevronPath,
                                color = color,
                                style = Stroke(width = 1.4f, cap = StrokeCap.Round),
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws one month as a single canvas and turns taps into dates by geometry. The grid has 5 or 6
 * rows of 7 cells, and cell i stands for the date firstEpoch + i - offset.
 */
@Composable
private fun CalendarMonth(
    year: Int,
    month: Int,
    selected: DateValue,
    today: DateValue?,
    minEpoch: Long,
    maxEpoch: Long,
    firstDayOfWeek: Int,
    weekdayLabel: (Int) -> String,
    dayLabel: (Int) -> String,
    colors: CalendarPickerColors,
    weekdayTextStyle: TextStyle,
    dayTextStyle: TextStyle,
    onDaySelected: (DateValue) -> Unit,
) {
    val days = daysInMonth(year, month)
    // offset is the number of leading cells before the 1st: dayOfWeek 1 for the first with
    // firstDayOfWeek 2 gives (1 - 2).mod(7) = 6; mod, unlike %, keeps the result in 0..6.
    val offset = (dayOfWeek(year, month, 1) - firstDayOfWeek).mod(7)
    // Six rows are needed only when leading cells plus days exceed 35: offset 6 with 31 days gives
    // 37, so six rows; offset 0 with 28 days fills four rows yet still draws five.
    val twoExtraRows = offset + days > 35
    // selectedDay and todayDay are null unless that date falls in this month, so other pages draw
    // no selection circle and no today ring.
    val selectedDay = selected.day.takeIf {
        selected.year == year && selected.month == month
    }
    val todayDay = today?.takeIf {
        it.year == year && it.month == month
    }?.day
    val firstEpoch = civilToEpochDay(year, month, 1)
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // selectionAlpha starts at 1, so a page that composes with the selection already set shows it
    // at once without growing in.
    val selectionAlpha = remember { Animatable(1f) }
    val deselectAlpha = remember { Animatable(0f) }
    // Remembers which day this page last showed as selected and which one is fading out, across
    // recompositions.
    val state = remember { SelectionHolder(selectedDay) }

    // Runs when this month's selected day changes. A move to a new non-null day records the old
    // one as fadingDay and grows the new circle in over 280 ms. If there was an old one, it also
    // fades that one out over 150 ms, in a parallel child coroutine. A change to null only updates
    // state.day, so no fade plays when the selection leaves the month.
    LaunchedEffect(selectedDay) {
        val previousSelected = state.day
        state.day = selectedDay
        if (previousSelected != selectedDay && selectedDay != null) {
            state.fadingDay = previousSelected
            launch {
                selectionAlpha.snapTo(0f)
                selectionAlpha.animateTo(
                    1f,
                    tween(SELECT_DURATION_MILLIS, easing = CalendarPageEasing),
                )
            }
            if (previousSelected != null) {
                launch {
                    deselectAlpha.snapTo(1f)
                    deselectAlpha.animateTo(
                        0f,
                        tween(DESELECT_DURATION_MILLIS, easing = CalendarFadeOutEasing),
                    )
                }
            }
        }
    }

    // Index of the cell under an active press; it is read during drawing, so press feedback
    // redraws the canvas without recomposing.
    val pressedCell = remember { mutableStateOf<Int?>(null) }
    val currentOnDaySelected = rememberUpdatedState(onDaySelected)
    val measurer = rememberTextMeasurer(cacheSize = 48)
    // The handler is rebuilt when grid geometry, layout direction or offset change; the callback
    // is reached through rememberUpdatedState, so a new lambda does not rebuild it.
    val tapHandler = remember(
        twoExtraRows,
        rtl,
        currentOnDaySelected,
        firstEpoch,
        offset,
    ) {
        PointerInputEventHandler {
            // Grid cell under the pointer, or null outside the day rows.
            fun cellAt(position: Offset): Int? {
                // The pointer area starts at the top of the weekday row, so positions above the
                // day rows are not cells.
                val y = position.y - CalendarPickerDefaults.weekdayHeight.toPx()
                if (y < 0f) return null
                // Rows use the same height as the drawing; in five-row mode a y just past the
                // fifth row gives row 5 and returns null.
                val row = (y / rowHeightPx(twoExtraRows)).toInt()
                if (row >= if (twoExtraRows) 6 else 5) return null
                // The clamp covers x at the right edge; size is the padded area, the same space
                // the canvas draws in, since pointerInput comes after the padding.
                val column = (position.x / (size.width / 7f)).toInt().coerceIn(0, 6)
                // In RTL the leftmost column on screen is logical column 6, so cell indexes match
                // the mirrored drawing.
                return row * 7 + if (rtl) 6 - column else column
            }
            // onPress marks the cell for the length of the press and clears it on release or
            // cancel; onTap turns the cell into a date, e.g. cell 0 with offset 3 is three days
            // before the 1st, and leaves the range check to the callback.
            detectTapGestures(
                onPress = { position ->
                    pressedCell.value = cellAt(position)
                    tryAwaitRelease()
                    pressedCell.value = null
                },
                onTap = { position ->
                    cellAt(position)?.let { cell ->
                        currentOnDaySelected.value(epochDayToCivil(firstEpoch + cell - offset))
                    }
                },
            )
        }
    }
    // One Canvas draws the weekday row and every day cell of the month.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(CalendarPickerDefaults.monthHeight)
            .padding(horizontal = CalendarPickerDefaults.monthPaddingHorizontal)
            .pointerInput(year, month, offset, twoExtraRows, rtl, block = tapHandler),
        onDraw = remember(
            twoExtraRows,
            firstDayOfWeek,
            measurer,
            weekdayLabel,
            weekdayTextStyle,
            dayTextStyle,
            dayLabel,
            colors,
            firstEpoch,
            offset,
            days,
            minEpoch,
            maxEpoch,
            selectedDay,
            todayDay,
            selectionAlpha,
            deselectAlpha,
            state,
            rtl,
        ) {
            {
                // Column width and row height come from the current size on every draw, matching
                // cellAt in the tap handler.
                val colW = size.width / 7f
                val weekdayH = CalendarPickerDefaults.weekdayHeight.toPx()
                val rowH = rowHeightPx(twoExtraRows)
                val selectRadius = CalendarPickerDefaults.dayCircleDiameter.toPx() / 2f

                fun columnCenter(col: Int): Float {
                    val x = col * colW + colW / 2f
                    // RTL mirrors only x, so column 0 is drawn at the right edge.
                    return if (rtl) size.width - x else x
                }

                for (c in 0 until 7) {
                    // Column c shows weekday ((firstDayOfWeek - 1 + c) % 7) + 1; firstDayOfWeek 2
                    // labels the columns 2 through 7, then 1.
                    val label = weekdayLabel(((firstDayOfWeek - 1 + c) % 7) + 1)
                    val t = measurer.measure(label, weekdayTextStyle)
                    drawText(
                        textLayoutResult = t,
                        color = colors.weekdayColor,
                        topLeft = Offset(
                            columnCenter(c) - t.size.width / 2f,
                            weekdayH / 2f - t.size.height / 2f,
                        ),
                    )
                }
                // Every cell is drawn, including leading and trailing days of the adjacent months.
                val total = if (twoExtraRows) 42 else 35
                for (i in 0 until total) {
                    val col = i % 7
                    val row = i / 7
                    val center = Offset(
                        columnCenter(col),
                        weekdayH + row * rowH + rowH / 2f,
                    )
                    // Leading and trailing cells get real dates from the adjacent months: with
                    // offset 3, cell 0 is firstEpoch - 3 and shows that date's day number in the
                    // disabled colour.
                    val epoch = firstEpoch + (i - offset)
                    val inMonth = i in offset..<offset + days
                    val dayNumber = if (inMonth) i - offset + 1 else epochDayToCivil(epoch).day
                    // The range check uses the cell's own date, so in-month days beyond the bounds
                    // are drawn disabled and get no press circle.
                    val enabled = epoch in minEpoch..maxEpoch
                    val isSelected = inMonth && selectedDay != null && dayNumber == selectedDay
                    val isPressed = pressedCell.value == i
                    var textColor = when {
                        !inMonth || !enabled -> colors.disabledDayColor
                        else -> colors.dayColor
                    }
                    if (isSelected) {
                        // The selected circle grows in with the appear animation and is dimmed while pressed.
                        val selAlpha = (if (isPressed) SELECTED_PRESSED_ALPHA else 1f) * selectionAlpha.value
                        // Radius grows with selectionAlpha: 0 gives 80 % of the full radius, 0.5
                        // gives 90 %, 1 the full radius, while the colour alpha is multiplied by
                        // the same value.
                        drawCircle(
                            color = colors.selectedColor.copy(
                                alpha = colors.selectedColor.alpha * selAlpha,
                            ),
                            radius = selectRadius * (0.8f + 0.2f * selectionAlpha.value),
                            center = center,
                        )
                        textColor = colors.onSelectedColor
                    } else if (isPressed) {
                        // Pressed feedback only on selectable days of this month.
                        if (inMonth && enabled) {
                            drawCircle(color = colors.pressedColor, radius = selectRadius, center = center)
                        }
                    } else if (inMonth) {
                        // The previously selected day fades out.
                        val previousSelected = state.fadingDay
                        // The fading circle is drawn only on a day that is neither selected nor
                        // pressed, is in range, and only while deselectAlpha is above 0.
                        if (
                            previousSelected != null &&
                            dayNumber == previousSelected &&
                            deselectAlpha.value > 0f &&
                            enabled
                        ) {
                            drawCircle(
                                color = colors.selectedColor.copy(
                                    alpha = colors.selectedColor.alpha * deselectAlpha.value,
                                ),
                                radius = selectRadius,
                                center = center,
                            )
                        }
                    }
                    // Today's ring and colour show only when today is not the selected day, so
                    // selected text keeps onSelectedColor; the ring is drawn after any press fill,
                    // so it stays visible on a pressed today cell.
                    if (inMonth && todayDay != null && dayNumber == todayDay && !isSelected) {
                        textColor = colors.todayColor
                        drawCircle(
                            color = colors.todayColor,
                            radius = selectRadius,
                            center = center,
                            style = Stroke(width = CalendarPickerDefaults.todayStrokeWidth.toPx()),
                        )
                    }
                    // The measurer keeps recently measured label and style pairs, so redrawing the
                    // same month reuses their layouts.
                    val t = measurer.measure(dayLabel(dayNumber), dayTextStyle)
                    drawText(
                        textLayoutResult = t,
                        color = textColor,
                        topLeft = Offset(
                            center.x - t.size.width / 2f,
                            center.y - t.size.height / 2f,
                        ),
                    )
                }
            }
        },
    )
}

/**
 * Invisible semantics overlay over the month's cells: one button per grid cell.
 * Only days inside [minEpoch]..[maxEpoch] are clickable; the rest are announced
 * as disabled.
 */
@Composable
private fun CalendarMonthSemantics(
    year: Int,
    month: Int,
    selectedDate: DateValue,
    minEpoch: Long,
    maxEpoch: Long,
    firstDayOfWeek: Int,
    dateDescription: (DateValue) -> String,
    onDaySelected: (DateValue) -> Unit,
) {
    // Offset, row count, first epoch and row height are computed exactly as in CalendarMonth, so
    // each invisible cell lies over the drawn cell for the same date.
    val days = daysInMonth(year, month)
    val offset = (dayOfWeek(year, month, 1) - firstDayOfWeek).mod(7)
    val firstEpoch = civilToEpochDay(year, month, 1)
    val selectedEpoch = civilToEpochDay(selectedDate.year, selectedDate.month, selectedDate.day)
    val twoExtraRows = offset + days > 35
    val weekCount = if (twoExtraRows) 6 else 5
    // Same sum as rowHeightPx: five-row months add fiveRowExtraHeight to every row.
    val cellHeight = CalendarPickerDefaults.dayHeight +
        if (twoExtraRows) 0.dp else CalendarPickerDefaults.fiveRowExtraHeight
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = CalendarPickerDefaults.monthPaddingHorizontal)
            .padding(top = CalendarPickerDefaults.weekdayHeight),
        horizontalAlignment = Alignment.Start,
    ) {
        repeat(weekCount) { week ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cellHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Row lays cells out from start to end, so in RTL cell 0 lands on the right,
                // matching the canvas mirroring.
                repeat(7) { i ->
                    val epoch = firstEpoch + (week * 7 + i - offset)
                    val valid = epoch in minEpoch..maxEpoch
                    // Each cell's modifier is rebuilt only when its date, the selection, its
                    // validity or a callback changes.
                    val semanticsModifier = remember(
                        epoch,
                        selectedEpoch,
                        valid,
                        dateDescription,
                        onDaySelected,
                    ) {
                        Modifier
                            .semantics(mergeDescendants = false) {
                                // Leading and trailing cells describe their full adjacent-month
                                // dates, the same dates the canvas shows.
                                val date = epochDayToCivil(epoch)
                                contentDescription = dateDescription(date)
                                selected = epoch == selectedEpoch
                                role = Role.Button
                                if (valid) {
                                    // Returning true reports the action as handled; out-of-range
                                    // cells get no click action and are marked disabled.
                                    onClick(label = null) {
                                        onDaySelected(date)
                                        true
                                    }
                                } else {
                                    disabled()
                                }
                            }
                    }
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .then(semanticsModifier),
                    )
                }
            }
        }
    }
}

/**
 * Cubic Bézier curves: one for page scrolls and selection growth, one for fade-outs, one for the
 * header arrow's rotation.
 */
private val CalendarPageEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
private val CalendarFadeOutEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
private val ArrowRotateEasing = CubicBezierEasing(0.133f, 0f, 0.3f, 1f)

/**
 * Five-row months get taller rows: dayHeight plus fiveRowExtraHeight, while six-row months use
 * dayHeight alone. Both hit testing and drawing call this; CalendarMonthSemantics repeats the sum
 * in dp.
 */
private fun Density.rowHeightPx(sixRows: Boolean): Float = (CalendarPickerDefaults.dayHeight +
        if (sixRows) 0.dp else CalendarPickerDefaults.fiveRowExtraHeight).toPx()

/**
 * Tween durations in milliseconds for the animations above.
 */
private const val PAGE_SCROLL_DURATION_MILLIS = 300
private const val SELECT_DURATION_MILLIS = 280
private const val DESELECT_DURATION_MILLIS = 150
private const val EXPAND_SWAP_DELAY_MILLIS = 120
private const val FADE_OUT_DURATION_MILLIS = 150
private const val FADE_IN_DURATION_MILLIS = 280
private const val ARROW_ROTATE_DURATION_MILLIS = 400

/**
 * Multiplier on the selected circle's alpha while its cell is pressed, applied on top of
 * selectionAlpha.
 */
private const val SELECTED_PRESSED_ALPHA = 0.6901961f

/**
 * Zero-based count of months: (2024, 1) gives 24288, and dividing by 12 and taking the remainder
 * plus one recovers the year and month.
 */
private fun monthIndex(year: Int, month: Int): Int = year * 12 + month - 1

// Chevron stroke in a 24×24 viewport.
private val ChevronPath: Path = Path().apply {
    // The path is left open and is only ever stroked.
    moveTo(13.84f, 5.636f)
    lineTo(7.829f, 11.646f)
    cubicTo(
        7.634f, 11.842f,
        7.634f, 12.158f,
        7.829f, 12.354f,
    )
    lineTo(13.84f, 18.364f)
}

// Filled drop-down arrow in a 16×16 viewport.
private val ArrowPath: Path = Path().apply {
    moveTo(4.1f, 5.5f)
    lineTo(11.9f, 5.5f)
    quadraticTo(12.5f, 5.5f, 12.5f, 6.1f)
    quadraticTo(12.5f, 6.3f, 12.37f, 6.48f)
    lineTo(8.58f, 11.22f)
    quadraticTo(8.03f, 11.72f, 7.47f, 11.22f)
    lineTo(3.63f, 6.48f)
    quadraticTo(3.37f, 5.95f, 3.72f, 5.63f)
    quadraticTo(3.9f, 5.5f, 4.1f, 5.5f)
    // close() makes a closed outline, which drawPath fills with its default style.
    close()
}
