/*
 * Draws a wheel-style number picker on a single Box canvas and turns touch, long-press, fling
 * and accessibility input into value changes. One unbounded Animatable holds the continuous page
 * position: gestures, taps, steps and flings all move it through `launchAnimation`, which keeps at
 * most one job driving it. A long-lived snapshotFlow collector watches that position and reports
 * values. An external-value effect snaps the page back only when no press or animation is running.
 * Drawing reads the position in the draw phase, so the rows repaint every frame without
 * recomposing. Public helpers map speed to haptic strength, model fling decay, quantise distances,
 * apply value hysteresis and draw the band dividers.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.rememberCouiScaledHaptic

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Minimum interval between two haptic ticks. */
internal val NumberPickerHapticInterval = 25.milliseconds

// --- Haptic intensity mapping ---
private const val NumberPickerHapticMaxIntensity = 100f
/**
 * The haptic intensity scale is 50 at zero speed up to 100 at the maximum velocity, divided by 100
 * in `numberPickerHapticIntensity`.
 */
private const val NumberPickerHapticMinIntensity = 50f
/**
 * The hysteresis margin: the position must pass the reported index by more than 0.95 of a row
 * before the index changes.
 */
private const val NumberPickerValueChangeThreshold = 0.95f

// --- Fling decay ---
private const val NumberPickerScrollFriction = 0.015f
/**
 * The fling velocities are in pixels per second before scaling; `NumberPicker` multiplies both by
 * a density-derived factor before use.
 */
internal val NumberPickerMinFlingVelocity = 750f
internal val NumberPickerMaxFlingVelocity = 5000f

internal val NumberPickerFlingVelocityRatio = 1.6f

// --- Animation timings ---
private const val NumberPickerSnapDurationMillis = 300

// --- Easings ---
private val NumberPickerSnapEasing = CubicBezierEasing(0f, 0f, .4f, 1f)
/**
 * Used by both tap steps and flings, so a stepped move and a flung move decelerate with the same
 * curve.
 */
private val NumberPickerFlingEasing = CubicBezierEasing(0f, .23f, .1f, 1f)

// --- Layout ---
/** Distance from the viewport centre to the selection-band edge. */
private val NumberPickerBandHalfHeight = 24.dp

/** Width reserved for the selected value before the unit. */
private val NumberPickerSelectedValueWidth = 18.dp
/**
 * The unit label sits this far past the reserved value width, measured from the horizontal centre.
 */
private val NumberPickerUnitMarginStart = 4.dp
private val NumberPickerUnitMarginBottom = 2.dp
/**
 * The ignored row is drawn as two bars of this size at full scale, shrunk toward the
 * unselected-to-selected size ratio off centre.
 */
private val NumberPickerIgnoreBarWidth = 17.67.dp
private val NumberPickerIgnoreBarHeight = 1.67.dp
private val NumberPickerIgnoreBarSpacing = 4.67.dp
/**
 * Spoken instead of a label when the ignored value is selected.
 */
private const val NumberPickerIgnoredDescription = "--"

private val NumberPickerDividerThickness = 0.33.dp
/**
 * Default horizontal inset applied to both ends of each divider line.
 */
internal val NumberPickerDividerInset = 16.dp

/**
 * Renders `range` (plus an optional trailing "ignored" slot) as a wheel of `visibleItemCount` rows
 * of `itemHeight`, with the current value centred in a band. The caller owns `value` and receives
 * new ones through `onValueChange`. Wrapping only takes effect when the range has more values than
 * visible rows. Requires an odd `visibleItemCount` of at least 3 and a non-empty range, and throws
 * otherwise.
 */
@Composable
fun NumberPicker(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    range: IntRange = 0..10,
    label: (Int) -> String = Int::toString,
    unit: String = "",
    visibleItemCount: Int = 3,
    wrapAround: Boolean = true,
    ignorable: Boolean = false,
    longPressStepInterval: Long = NumberPickerDefaults.LongPressStepInterval,
    colors: NumberPickerColors = NumberPickerDefaults.colors(),
    textStyle: TextStyle = COUITheme.textStyles.headlineM,
    selectedTextSize: Dp = NumberPickerDefaults.SelectedTextSize,
    unselectedTextSize: Dp = NumberPickerDefaults.UnselectedTextSize,
    itemHeight: Dp = NumberPickerDefaults.ItemHeight,
) {
    require(visibleItemCount % 2 == 1 && visibleItemCount >= 3) {
        // An odd count keeps the selected row centred.
        "visibleItemCount must be odd and at least 3, but was $visibleItemCount"
    }
    // An empty range would give a row count of zero or less, breaking the index mapping and the
    // modular wrapping below.
    require(!range.isEmpty()) { "range must not be empty" }

    // Ignored occupies an extra trailing position beyond the value range, so `value ==
    // range.first + k` still maps to position `k`. `ignoredIndex == -1` disables the feature.
    val rangeCount = range.last - range.first + 1
    // Example: range 0..10 with `ignorable` gives rangeCount 11, itemCount 12 and ignoredIndex 11;
    // without it, itemCount stays 11.
    val itemCount = rangeCount + if (ignorable) 1 else 0
    val ignoredIndex = if (ignorable) rangeCount else -1
    // Ignored is recognised only when the feature is on; otherwise an `IgnoredValue` input is
    // clamped like any other value.
    val isIgnored = ignorable && value == NumberPickerDefaults.IgnoredValue

    // An out-of-range value is clamped into the range; the caller's own state is untouched.
    val valueIndex = if (isIgnored) ignoredIndex else
        (value.coerceIn(range) - range.first)
    // Without wrapping the index is clamped to `[0, itemCount - 1]`; with wrapping it is modular.
    val canWrapNow = wrapAround && rangeCount > visibleItemCount

    // These are read later through rememberUpdatedState, so swapping them does not restart the
    // position collector.
    val performHaptic = rememberCouiScaledHaptic()
    val playClick = rememberNumberPickerClickSound()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Unbounded: position accumulates across wraps and is only displayed modulo the item count.
    val animatable = remember { Animatable(valueIndex.toFloat()) }
    // Keeps the index last reported to the caller; the sync effect and `settle` compare against
    // `tracker.reported` to decide whether to rebase.
    val tracker = remember { NumberPickerTracker(valueIndex) }
    // Set while a pointer is down, so the external-value sync below leaves the page alone.
    val pressed = remember { mutableStateOf(false) }
    // The job currently driving `animatable`; an active job marks the page as moving so external
    // value syncs are deferred.
    val animationJob = remember { mutableStateOf<Job?>(null) }

    val latestOnValueChange = rememberUpdatedState(onValueChange)
    val latestPerformHaptic = rememberUpdatedState(performHaptic)
    val latestPlayClick = rememberUpdatedState(playClick)

    // The fling thresholds scale with screen density, so the same physical swipe speed behaves
    // alike on different screens.
    val k = numberPickerVelocityScale(density.density)
    val minFlingVelocity = NumberPickerMinFlingVelocity * k
    val maxFlingVelocity = NumberPickerMaxFlingVelocity * k

    // Read by the long-lived collector below, so they must be state reads, not captured values.
    val latestCanWrap = rememberUpdatedState(canWrapNow)
    val latestItemCount = rememberUpdatedState(itemCount)
    // The row height in pixels is handed to the collector as state, so density or item-height
    // changes reach it without restarting it.
    val latestRowPx = rememberUpdatedState(with(density) { itemHeight.toPx() })
    val latestMaxFlingVelocity = rememberUpdatedState(maxFlingVelocity)
    val latestIgnoredIndex = rememberUpdatedState(ignoredIndex)
    val latestRangeStart = rememberUpdatedState(range.first)
    val latestStepInterval = rememberUpdatedState(longPressStepInterval)

    // External value change while no press or animation is running: snap the page to the new
    // index, but only if the reported index or the resting position has drifted from it.
    LaunchedEffect(valueIndex, itemCount, canWrapNow) {
        // Snapping while a finger is down or an animation runs would yank the page away from the
        // user's motion.
        val animation = animationJob.value
        val moving = pressed.value || (animation != null && animation.isActive)
        if (!moving &&
            (wrapIndex(latestCanWrap, latestItemCount, tracker.reported) != valueIndex ||
                animatable.value != valueIndex.toFloat())
        ) {
            // The snap runs inside the rebase block, so the tracker and the page move to the new
            // index together.
            tracker.rebase(valueIndex) { animatable.snapTo(valueIndex.toFloat()) }
        }
    }

    // A single collector follows the page position for every kind of motion and reports values.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this collector starts once and sees later parameter changes only
        // through the State holders passed in.
        val collector = NumberPickerPositionCollector(
            position = animatable,
            tracker = tracker,
            latestRowPx = latestRowPx,
            latestMaxFlingVelocity = latestMaxFlingVelocity,
            latestPerformHaptic = latestPerformHaptic,
            latestPlayClick = latestPlayClick,
            latestOnValueChange = latestOnValueChange,
            latestCanWrap = latestCanWrap,
            latestItemCount = latestItemCount,
            latestIgnoredIndex = latestIgnoredIndex,
            latestRangeStart = latestRangeStart,
        )
        // snapshotFlow emits only when the read position changes, so every frame of a drag, fling
        // or step reaches the collector.
        snapshotFlow { animatable.value }.collect(collector)
    }

    // Each drawn row is measured in both styles, and up to visibleItemCount + 3 rows are drawn, so
    // with 3 visible rows the cache holds (6 × 2) + 2 = 14 layouts.
    val textMeasurer = rememberTextMeasurer(cacheSize = ((visibleItemCount + 3) * 2) + 2)
    val scaledTextStyle = remember(textStyle) {
        // A null weight falls back to Medium, and line height is cleared so the baseline maths
        // below is not shifted by extra leading.
        textStyle.copy(
            fontWeight = textStyle.fontWeight ?: FontWeight.Medium,
            lineHeight = TextUnit.Unspecified,
        )
    }
    val selectedText = remember(scaledTextStyle, selectedTextSize, density) {
        scaledTextStyle.copy(fontSize = with(density) { selectedTextSize.toSp() })
    }
    val unselectedText = remember(scaledTextStyle, unselectedTextSize, density) {
        scaledTextStyle.copy(fontSize = with(density) { unselectedTextSize.toSp() })
    }
    val unitText = remember(density) {
        TextStyle(
            fontSize = with(density) { NumberPickerDefaults.UnitTextSize.toSp() },
            fontWeight = FontWeight.Normal,
        )
    }
    // The baseline of every row is placed at rowY minus this offset, so both text sizes share one
    // baseline derived from the unselected size.
    val rowTextCenterOffset = remember(unselectedTextSize, density) {
        val rowTextFontTopBottom = numberPickerFontTopBottom(
            with(density) { unselectedTextSize.toPx() },
        )
        (rowTextFontTopBottom[0] + rowTextFontTopBottom[1]) / 2f
    }
    val selectedTextColor = colors.selectedTextColor
    val unselectedTextColor = colors.unselectedTextColor
    val labelState = rememberUpdatedState(label)
    // Direction only affects the unit label, which is mirrored across the width in RTL; value rows
    // are always centred.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    val semanticsDescription =
        if (isIgnored) NumberPickerIgnoredDescription else label(value.coerceIn(range))
    // A Box takes the minimum width it is given, so the wheel is MinWidth wide without a width
    // from the caller (a Spacer would measure 0 wide inside it).
    Box(
        modifier
            .widthIn(min = NumberPickerDefaults.MinWidth)
            .height(visibleItemCount * itemHeight)
            .clipToBounds()
            .semantics(mergeDescendants = false) {
                // Example: value 5 in 0..10 reads "5, 0 - 10".
                contentDescription = "$semanticsDescription, ${range.first} - ${range.last}"
                // Accessibility adjustment is offered only while the picker is enabled.
                if (enabled) {
                    // Progress is expressed in row indices, not values: for 12 items the range is
                    // 0..11 with 10 intermediate steps, since `steps` excludes the two endpoints.
                    progressBarRangeInfo =
                        ProgressBarRangeInfo(
                            current = valueIndex.toFloat(),
                            range = 0f..(itemCount - 1).toFloat(),
                            steps = (itemCount - 2).coerceAtLeast(0),
                        )
                    // The requested index is rounded and clamped, then converted to a relative
                    // step from the current index, so wrapping and settling follow the same path
                    // as a tap.
                    setProgress { target ->
                        val targetIndex = target.roundToInt().coerceIn(0, itemCount - 1)
                        if (targetIndex != valueIndex) {
                            step(
                                animatable = animatable,
                                animationJob = animationJob,
                                canWrap = latestCanWrap,
                                itemCount = latestItemCount,
                                tracker = tracker,
                                scope = scope,
                                delta = targetIndex - valueIndex,
                            )
                        }
                        // The request is always reported as handled, even when the target equals
                        // the current index and nothing moves.
                        true
                    }
                }
            }
            .then(
                if (enabled) {
                    // The gesture coroutine restarts when visibleItemCount or density changes; the
                    // fling limits captured here depend on density, while the other changing
                    // inputs arrive as State.
                    Modifier.pointerInput(visibleItemCount, density) {
                        val touchSlop = viewConfiguration.touchSlop
                        val longPressTimeoutMillis =
                            viewConfiguration.longPressTimeoutMillis
                        awaitEachGesture {
                            numberPickerGesture(
                                visibleItemCount = visibleItemCount,
                                scope = scope,
                                animatable = animatable,
                                touchSlop = touchSlop,
                                maxFlingVelocity = maxFlingVelocity,
                                minFlingVelocity = minFlingVelocity,
                                longPressTimeoutMillis = longPressTimeoutMillis,
                                pressed = pressed,
                                animationJob = animationJob,
                                canWrap = latestCanWrap,
                                itemCount = latestItemCount,
                                tracker = tracker,
                                stepInterval = latestStepInterval,
                                density = density,
                            )
                        }
                    }
                } else {
                    // When disabled no pointer handler is installed, so the page only moves
                    // through external value changes.
                    Modifier
                },
            )
            .drawBehind {
                // Reading `animatable.value` inside the draw lambda invalidates only drawing, so
                // each animation frame repaints without recomposing.
                drawNumberPickerRows(
                    textMeasurer = textMeasurer,
                    position = animatable.value,
                    visibleItemCount = visibleItemCount,
                    itemCount = itemCount,
                    ignoredIndex = ignoredIndex,
                    wrap = canWrapNow,
                    labelOf = { i -> labelState.value(range.first + i) },
                    unit = unit,
                    isRtl = isRtl,
                    selectedStyle = selectedText,
                    unselectedStyle = unselectedText,
                    unitStyle = unitText,
                    fontCenter = rowTextCenterOffset,
                    ignoreBarScale = unselectedTextSize / selectedTextSize,
                    selectedColor = selectedTextColor,
                    unselectedColor = unselectedTextColor,
                )
            },
    )
}

/**
 * Example with 12 items: index -1 becomes 11 when wrapping, and 0 when not.
 */
internal fun wrapIndex(
    canWrap: State<Boolean>,
    itemCount: State<Int>,
    i: Int,
): Int = if (canWrap.value) i.mod(itemCount.value) else i.coerceIn(0, itemCount.value - 1)

/** Clamp a continuous page position to the non-wrapping gesture bounds. */
internal fun clampPosition(
    canWrap: State<Boolean>,
    itemCount: State<Int>,
    targetPosition: Float,
): Float =
    if (canWrap.value) {
        targetPosition
    } else {
        // Example with 12 items: a drag to -0.7 stops at 0.0 and one to 11.4 stops at 11.0.
        targetPosition.coerceIn(0f, (itemCount.value - 1).toFloat())
    }

/** Map a (wrapped) page index to its value. */
internal fun valueAt(ignoredIndex: State<Int>, rangeStart: State<Int>, i: Int): Int =
    if (i == ignoredIndex.value) NumberPickerDefaults.IgnoredValue
    else rangeStart.value + i

/**
 * Handles one pointer gesture: dragging moves the page and flings or settles on release, a tap on
 * a row off the centre steps to it, and holding such a row keeps stepping toward it.
 */
private suspend fun AwaitPointerEventScope.numberPickerGesture(
    visibleItemCount: Int,
    scope: CoroutineScope,
    animatable: Animatable<Float, AnimationVector1D>,
    touchSlop: Float,
    maxFlingVelocity: Float,
    minFlingVelocity: Float,
    longPressTimeoutMillis: Long,
    pressed: MutableState<Boolean>,
    animationJob: MutableState<Job?>,
    canWrap: State<Boolean>,
    itemCount: State<Int>,
    tracker: NumberPickerTracker,
    stepInterval: State<Long>,
    density: Density,
) {
    // `requireUnconsumed = false` lets a down already consumed by another handler still start a
    // gesture here.
    val down = awaitFirstDown(requireUnconsumed = false)
    pressed.value = true
    // Touching the wheel stops any running fling or step, and the start position below is read
    // after the stop, where the page came to rest.
    animationJob.value?.cancel()
    val rowPx = size.height.toFloat() / visibleItemCount
    // Rows above the centre step backwards, rows below step forwards.
    val tapDelta = ((down.position.y - size.height / 2f) / rowPx).roundToInt()
    val velocityTracker = VelocityTracker()
    velocityTracker.addPosition(down.uptimeMillis, down.position)
    val startPosition = animatable.value
    var dragging = false
    var repeating = false
    var deadline = down.uptimeMillis + longPressTimeoutMillis
    var now = down.uptimeMillis
    try {
        while (true) {
            // The timeout is only armed for an off-centre press that has not become a drag; the
            // first wait is the long-press timeout, and each later wait is the step interval.
            val event = if (!dragging && tapDelta != 0) {
                withTimeoutOrNull((deadline - now).coerceAtLeast(0L)) { awaitPointerEvent() }
            } else {
                awaitPointerEvent()
            }
            if (event == null) {
                // No event before the timeout means the finger is being held: step one row toward
                // the pressed row and keep repeating until release.
                repeating = true
                step(animatable, animationJob, canWrap, itemCount, tracker, scope, tapDelta.sign)
                now = deadline
                deadline += stepInterval.value
                continue
            }
            // A frame without the original pointer ends the gesture as if released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            now = change.uptimeMillis
            velocityTracker.addPosition(change.uptimeMillis, change.position)
            if (!change.pressed) break
            val dy = change.position.y - down.position.y
            // Once repeating has started, moving the finger never turns the press into a drag.
            if (!dragging && !repeating && abs(dy) > touchSlop) {
                dragging = true
            }
            if (dragging) {
                change.consume()
                // Dragging down moves to earlier rows: from startPosition 4.0, dy of 96 px with 48
                // px rows targets 2.0.
                val target = clampPosition(canWrap, itemCount, startPosition - dy / rowPx)
                // Each drag frame replaces the previous job, so `animationJob` stays active during
                // the drag and blocks external syncs.
                launchAnimation(scope, animationJob) { animatable.snapTo(target) }
            }
        }
    } finally {
        // Runs even if the gesture coroutine is cancelled, so `pressed` can never stay stuck at
        // true.
        pressed.value = false
    }
    when {
        dragging -> {
            // Velocity is clamped to ±maxFlingVelocity; below minFlingVelocity the release settles
            // on the nearest row instead of flinging.
            val velocity = velocityTracker.calculateVelocity().y
                .coerceIn(-maxFlingVelocity, maxFlingVelocity)
            if (abs(velocity) >= minFlingVelocity) {
                fling(
                    density = density,
                    canWrap = canWrap,
                    itemCount = itemCount,
                    animatable = animatable,
                    tracker = tracker,
                    scope = scope,
                    animationJob = animationJob,
                    velocity = velocity,
                    rowPx = rowPx,
                    position = animatable.value,
                )
            } else {
                launchAnimation(scope, animationJob) { settle(animatable, tracker, canWrap, itemCount) }
            }
        }
        // A quick tap on an off-centre row steps by its full offset; a release after repeating
        // does not add another step.
        !repeating && tapDelta != 0 ->
            step(animatable, animationJob, canWrap, itemCount, tracker, scope, tapDelta)
        // The last repeat step is still moving and settles on its own when it finishes.
        repeating && animationJob.value?.isActive == true -> Unit
        else -> launchAnimation(scope, animationJob) { settle(animatable, tracker, canWrap, itemCount) }
    }
}

/**
 * Animate the page to the nearest integer row (clamped when not wrapping), then rebase the page
 * onto the wrapped index unless it already rests there.
 */
internal suspend fun settle(
    animatable: Animatable<Float, AnimationVector1D>,
    tracker: NumberPickerTracker,
    canWrap: State<Boolean>,
    itemCount: State<Int>,
) {
    // Example: a page at 4.6 rounds to 5.0; without wrapping, -1.2 rounds to -1 and is clamped to
    // 0.0.
    val integer = clampPosition(
        canWrap = canWrap,
        itemCount = itemCount,
        targetPosition = animatable.value.roundToInt().toFloat(),
    )
    if (animatable.value != integer) {
        animatable.animateTo(
            integer,
            tween(durationMillis = NumberPickerSnapDurationMillis, easing = NumberPickerSnapEasing),
        )
    }
    // The index is taken from the resting position.
    val index = wrapIndex(canWrap, itemCount, animatable.value.roundToInt())
    // A rebase is skipped when both the page and the tracker already match, so settling in place
    // does not snap or report again.
    if (animatable.value != index.toFloat() || tracker.reported != index) {
        tracker.rebase(index) { animatable.snapTo(index.toFloat()) }
    }
}

/** Cancel the page's current animation and run `block` in its place. */
internal fun launchAnimation(
    scope: CoroutineScope,
    job: MutableState<Job?>,
    block: suspend () -> Unit,
) {
    // Cancelling first means only one job ever drives the page, and the running state seen by
    // `step` and the sync effect refers to that job alone.
    job.value?.cancel()
    job.value = scope.launch { block() }
}

/**
 * Move by `delta` rows and settle. While an animation is running, the step counts from its target
 * rather than from the current position.
 */
internal fun step(
    animatable: Animatable<Float, AnimationVector1D>,
    animationJob: MutableState<Job?>,
    canWrap: State<Boolean>,
    itemCount: State<Int>,
    tracker: NumberPickerTracker,
    scope: CoroutineScope,
    delta: Int,
) {
    val runningJob = animationJob.value
    // Quick repeated taps accumulate: two taps on the next row while animating from 3 toward 4 aim
    // at 5, not at 4 again.
    val anchor = if (runningJob != null && runningJob.isActive) {
        animatable.targetValue
    } else {
        animatable.value
    }
    val target = clampPosition(
        canWrap = canWrap,
        itemCount = itemCount,
        targetPosition = anchor.roundToInt() + delta.toFloat(),
    )
    launchAnimation(scope, animationJob) {
        animatable.animateTo(
            target,
            tween(
                durationMillis = NumberPickerSnapDurationMillis,
                easing = NumberPickerFlingEasing,
            ),
        )
        // Settling after the tween snaps a wrapped position back into range and hands the new
        // index to the tracker.
        settle(
            animatable = animatable,
            tracker = tracker,
            canWrap = canWrap,
            itemCount = itemCount,
        )
    }
}

/**
 * Decay the given fling velocity, quantise the distance to rows, animate to the resulting integer
 * row and settle there.
 */
internal fun fling(
    density: Density,
    canWrap: State<Boolean>,
    itemCount: State<Int>,
    animatable: Animatable<Float, AnimationVector1D>,
    tracker: NumberPickerTracker,
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    velocity: Float,
    rowPx: Float,
    position: Float,
) {
    // The decay distance is converted to rows and, when more than one row, cut down to whole rows;
    // the duration of the decay becomes the tween length.
    val decayResult = numberPickerFling(velocity, density.density)
    val rows = numberPickerQuantisedRows(distance = decayResult.distance, rowPx = rowPx)
    val target = clampPosition(
        canWrap = canWrap,
        itemCount = itemCount,
        targetPosition = (position - velocity.sign * rows).roundToInt().toFloat(),
    )
    launchAnimation(scope, animationJob) {
        if (animatable.value != target) {
            animatable.animateTo(
                targetValue = target,
                animationSpec = tween(
                    durationMillis = decayResult.durationMillis.coerceAtLeast(1),
                    easing = NumberPickerFlingEasing,
                ),
            )
        }
        settle(animatable, tracker, canWrap, itemCount)
    }
}

private fun DrawScope.drawNumberPickerRows(
    textMeasurer: TextMeasurer,
    position: Float,
    visibleItemCount: Int,
    itemCount: Int,
    ignoredIndex: Int,
    wrap: Boolean,
    labelOf: (Int) -> String,
    unit: String,
    isRtl: Boolean,
    selectedStyle: TextStyle,
    unselectedStyle: TextStyle,
    unitStyle: TextStyle,
    fontCenter: Float,
    ignoreBarScale: Float,
    selectedColor: Color,
    unselectedColor: Color,
) {
    // Row height here comes from the drawn size, so the drawing follows whatever height the layout
    // actually gave the Box.
    val pickerRowPx = size.height / visibleItemCount
    val centerY = size.height / 2f
    val bandTop = centerY - NumberPickerBandHalfHeight.toPx()
    val bandBottom = centerY + NumberPickerBandHalfHeight.toPx()
    val radius = visibleItemCount / 2

    // One extra row on each side covers partly visible rows: position 4.3 with radius 1 draws j
    // from 2 to 7.
    for (j in (floor(position).toInt() - radius - 1)..(ceil(position).toInt() + radius + 1)) {
        // Without wrapping, positions outside 0 until itemCount are left empty instead of
        // repeating values.
        val index = if (wrap) j.mod(itemCount) else if (j in 0 until itemCount) j else continue
        // Rows are placed by their distance from the continuous position, so row 5 at position 4.3
        // sits 0.7 rows below the centre.
        val rowY = centerY + (j - position) * pickerRowPx
        if (index == ignoredIndex) {
            drawIgnoreBars(
                rowY = rowY,
                offsetRows = (rowY - centerY) / pickerRowPx,
                scale = ignoreBarScale,
                color = unselectedColor,
            )
        } else {
            val label = labelOf(index)
            val unselected = measureRow(textMeasurer, label, unselectedStyle)
            val selected = measureRow(textMeasurer, label, selectedStyle)
            // Passing textTop − firstBaseline as topLeft puts each layout's baseline exactly at
            // textTop, whatever its font size.
            val textTop = rowY - fontCenter

            // Unselected style outside the selection band, selected style inside it.
            clipRect(left = 0f, top = bandTop, right = size.width, bottom = bandBottom, clipOp = ClipOp.Difference) {
                drawText(
                    textLayoutResult = unselected,
                    color = unselectedColor,
                    topLeft = Offset(
                        rowTextX(unselected),
                        textTop - unselected.firstBaseline,
                    ),
                )
            }
            clipRect(left = 0f, top = bandTop, right = size.width, bottom = bandBottom, clipOp = ClipOp.Intersect) {
                drawText(
                    textLayoutResult = selected,
                    color = selectedColor,
                    topLeft = Offset(
                        rowTextX(selected),
                        textTop - selected.firstBaseline,
                    ),
                )
            }
        }
    }

    // The unit stays fixed beside the centre band in the selected colour while the rows scroll
    // past it.
    if (unit.isNotEmpty()) {
        val unitBaseline = centerY - fontCenter - NumberPickerUnitMarginBottom.toPx()
        val measured = measureRow(textMeasurer, unit, unitStyle)
        // Example: the unit starts 9 dp + 4 dp = 13 dp right of the horizontal centre, just past
        // half the reserved value width.
        val unitLeft = size.width / 2f + (NumberPickerSelectedValueWidth / 2f + NumberPickerUnitMarginStart).toPx()
        // In RTL the start edge is mirrored across the width, so the unit ends 13 dp left of the
        // centre.
        val x = if (isRtl) size.width - unitLeft - measured.size.width else unitLeft
        drawText(
            textLayoutResult = measured,
            color = selectedColor,
            topLeft = Offset(x, unitBaseline - measured.firstBaseline),
        )
    }
}

/** Two bars side by side for the ignored row, shrinking toward `scale` away from the centre. */
private fun DrawScope.drawIgnoreBars(rowY: Float, offsetRows: Float, scale: Float, color: Color) {
    val distance = abs(offsetRows)
    // The scale falls linearly over the first half row: with scale 0.6 and distance 0.25, the
    // effective scale is 1 − 0.4 × 2 × 0.25 = 0.8; beyond half a row it stays 0.6.
    val effectiveScale = if (distance < 0.5f) 1f - (1f - scale) * 2f * distance else scale
    val barWidth = NumberPickerIgnoreBarWidth.toPx() * effectiveScale
    val barHeight = NumberPickerIgnoreBarHeight.toPx() * effectiveScale
    // This is the distance between bar centres (one bar width plus the gap), so the ±0.5 offsets
    // place the bars symmetrically about the centre.
    val spacing = (NumberPickerIgnoreBarWidth + NumberPickerIgnoreBarSpacing).toPx() * effectiveScale
    for (sign in floatArrayOf(-0.5f, 0.5f)) {
        val x = size.width / 2f + sign * spacing - barWidth / 2f
        drawRect(
            color = color,
            topLeft = Offset(x, rowY - barHeight / 2f),
            size = Size(barWidth, barHeight),
        )
    }
}

/**
 * Single-line, non-wrapping measurement keeps every label on one line regardless of the canvas
 * width.
 */
private fun measureRow(textMeasurer: TextMeasurer, text: String, style: TextStyle) =
    textMeasurer.measure(text, style, softWrap = false, maxLines = 1)

private fun DrawScope.rowTextX(textLayoutResult: TextLayoutResult): Float =
    if (textLayoutResult.size.width >= size.width) {
        0f
    } else {
        (size.width - textLayoutResult.size.width) / 2f
    }

/** Maps a scroll speed to a haptic intensity in `[0.5, 1]`. */
fun numberPickerHapticIntensity(speed: Float, maxVelocity: Float): Float {
    // A non-positive maximum gives the minimum intensity instead of dividing by zero or a negative
    // number.
    val intensity = if (maxVelocity <= 0f) {
        NumberPickerHapticMinIntensity
    } else {
        (speed / maxVelocity * (NumberPickerHapticMaxIntensity - NumberPickerHapticMinIntensity) +
            NumberPickerHapticMinIntensity)
            .coerceIn(NumberPickerHapticMinIntensity, NumberPickerHapticMaxIntensity)
    }
    // Example: speed 2500 with a maximum of 5000 gives 0.5 × 50 + 50 = 75, returned as 0.75;
    // speeds above the maximum give 1.0.
    return intensity / 100f
}

/** Spline decay of a fling: travelled distance in pixels and duration, stretched by half. */
fun numberPickerFling(velocity: Float, density: Float): NumberPickerFling {
    // The physical coefficient is proportional to density, so the same dp-per-second velocity
    // travels the same distance in dp.
    val physicalCoeff = density * 160f * 386.0878f * 0.84f
    val decelerationRate = ln(0.78) / ln(0.9)
    // A zero velocity makes l negative infinity, so both exponentials below give 0 distance and 0
    // duration.
    val l = ln(abs(velocity) * 0.35 / (NumberPickerScrollFriction * physicalCoeff))
    val decelMinusOne = decelerationRate - 1.0
    // With decelerationRate ≈ 2.358, distance grows as velocity raised to about 1.736 and duration
    // as velocity raised to about 0.736, so faster flings travel disproportionately farther.
    val distance = NumberPickerScrollFriction * physicalCoeff * exp(decelerationRate / decelMinusOne * l)
    val durationMillis = exp(l / decelMinusOne) * 1000.0
    return NumberPickerFling(distance.toFloat(), (durationMillis * 1.5).toInt())
}

/** Converts a distance to rows; more than one row is rounded down to whole rows. */
fun numberPickerQuantisedRows(distance: Float, rowPx: Float): Float {
    // A non-positive row height yields no movement instead of dividing by zero or flipping the
    // direction.
    if (rowPx <= 0f) return 0f
    val rows = distance / rowPx
    // Example: 250 px with 48 px rows is 5.2 → 5 rows; 30 px stays 0.625, leaving the caller's
    // rounding to decide whether the page moves.
    return if (rows > 1f) floor(rows) else rows
}

/** Moves `reported` toward `position` only once the position passes it by the change threshold. */
fun numberPickerHysteresisIndex(reported: Int, position: Float): Int {
    var index = reported
    while (position > index + NumberPickerValueChangeThreshold) index++
    while (position < index - NumberPickerValueChangeThreshold) index--
    return index
}

/** Draws the two divider lines bounding the selected row band. */
fun Modifier.numberPickerDividers(
    color: Color,
    inset: Dp = NumberPickerDividerInset,
): Modifier =
    drawBehind {
        // Thickness and edges are truncated to whole pixels, at least one pixel thick.
        val thickness = NumberPickerDividerThickness.toPx().toInt().coerceAtLeast(1).toFloat()
        // Example: 24 dp at density 2 is 48 px; in a 144 px view with centre 72, the lines start
        // at y 24 and y 120.
        val horizontalInset = inset.toPx().toInt().toFloat()
        val bandHalfHeight = NumberPickerBandHalfHeight.toPx().toInt()
        val centerY = size.height / 2f
        val topEdge = (centerY - bandHalfHeight).toInt().toFloat()
        val bottomEdge = (centerY + bandHalfHeight).toInt().toFloat()
        val dividerWidth = size.width - horizontalInset * 2f
        // Nothing is drawn when the insets take up the whole width.
        if (dividerWidth <= 0f) return@drawBehind
        drawRect(color, topLeft = Offset(horizontalInset, topEdge), size = Size(dividerWidth, thickness))
        drawRect(color, topLeft = Offset(horizontalInset, bottomEdge), size = Size(dividerWidth, thickness))
    }
