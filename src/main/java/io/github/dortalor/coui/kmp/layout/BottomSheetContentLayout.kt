/*
 * Defines the tuning constants for a bottom sheet: an easing curve, a rebound spring, drag and
 * dismissal factors, large-screen height limits, and title-row and drag-handle sizes; the springs'
 * responses are internal, as the settle and show animations in other files of the package use them.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.NavigationEventTransitionState
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState
import io.github.dortalor.coui.kmp.basic.CardListPosition
import io.github.dortalor.coui.kmp.basic.LocalCardListPosition
import io.github.dortalor.coui.kmp.effect.LocalMaterialBackdrop
import io.github.dortalor.coui.kmp.effect.LocalPopupMaterialBlur
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalDismissState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.Job
import androidx.compose.runtime.MutableState
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import io.github.dortalor.coui.kmp.effect.materialStroke
import io.github.dortalor.coui.kmp.effect.MaterialStrokePresets
import io.github.dortalor.coui.kmp.squircle.squircleSurface
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.statusBars
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import io.github.dortalor.coui.kmp.basic.Text
import kotlinx.coroutines.flow.first

/**
 * The control points (0.33, 0) and (0.67, 1) are symmetric about the center, so the curve starts
 * and ends slowly and changes fastest at the midpoint.
 */
private val CouiEaseEasing = CubicBezierEasing(0.33f, 0f, 0.67f, 1f)
private val PanelPeekHeight = 82.dp
private val PullUpMaxOffset = 28.dp
private const val PullUpFriction = 0.2f
private const val NotDismissibleDamping = 0.1f
private const val HideVelocityThreshold = 500f
private const val HideThreshold = 0.5f
private const val HalfExpandedRatio = 0.5f
internal const val SettleResponse = 0.4f
internal const val CenterShowResponse = 0.25f
internal const val CenterHideAlphaResponse = 0.18f
private const val CenterScaleStart = 0.8f
/**
 * A damping ratio of 0.69 is below 1, so this spring is underdamped and overshoots its target
 * slightly before it settles.
 */
internal val PullUpReboundSpring: SpringSpec<Float> = spring(
    dampingRatio = 0.69f,
    stiffness = 979f,
)

private val LargeScreenMinPaddingTop = 40.dp
private val LargeScreenMaxHeightSw600 = 800.dp
private val LargeScreenMaxHeight = 2000.dp
private val TitleRowMinHeight = 52.dp
private val TitleRowPaddingStart = 8.dp
private val TitleRowPaddingEnd = 11.dp
private val DragHandleMarginTop = 4.dp
private val DragHandleBarPaddingTop = 8.dp
private val DragHandleBarWidth = 36.dp
private val DragHandleBarHeight = 4.dp
private val DragHandleBarCornerRadius = 2.dp
private val DragHandlePressWidth = 70.dp
private val DragHandlePressHeight = 20.dp
private val DragHandlePressCornerRadius = 16.dp

/*
 * Builds the modal layer of a bottom sheet: an optional scrim, a full-screen box that can turn
 * outside taps into a dismiss request, and the sheet itself, which is either centered (scaled and
 * faded) or anchored at the bottom (slid up). A predictive back gesture fades the scrim through
 * scrimAlphaFactor and feeds drag offsets into dragChannel. When the gesture completes, the sheet
 * either slides away and then requests dismissal, or settles back. The shared state
 * (sheetHeightPx, scrimAlphaFactor, sheetTranslationY, openProgress) is read inside draw and
 * graphicsLayer lambdas, so animation changes redraw those layers without recomposing.
 */
@Composable
internal fun BottomSheetContentLayout(
    backEnabled: Boolean,
    scope: CoroutineScope,
    settleSheet: suspend () -> Unit,
    dismissEnabled: Boolean,
    sheetVisible: State<Boolean>,
    sheetTranslationY: Animatable<Float, AnimationVector1D>,
    dragChannel: Channel<Float>,
    onBackSettled: () -> Unit,
    showScrim: Boolean,
    isCenterMode: Boolean,
    centerAlpha: Animatable<Float, AnimationVector1D>,
    openProgress: Animatable<Float, AnimationVector1D>,
    dismissOnOutsideTap: Boolean,
    topInset: Dp,
    onDismissRequest: () -> Unit,
    sheetHeightPx: MutableIntState,
    scrimAlphaFactor: MutableFloatState,
    modifier: Modifier,
    geometry: SheetGeometry,
    title: String?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    showDragHandle: Boolean,
    isModeSwitching: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    draggable: Boolean,
    enablePullUp: Boolean,
    enableNestedScroll: Boolean,
    restState: MutableIntState,
    backgroundModifier: Modifier,
    materialStroke: Boolean,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    content: @Composable () -> Unit
) {
    val backEventState = rememberNavigationEventState(NavigationEventInfo.None)

    // A cancelled back gesture only resettles the sheet; settleSheet runs in the caller's scope
    // because this callback is not suspending.
    val onBackCancelled: () -> Unit = remember(scope, settleSheet) { { scope.launch { settleSheet() } } }
    // sheetHeightPx is read when the callback runs, not when it is remembered. For a height of 800
    // the sheet animates its translation to 800, below its resting place, and only then is
    // onDismissRequest called.
    val onBackCompleted: () -> Unit = remember(dismissEnabled, sheetVisible, scope, sheetTranslationY, settleSheet) {
        {
            if (dismissEnabled && sheetVisible.value) {
                scope.launch {
                    sheetTranslationY.animateTo(sheetHeightPx.intValue.toFloat())
                    onDismissRequest()
                }
            } else {
                // The gesture may have faded the scrim partway, so it is restored to full strength
                // before the sheet resettles.
                scrimAlphaFactor.floatValue = 1.0f
                scope.launch { settleSheet() }
            }
        }
    }

    NavigationBackHandler(
        state = backEventState,
        isBackEnabled = backEnabled,
        onBackCancelled = onBackCancelled,
        onBackCompleted = onBackCompleted
    )

    // Keyed on dismissEnabled, so a change restarts the collector and clears inProgress.
    LaunchedEffect(dismissEnabled) {
        var inProgress = false
        // snapshotFlow emits each time the back handler's transition state changes.
        snapshotFlow { backEventState.transitionState }.collect { transition ->
            if (!dismissEnabled || !sheetVisible.value) return@collect
            if (transition is NavigationEventTransitionState.InProgress) {
                inProgress = true
                // With progress 0.25 and a sheet height of 800, the scrim factor becomes 0.75 and
                // 200 px is sent as a drag offset; trySend never suspends the collector.
                val progress = transition.latestEvent.progress
                scrimAlphaFactor.floatValue = 1.0f - progress
                dragChannel.trySend(progress * sheetHeightPx.intValue)
            } else if (inProgress) {
                inProgress = false
                scrimAlphaFactor.floatValue = 1.0f
                onBackSettled()
            }
        }
    }

    // Scrim behind the sheet, faded by the open (or center-mode alpha) progress
    if (showScrim) {
        val maskColor = COUITheme.colorScheme.mask
        // Only the lambda is remembered; the animated values and scrimAlphaFactor are read at draw
        // time.
        val scrimDrawBehind = remember(isCenterMode, centerAlpha, openProgress, maskColor) {
            { it: DrawScope ->
                val progress = if (isCenterMode) centerAlpha.value else openProgress.value
                // Mask alpha 0.5, factor 0.75 and progress 1 give a drawn alpha of 0.375.
                it.drawRect(color = maskColor.copy(alpha = maskColor.alpha * scrimAlphaFactor.floatValue * progress))
            }
        }
        Box(modifier = Modifier.fillMaxSize().drawBehind(scrimDrawBehind))
    }

    // The full-screen box always exists, but taps and the accessibility click dismiss only when
    // both flags are true; pointerInput is keyed on this, so the detector restarts when it flips.
    val scrimActive = dismissEnabled && dismissOnOutsideTap
    Box(
        modifier = Modifier.fillMaxSize().pointerInput(scrimActive) { if (scrimActive) detectTapGestures(onTap = { onDismissRequest() }) }
            .semantics { if (scrimActive) onClick("Dismiss") { onDismissRequest(); true } }
            .then(if (isCenterMode) Modifier.padding(top = topInset, bottom = BottomSheetDefaults.LargeScreenMarginBottom) else Modifier),
        contentAlignment = if (isCenterMode) Alignment.Center else Alignment.BottomCenter
    ) {
        // Center mode scales and fades in; otherwise the sheet slides up from its own height
        val sheetModifier = modifier.graphicsLayer {
            // sheetTranslationY holds the extra offset from drags and back gestures, added on top
            // of the opening motion.
            val anim = sheetTranslationY.value
            if (isCenterMode) {
                // The scale runs linearly from CenterScaleStart at progress 0 to 1 at progress 1.
                val scale = CenterScaleStart + (1.0f - CenterScaleStart) * openProgress.value
                scaleX = scale
                scaleY = scale
                alpha = centerAlpha.value
                translationY = anim
            } else {
                // Before the sheet has been measured its height is 0, so the window height is used
                // and the sheet still starts fully off-screen.
                val open: Float = sheetHeightPx.intValue.toFloat().takeIf { v -> v > 0f } ?: geometry.windowHeightPx
                // Height 600, progress 0.5 and no drag offset give a translation of 300.
                translationY = open * (1.0f - openProgress.value) + anim
            }
        }
        // Mode switching forces the handle to show and the sheet to its full height, whatever the
        // caller's flags.
        val dragHandleVisible = showDragHandle || isModeSwitching
        val fullHeight = showInMaxHeight || isModeSwitching
        // Dismiss requests from inside the sheet are dropped while dismissEnabled is false.
        val onSheetDismiss = { if (dismissEnabled) onDismissRequest() }
        // The bar sees the dismiss callback as LocalDismissState, with backdrop, blur and
        // card-list position cleared; a null bar stays null.
        val sheetTitleBar = startAction?.let { bar ->
            @Composable {
                CompositionLocalProvider(
                    LocalDismissState provides onDismissRequest,
                    LocalMaterialBackdrop provides null,
                    LocalPopupMaterialBlur provides null,
                    LocalCardListPosition provides CardListPosition.None
                ) {
                    bar()
                }
            }
        }
        // Same wrapping as the title bar, for the bottom action.
        val sheetBottomAction = endAction?.let { action ->
            @Composable {
                CompositionLocalProvider(
                    LocalDismissState provides onDismissRequest,
                    LocalMaterialBackdrop provides null,
                    LocalPopupMaterialBlur provides null,
                    LocalCardListPosition provides CardListPosition.None
                ) {
                    action()
                }
            }
        }
        // Arguments are positional, so their order must match BottomSheetContent's parameter list
        // exactly.
        BottomSheetContent(
            title, backgroundColor, cornerRadius, sheetMaxWidth, outsideMargin, insideMargin, defaultWindowInsetsPadding,
            dragHandleColor, geometry, topInset, dragHandleVisible, fullHeight, showHeader, dismissEnabled,
            draggable, enablePullUp, enableNestedScroll, sheetHeightPx, restState,
            sheetTranslationY, scrimAlphaFactor, dragChannel, onSheetDismiss, sheetModifier, backgroundModifier,
            materialStroke, sheetTitleBar, sheetBottomAction
        ) {
            // Content gets the same locals as the bar and the action, so nested components can
            // dismiss the sheet without a backdrop leaking in.
            CompositionLocalProvider(
                LocalDismissState provides onDismissRequest,
                LocalMaterialBackdrop provides null,
                LocalPopupMaterialBlur provides null,
                LocalCardListPosition provides CardListPosition.None
            ) {
                content()
            }
        }
    }
}

/*
 * Handles the drag and nested-scroll behaviour of a bottom sheet's content. Gestures move a shared
 * vertical offset and fade a dim alpha, and on release the sheet settles to a rest position or is
 * dismissed. The composable builds remembered callbacks that share a settle job, a settling flag,
 * the last nested delta and the state recorded at press-down. It then passes them, with a
 * NestedScrollConnection, to the column that draws the sheet. Offsets during a gesture are sent
 * through a channel, while settle and dismiss animations run in coroutines launched in the
 * composition's scope.
 */
/**
 * Starts the block in scope and returns at once without waiting for it to finish.
 */
private fun launchSheetTask(scope: CoroutineScope, block: suspend () -> Unit) {
    scope.launch { block() }
}

internal fun dismissOrSettleBack(
    allowDismiss: Boolean, onDismissRequest: () -> Unit, scope: CoroutineScope, geometryState: State<SheetGeometry>,
    dragOffsetY: Animatable<Float, AnimationVector1D>, sheetHeightPx: MutableIntState, dimAlpha: MutableFloatState,
    animateBack: suspend () -> Unit
) {
    // When dismissal is not allowed, the sheet only animates back to rest.
    if (allowDismiss) {
        val geometry = geometryState.value
        if (geometry.centered) {
            // A centered sheet has no slide-out animation.
            onDismissRequest()
        } else {
            scope.launch {
                // The target is the sheet height plus the window height, so the sheet always ends
                // below the window's bottom. For example, an 800 px sheet in a 2000 px window
                // animates to 2800 px.
                dragOffsetY.animateTo(sheetHeightPx.intValue.toFloat() + geometry.windowHeightPx)
                // Runs only after animateTo completes, so the backdrop stays visible until the
                // sheet is gone. If the coroutine is cancelled, animateTo throws and
                // onDismissRequest is never reached.
                dimAlpha.floatValue = 0f
                onDismissRequest()
            }
        }
    } else {
        scope.launch { animateBack() }
    }
}

@Composable
private fun BottomSheetContent(
    title: String?, backgroundColor: Color, cornerRadius: Dp, sheetMaxWidth: Dp, outsideMargin: DpSize,
    insideMargin: DpSize, defaultWindowInsetsPadding: Boolean, dragHandleColor: Color, geometry: SheetGeometry,
    topInset: Dp, showDragHandle: Boolean, showInMaxHeight: Boolean, showHeader: Boolean,
    allowDismiss: Boolean, draggable: Boolean, enablePullUp: Boolean, enableNestedScroll: Boolean,
    sheetHeightPx: MutableIntState, restState: MutableIntState, dragOffsetY: Animatable<Float, AnimationVector1D>,
    dimAlpha: MutableFloatState, dragSnapChannel: Channel<Float>, onDismissRequest: () -> Unit, modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier, materialStroke: Boolean = false, startAction: @Composable (() -> Unit)? = null,
    endAction: @Composable (() -> Unit)? = null, content: @Composable () -> Unit
) {
    // Lets the remembered lambdas read the latest geometry without being rebuilt when geometry
    // changes.
    val currentGeometry = rememberUpdatedState(geometry)
    val scope = rememberCoroutineScope()
    // Holds the running settle job; together with isSettling it lets a new gesture cancel that
    // job.
    val jobState = remember { mutableStateOf<Job?>(null) }
    val isSettling = remember { mutableStateOf(false) }
    // Records the last nested-scroll step so that settling can use its direction.
    val lastNestedDelta = remember { mutableFloatStateOf(0f) }
    // Records the rest state in effect when the current gesture began; it starts as Expanded.
    val pressDownState = remember { mutableIntStateOf(PanelState.expanded) }

    // Stops a running settle animation so a new gesture can take over.
    val cancelSettling: () -> Unit = remember {
        {
            // Does nothing unless a settle is in progress, so it is cheap to call on every scroll
            // step.
            if (isSettling.value) {
                jobState.value?.cancel()
                isSettling.value = false
            }
        }
    }

    // Rebuilt only when allowDismiss or enablePullUp change; geometry is read through
    // currentGeometry.
    val calculateNewOffset: (Float, Float) -> Float = remember(allowDismiss, enablePullUp) {
        { current, delta ->
            draggedOffset(enablePullUp, sheetHeightPx, allowDismiss, currentGeometry, current, delta)
        }
    }

    val updateDimAlpha: (Float) -> Unit = remember(allowDismiss) {
        { offset -> updateDragAlpha(dimAlpha, allowDismiss, currentGeometry, offset) }
    }

    val performSettle: (Float, Boolean) -> Unit = remember(allowDismiss) {
        { velocity, fromNestedScroll ->
            performSettle(
                jobState, isSettling, scope, sheetHeightPx, dragOffsetY, dimAlpha, lastNestedDelta, pressDownState,
                allowDismiss, onDismissRequest, restState, currentGeometry, updateDimAlpha, velocity, fromNestedScroll
            )
        }
    }

    // Recreated whenever any of these three flags change, so the gesture checks below always see
    // their current values.
    val nestedScrollConnection = remember(enableNestedScroll, allowDismiss, draggable) {
        object : NestedScrollConnection {
            // Scrolling up inside the content first pulls a lowered sheet back to the top.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only user-driven scroll is handled here; flings arrive through onPreFling and
                // onPostFling.
                if (enableNestedScroll && draggable && source == NestedScrollSource.UserInput) {
                    cancelSettling()
                    val delta = available.y
                    if (delta < 0f && dragOffsetY.value > 0f) {
                        // Example: offset 120 and delta -50 give 70, so 50 is consumed and the
                        // content does not scroll. A delta of -200 clamps to 0, consuming 120 and
                        // leaving -80 for the content.
                        val newOffset = (dragOffsetY.value + delta).coerceAtLeast(0f)
                        val consumedY = dragOffsetY.value - newOffset
                        if (consumedY != 0f) {
                            lastNestedDelta.floatValue = delta
                            // trySend never suspends, which matters because onPreScroll is not a
                            // suspend function.
                            dragSnapChannel.trySend(newOffset)
                            updateDimAlpha(newOffset)
                            // The sign is flipped because consumed is reported in the scroll's
                            // direction, which is upward and so negative.
                            return Offset(0f, consumedY * -1f)
                        }
                    }
                    return Offset.Zero
                }
                return Offset.Zero
            }

            // Downward scroll left over by the content drags the sheet down.
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (enableNestedScroll && draggable && source == NestedScrollSource.UserInput) {
                    val delta = available.y
                    if (delta > 0f) {
                        cancelSettling()
                        // If the pull starts from the rest offset, that rest state is recorded as
                        // the press-down state for the settle logic.
                        if (dragOffsetY.value == restOffsetOf(restState,
                                currentGeometry.value, sheetHeightPx)) {
                            pressDownState.intValue = restState.intValue
                        }
                        lastNestedDelta.floatValue = delta
                        val newOffset = calculateNewOffset(dragOffsetY.value, delta)
                        dragSnapChannel.trySend(newOffset)
                        updateDimAlpha(newOffset)
                        // Once the sheet is dragged past the window height, it settles immediately
                        // with zero velocity instead of waiting for release.
                        if (newOffset > currentGeometry.value.windowHeightPx) {
                            performSettle(0f, true)
                        }
                        // Claims all remaining downward scroll, so none of it propagates further.
                        return available
                    }
                    return Offset.Zero
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (enableNestedScroll && !isSettling.value) {
                    // At the rest offset the fling is left entirely to the content.
                    if (dragOffsetY.value == restOffsetOf(restState,
                            currentGeometry.value, sheetHeightPx)) {
                        return Velocity.Zero
                    }
                    // Otherwise the sheet settles with the fling velocity and consumes all of it,
                    // so the content does not fling as well.
                    performSettle(available.y, true)
                    return available
                }
                return Velocity.Zero
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (enableNestedScroll && !isSettling.value) {
                    if (dragOffsetY.value == restOffsetOf(restState,
                            currentGeometry.value, sheetHeightPx)) {
                        // The default onPostFling consumes nothing.
                        return super.onPostFling(consumed, available)
                    }
                    performSettle(available.y, true)
                    return available
                }
                return Velocity.Zero
            }
        }
    }

    // Used for direct drags on the sheet: the offset is computed the same way as for nested scroll
    // and sent through the same channel.
    val onDragDelta: (Float) -> Unit = remember(enablePullUp, allowDismiss) {
        { delta ->
            dispatchDrag(calculateNewOffset, dragOffsetY, dragSnapChannel, updateDimAlpha, delta)
        }
    }

    val onDragStarted: () -> Unit = remember(restState) {
        { cancelSettlingAndRecordPressDown(cancelSettling, pressDownState, restState) }
    }

    // Direct drags settle with fromNestedScroll false, which separates them from settles started
    // by nested scroll.
    val onDragStopped: (Float) -> Unit = remember(performSettle) {
        { velocity -> performSettle(velocity, false) }
    }

    val centered = geometry.centered
    // Only the centered flag of geometry is passed on; the full geometry is read only by the
    // gesture callbacks.
    BottomSheetColumn(title, startAction, endAction, backgroundColor, cornerRadius, sheetMaxWidth, outsideMargin,
            insideMargin, defaultWindowInsetsPadding, dragHandleColor, centered, topInset, showDragHandle, showInMaxHeight,
            showHeader, draggable, enableNestedScroll, sheetHeightPx, dragOffsetY, nestedScrollConnection, onDragDelta,
            onDragStarted, onDragStopped, modifier, backgroundModifier, materialStroke, content)
}

/*
 * Turns raw vertical drag deltas into a sheet offset, fades the sheet while it is dragged down,
 * and on release picks the anchor state it should settle to. A delta passes through draggedOffset,
 * then dispatchDrag sends the result on a channel and reports it, and performSettle launches
 * settleSheet with the release velocity. Positive offsets lie below the rest position and negative
 * ones above it. The settle job and settling flag are shared states, so a new settle always
 * cancels the previous one first.
 */
// ─── 拖动逻辑 ─────────────────────────────────────────────────────────────────

/** Applies a drag delta to the current offset: rubber-band above the rest position, damped when not dismissible. */
private fun draggedOffset(
    allowPullUp: Boolean,
    heightState: MutableIntState,
    dismissible: Boolean,
    geometryState: State<SheetGeometry>,
    current: Float,
    delta: Float,
): Float {
    // With allowPullUp false the cap is zero, so the clamps below keep the offset from going above
    // rest.
    val maxPullUpPx = if (allowPullUp) geometryState.value.maxPullUpPx(heightState.intValue) else 0f
    if (delta < 0f && current <= 0f) {
        // Already above rest: only the new delta is friction-scaled and the cap bounds it, while
        // min stops a clamped value from pushing the sheet back down.
        return min(current, max(delta * PullUpFriction + current, -maxPullUpPx))
    }
    if (delta < 0f) {
        val next = current + delta
        if (next >= 0f) {
            return next
        }
        // Crossing rest within one delta scales only the overshoot, e.g. current 5 and delta -15
        // give next -10, which becomes -10 times PullUpFriction.
        return max(next * PullUpFriction, -maxPullUpPx)
    }
    if (current < 0f) {
        // Dragging down from above rest eases back under friction but stops at zero, so an upward
        // overshoot never becomes a downward jump.
        return (current + delta * PullUpFriction).coerceAtMost(0f)
    }
    if (!dismissible) {
        // Non-dismissible sheets still move down, but damped, and this path never returns an
        // offset above rest.
        return (current + delta * NotDismissibleDamping).coerceAtLeast(0f)
    }
    return current + delta
}

/** Fades the sheet as it is dragged down relative to the window height. */
private fun updateDragAlpha(
    alphaState: MutableFloatState,
    fadeOnDrag: Boolean,
    geometryState: State<SheetGeometry>,
    offset: Float,
) {
    val geometry = geometryState.value
    alphaState.floatValue =
        if (!geometry.handlePanel && fadeOnDrag && offset > 0f && geometry.windowHeightPx > 0f)
            // An offset of 200 in a 1000 px window gives alpha 0.8, and offsets beyond the window
            // height clamp to 0.
            1f - (offset / geometry.windowHeightPx).coerceIn(0f, 1f)
        else 1f
}

// ─── Settle 逻辑 ──────────────────────────────────────────────────────────────

/** Cancels any running settle and starts a new one with the release velocity. */
private fun performSettle(
    settleJobState: MutableState<Job?>,
    settlingState: MutableState<Boolean>,
    scope: CoroutineScope,
    sheetHeightPx: MutableIntState,
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    dimAlpha: MutableFloatState,
    lastNestedDeltaPx: MutableFloatState,
    pressDownState: MutableIntState,
    allowDismiss: Boolean,
    onDismissRequest: () -> Unit,
    restState: MutableIntState,
    geometryState: State<SheetGeometry>,
    updateDimAlpha: (offset: Float) -> Unit,
    velocity: Float,
    nested: Boolean,
) {
    // Cancelling first keeps two settle coroutines from driving dragOffsetY at once, and
    // settling is already true when this function returns.
    settleJobState.value?.cancel()
    settlingState.value = true
    settleJobState.value = scope.launch {
        settleBottomSheet(
            sheetHeightPx,
            dragOffsetY,
            velocity,
            dimAlpha,
            nested,
            lastNestedDeltaPx,
            pressDownState,
            allowDismiss,
            onDismissRequest,
            restState,
            settlingState,
            geometryState,
            updateDimAlpha,
        )
    }
}

/** Feeds a drag delta through the offset mapping, then publishes the new offset. */
private fun dispatchDrag(
    dragOffset: (Float, Float) -> Float,
    offsetAnimatable: Animatable<Float, AnimationVector1D>,
    dragChannel: Channel<Float>,
    onOffsetChanged: (Float) -> Unit,
    delta: Float,
) {
    val next = dragOffset(offsetAnimatable.value, delta)
    // trySend does not suspend, so a value the channel cannot take is dropped, while
    // onOffsetChanged still receives it.
    dragChannel.trySend(next)
    onOffsetChanged(next)
}

private fun cancelSettlingAndRecordPressDown(
    cancelSettling: () -> Unit,
    pressDownState: MutableIntState,
    restState: MutableIntState,
) {
    cancelSettling()
    pressDownState.intValue = restState.intValue
}

// ─── 计算辅助 ─────────────────────────────────────────────────────────────────

private fun restOffsetOf(
    restState: MutableIntState,
    geometry: SheetGeometry,
    sheetHeightPx: MutableIntState,
): Float {
    // Handle panels place anchors against their maximum height, and other sheets against the
    // measured sheet height.
    val heightPx = if (geometry.handlePanel) geometry.maxHeightPx else sheetHeightPx.intValue.toFloat()
    return geometry.offsetFor(restState.intValue, heightPx)
}

internal fun resolveSettleTarget(
    geometry: SheetGeometry,
    heightPx: Float,
    offset: Float,
    velocity: Float,
    nested: Boolean,
    lastNestedDelta: Float,
    pressDownState: Int,
    allowDismiss: Boolean,
): Int {
    val travelPx = geometry.travelPx(heightPx)
    if (!geometry.handlePanel) {
        if (!allowDismiss) {
            return PanelState.expanded
        }
        // With nested scrolling, a last nested delta of zero or more hides the sheet. Otherwise a
        // downward release hides it when it is fast enough or past half the travel, e.g. travel
        // 600 and offset 320 hides even at low speed.
        val hide = if (nested) lastNestedDelta >= 0f
        else velocity >= 0f && (velocity > HideVelocityThreshold || offset > travelPx / 2f)
        return if (hide) PanelState.hidden else PanelState.expanded
    }
    val halfOffset = geometry.halfOffset(heightPx)
    val collapsedOffset = geometry.collapsedOffset(heightPx)
    // Past the collapsed anchor far enough (with a short velocity projection) to dismiss
    val pastHide = allowDismiss && offset >= collapsedOffset &&
        abs(0.1f * velocity + offset - collapsedOffset) / geometry.peekPx > HideThreshold
    // Nearest anchor to the current offset
    val nearest = if (offset < halfOffset) {
        if (abs(offset) < abs(offset - halfOffset)) PanelState.expanded else PanelState.halfExpanded
    } else if (abs(offset - halfOffset) < abs(offset - collapsedOffset)) {
        PanelState.halfExpanded
    } else {
        PanelState.collapsed
    }
    val betweenHalfAndCollapsed = offset > halfOffset && offset < collapsedOffset
    // A press that began half-expanded and is now between half and collapsed keeps going down to
    // collapsed. Otherwise the closer of the two lower anchors wins.
    val downward = if (
        pressDownState == PanelState.halfExpanded && betweenHalfAndCollapsed ||
        abs(offset - halfOffset) >= abs(offset - collapsedOffset)
    ) {
        PanelState.collapsed
    } else {
        PanelState.halfExpanded
    }
    val upward = if (offset > halfOffset) PanelState.halfExpanded else PanelState.expanded
    if (nested) {
        if (lastNestedDelta >= 0f) {
            if (pastHide) {
                return PanelState.hidden
            }
            // A zero final nested delta gives no direction, so the nearest anchor is used.
            return if (lastNestedDelta == 0f) nearest else downward
        }
    } else if (velocity >= 0f) {
        if (pastHide) {
            // Even past the hide zone, the sheet hides only on a fast fling or beyond half the
            // travel. Otherwise it snaps to whichever of expanded or half is closer.
            if (velocity > HideVelocityThreshold || offset > travelPx / 2f) {
                return PanelState.hidden
            }
            return if (abs(offset) < abs(offset - halfOffset)) PanelState.expanded else PanelState.halfExpanded
        }
        return if (velocity == 0f) nearest else downward
    }
    // Upward motion, meaning negative velocity or a negative nested delta, moves one anchor up: to
    // half from below it, otherwise to expanded.
    return upward
}

/*
 * Builds the bottom sheet panel as a Column whose width is capped by the smallest of three limits
 * and whose height is capped by the screen height minus the top inset. Drag callbacks are passed
 * through updated-state holders, so the draggable state survives recomposition. The caller owns
 * `dragOffsetY` and `sheetHeightPx`: this code reads the offset at draw time and writes the
 * measured panel height back. Header, title row and content are stacked in order, and the content
 * takes the leftover height only in max-height mode.
 */
/*
 * Lays out the sheet panel with its drag handling, its nested scroll and its
 * header and content slots.
 */
@Composable
private fun BottomSheetColumn(
    title: String?,
    startAction: (@Composable () -> Unit)?,
    endAction: (@Composable () -> Unit)?,
    backgroundColor: Color,
    cornerRadius: Dp,
    sheetMaxWidth: Dp,
    outsideMargin: DpSize,
    insideMargin: DpSize,
    defaultWindowInsetsPadding: Boolean,
    dragHandleColor: Color,
    centered: Boolean,
    topInset: Dp,
    showDragHandle: Boolean,
    showInMaxHeight: Boolean,
    showHeader: Boolean,
    draggable: Boolean,
    enableNestedScroll: Boolean,
    sheetHeightPx: MutableIntState,
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    nestedScrollConnection: NestedScrollConnection,
    onDrag: (Float) -> Unit,
    onDragStarted: () -> Unit,
    onDragStopped: (Float) -> Unit,
    modifier: Modifier = Modifier,
    backgroundModifier: Modifier = Modifier,
    materialStroke: Boolean = false,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    val ime = WindowInsets.ime
    val screenSize = LocalWindowInfo.current.containerDpSize
    // Recomputed only when the screen size or `sheetMaxWidth` changes. The smallest of the three
    // limits wins, so a 400dp `sheetMaxWidth` is used whenever the other two limits are both
    // larger.
    val effectiveMaxWidth = remember(screenSize, sheetMaxWidth) {
        minOf(sheetMaxWidth, couiPanelMaxWidth(screenSize), BottomSheetDefaults.PanelMaxWidth)
    }
    // When not centered the cap is plain subtraction: an 800dp-tall window with a 24dp `topInset`
    // gives a 776dp maximum height.
    val largeScreenMaxHeight = if (centered) {
        largeScreenPanelMaxHeight(screenSize, topInset)
    } else {
        screenSize.height - topInset
    }
    // Only a centered panel rounds its bottom corners; an edge-anchored sheet keeps them square.
    val panelCorner = if (centered) cornerRadius else 0.dp

    // `rememberDraggableState` keeps the first lambda it receives, so these holders let it always
    // call the latest callbacks without rebuilding the drag state.
    val onDragState = rememberUpdatedState(onDrag)
    val onDragStartedState = rememberUpdatedState(onDragStarted)
    val onDragStoppedState = rememberUpdatedState(onDragStopped)

    Column(
        modifier = modifier
            .pointerInput(Unit) {}
            .then(
                if (enableNestedScroll) {
                    Modifier.nestedScroll(nestedScrollConnection)
                } else {
                    Modifier
                }
            )
            .draggable(
                orientation = Orientation.Vertical,
                enabled = draggable,
                state = rememberDraggableState { onDragState.value(it) },
                onDragStarted = { onDragStartedState.value() },
                onDragStopped = { onDragStoppedState.value(it) }
            )
            .widthIn(max = effectiveMaxWidth)
            .fillMaxWidth()
            .then(
                if (showInMaxHeight) {
                    // Max-height mode fixes the height at the cap; the other mode wraps the
                    // content and stops at the same cap.
                    Modifier.height(largeScreenMaxHeight)
                } else {
                    Modifier
                        .wrapContentHeight()
                        .heightIn(max = largeScreenMaxHeight)
                }
            )
            .onGloballyPositioned { coordinates ->
                if (ime.getBottom(density) == 0) {
                    sheetHeightPx.intValue = coordinates.size.height
                }
            }
            .then(if (defaultWindowInsetsPadding) Modifier.imePadding() else Modifier)
            .padding(horizontal = outsideMargin.width)
            .drawBehind {
                // A negative offset becomes a positive fill height. The offset is read in the draw
                // phase, so a change only redraws the panel.
                val draggedDownPx = -dragOffsetY.value
                // At rest, or with a positive offset, nothing extra is painted.
                if (draggedDownPx <= 0f) return@drawBehind
                if (centered) {
                    // With height h=500, r=16 and fill d=40, this rect covers y 484..524 and the
                    // round rect covers 508..540. Together they extend the panel to h+d with its
                    // rounded bottom moved down.
                    val r = panelCorner.toPx()
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - r),
                        size = Size(size.width, draggedDownPx)
                    )
                    drawRoundRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height + draggedDownPx - 2f * r),
                        size = Size(size.width, 2f * r),
                        cornerRadius = CornerRadius(r, r)
                    )
                } else {
                    // The fill starts one pixel inside the bottom edge and is one pixel taller, so
                    // it overlaps the panel and leaves no seam. With h=500 and d=40 it spans
                    // 499..540.
                    drawRect(
                        color = backgroundColor,
                        topLeft = Offset(0f, size.height - 1f),
                        size = Size(size.width, draggedDownPx + 1f)
                    )
                }
            }
            .squircleSurface(
                color = backgroundColor,
                topStart = cornerRadius,
                topEnd = cornerRadius,
                bottomStart = panelCorner,
                bottomEnd = panelCorner,
                smoothing = COUIRoundCorner.Large.weight
            )
            .then(backgroundModifier)
            .materialStroke(
                MaterialStrokePresets.sheetLight,
                MaterialStrokePresets.sheetDark,
                cornerRadius,
                panelCorner,
                materialStroke
            )
            .padding(horizontal = insideMargin.width)
            .padding(bottom = insideMargin.height)
    ) {
        // With a header shown, the top of the panel holds either the handle or an empty spacer of
        // the hidden-handle height.
        if (showHeader) {
            if (showDragHandle) {
                DragHandleArea(dragHandleColor)
            } else {
                Spacer(Modifier.height(BottomSheetDefaults.DragHandleHiddenHeight))
            }
        }
        // The row is added when any one of title, start action or end action is present, and it is
        // skipped entirely when all three are null.
        if (title != null || startAction != null || endAction != null) {
            TitleAndActionsRow(
                title = title,
                startAction = startAction,
                endAction = endAction
            )
        }
        // Under the fixed max height, `weight(1f)` gives the content all the height left after the
        // header and row. Otherwise the content is laid out at its own size.
        if (showInMaxHeight) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                content()
            }
        } else {
            content()
        }
    }
}

/*
 * Supplies the sizing, motion and drag-handle pieces of a bottom sheet panel. Inset and
 * window-size helpers cap the panel's height and width. Spring builders turn a response time into
 * critically damped slide animations. The drag handle draws a press highlight whose alpha comes
 * from one Animatable: pointer input animates it up on first down and back down on up or cancel,
 * and drawBehind reads it every frame so the highlight redraws as it animates.
 */
/** 获取系统安全区顶部（状态栏、标题栏与刘海区域中的最大值）。 */
@Composable
internal fun systemTopInset(): Dp {
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val captionTop = WindowInsets.captionBar.asPaddingValues().calculateTopPadding()
    val cutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // Takes the largest of the three, so the result clears whichever inset reaches furthest down;
    // e.g. status 24dp, caption 0dp, cutout 32dp gives 32dp.
    return maxOf(statusTop, captionTop, cutoutTop)
}

/** 生成 CoUI 面板使用的临界阻尼弹簧，刚度由响应时间换算：(2π / response)²。 */
internal fun <T> panelSpring(response: Float): SpringSpec<T> {
    // With response 0.45 this gives (2π / 0.45)² ≈ 195; a smaller response yields a stiffer,
    // faster spring.
    val stiffness = (6.283185307179586 / response).let { it * it }.toFloat()
    return spring(
        dampingRatio = 1f,
        stiffness = stiffness
    )
}

/**
 * Picks a spring whose response time scales with how far the panel moves. A move equal to the peek
 * height uses the short peek response, a move over the whole container uses the normal response,
 * and distances in between interpolate linearly.
 */
private fun <T> couiPanelSlideSpring(
    entering: Boolean,
    travelPx: Float,
    containerPx: Float,
    peekPx: Float
): SpringSpec<T> {
    val normalEnterResponse = 0.45f
    val normalExitResponse = 0.37f
    val peekEnterResponse = 0.25f
    val peekExitResponse = 0.18f
    val travelRange = (containerPx - peekPx).coerceAtLeast(0f)
    // Example: container 1000px, peek 200px, travel 600px while entering gives fraction (600 −
    // 200) / 800 = 0.5 and response 0.25 + 0.20 × 0.5 = 0.35.
    val travelFraction = if (travelRange > 0f) {
        ((travelPx - peekPx) / travelRange).coerceIn(0f, 1f)
    } else {
        // When the peek height fills or exceeds the container there is no range to interpolate
        // over, so the full normal response is used.
        1f
    }

    val peekResponse = if (entering) peekEnterResponse else peekExitResponse
    val normalResponse = if (entering) normalEnterResponse else normalExitResponse
    return panelSpring(peekResponse + (normalResponse - peekResponse) * travelFraction)
}

/** 计算平板大屏面板允许的最大高度，避免面板顶部贴近屏幕顶边。 */
private fun largeScreenPanelMaxHeight(
    windowSize: DpSize,
    topInset: Dp
): Dp {
    val legacyLimit = windowSize.height - topInset - BottomSheetDefaults.LargeScreenMarginBottom
    val topGapLimit = windowSize.height - LargeScreenMinPaddingTop - BottomSheetDefaults.LargeScreenMarginBottom
    val shortEdgeLimit = if (minOf(windowSize.width, windowSize.height) >= 600.dp) {
        LargeScreenMaxHeightSw600
    } else {
        LargeScreenMaxHeight
    }
    // The result is the smallest of three caps: room below the system top inset, room below a
    // fixed minimum top gap, and a fixed ceiling chosen by the window's shorter edge. It is
    // floored at zero so a very short window never yields a negative height.
    return minOf(legacyLimit, topGapLimit, shortEdgeLimit).coerceAtLeast(0.dp)
}

/**
 * 根据 CoUI bottom sheet 宽度档位限制平板面板最大宽度。
 *
 * 手机/小窗口保持原全宽；大屏按 12 栅格取 6 列宽度，中屏（含竖向高屏）按 8 栅格取 6 列宽度。
 */
private fun couiPanelMaxWidth(windowSize: DpSize): Dp {
    val width = windowSize.width
    val height = windowSize.height
    return when {
        // Windows under 600dp wide get no cap, so the sheet stays full width.
        width < 600.dp -> Dp.Infinity
        // Example: an 800dp-wide window takes this branch, giving (800 − 104) / 8 × 6 + 40 =
        // 562dp; a 1200 × 800dp window falls to the 12-column branch, giving (1200 − 212) / 12 × 6
        // + 60 = 554dp.
        width < 840.dp || height < 480.dp || (height >= 900.dp && height > width && width < 960.dp) ->
            (width - 48.dp - 56.dp) / 8f * 6f + 40.dp
        else -> (width - 80.dp - 132.dp) / 12f * 6f + 60.dp
    }
}

/** 按下：拖拽区中央浅色条加深，200ms CouiEaseEasing 缓动。 */
internal fun CoroutineScope.animateHandlePressDown(pressAlpha: Animatable<Float, AnimationVector1D>) {
    launch {
        pressAlpha.animateTo(1f, tween(200, easing = CouiEaseEasing))
    }
}

/** 释放：浅色长条恢复，200ms CouiEaseEasing 缓动。 */
internal fun CoroutineScope.animateHandlePressRelease(pressAlpha: Animatable<Float, AnimationVector1D>) {
    launch {
        pressAlpha.animateTo(0f, tween(200, easing = CouiEaseEasing))
    }
}

/**
 * 拖拽把手：无底色；按下时中央浅色长条渐显，其上绘制把手条。
 */
@Composable
private fun DragHandleArea(dragHandleColor: Color) {
    val scope = rememberCoroutineScope()
    // Remembered so the highlight strength, from 0 to 1, survives recomposition; it is read only
    // in the draw phase, so animating it redraws without recomposing.
    val pressAlpha = remember { Animatable(0f) }
    val pressFillBase = COUITheme.colorScheme.press
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(BottomSheetDefaults.DragHandleShownHeight)
            .pointerHoverIcon(PointerIcon.Hand)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Accepts a down event even if a child already consumed it, so the highlight
                    // still shows while other handlers use the drag. Each launch starts a new
                    // animateTo, which cancels the one still running, so a quick release reverses
                    // the fade from its current value.
                    awaitFirstDown(requireUnconsumed = false)
                    scope.animateHandlePressDown(pressAlpha)
                    waitForUpOrCancellation()
                    scope.animateHandlePressRelease(pressAlpha)
                }
            }
            .drawBehind {
                val safeTop = DragHandleMarginTop.toPx()
                val pressWidth = DragHandlePressWidth.toPx()
                val pressHeight = DragHandlePressHeight.toPx()
                val pressRadius = DragHandlePressCornerRadius.toPx()

                // Scales the theme press color's own alpha, so at full press the strip shows
                // exactly that alpha and at rest it is invisible.
                val pressColor = pressFillBase.copy(
                    alpha = pressFillBase.alpha * pressAlpha.value
                )
                drawRoundRect(
                    color = pressColor,
                    topLeft = Offset(x = (size.width - pressWidth) / 2f, y = safeTop),
                    size = Size(pressWidth, pressHeight),
                    cornerRadius = CornerRadius(pressRadius, pressRadius)
                )

                val barWidth = DragHandleBarWidth.toPx()
                val barHeight = DragHandleBarHeight.toPx()
                val barRadius = DragHandleBarCornerRadius.toPx()
                val barX = (size.width - barWidth) / 2f
                // The bar is centered horizontally and placed below the same top margin as the
                // strip; it is drawn second so it sits on top of the highlight.
                val barY = safeTop + DragHandleBarPaddingTop.toPx()
                drawRoundRect(
                    color = dragHandleColor,
                    topLeft = Offset(barX, barY),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(barRadius, barRadius)
                )
            }
    )
}

/*
 * Builds a bottom sheet's header row from three optional parts, each placed by alignment inside
 * one box instead of in a flowing row. The title stays centered on the full width whatever the
 * actions' widths are.
 */
// The title-and-actions row used by the bottom sheet. It lays out an optional start action,
// an optional centered title and an optional end action inside a single padded box.
@Composable
private fun TitleAndActionsRow(
    title: String?,
    startAction: @Composable (() -> Unit)?,
    endAction: @Composable (() -> Unit)?
) {
    // The outer box fills the width and enforces a minimum height. Its children are positioned
    // independently by align, so none reserves space for the others.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TitleRowMinHeight)
            .padding(start = TitleRowPaddingStart, end = TitleRowPaddingEnd)
    ) {
        // This wrapper is emitted even when startAction is null, in which case it stays empty.
        Box(modifier = Modifier.align(Alignment.CenterStart)) {
            startAction?.invoke()
        }

        // A null title emits no text node, leaving only the action slots.
        if (title != null) {
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                color = COUITheme.colorScheme.labelPrimary,
                fontSize = COUITheme.textStyles.headlineS.fontSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }

        // Declared after the title, so where the two overlap the end action draws on top.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            endAction?.invoke()
        }
    }
}

/*
 * Slides a bottom sheet off the bottom of the window and calls the dismiss callback once its drag
 * offset reaches the travel distance. The spring depends on whether the user dragged the sheet
 * out, and an optional dim alpha fades as the offset grows.
 */
internal suspend fun CoroutineScope.animateDismissOffScreen(
    dragOffsetY: Animatable<Float, AnimationVector1D>,
    travelPx: Float,
    windowHeightPx: Float,
    peekPx: Float,
    dimAlpha: MutableFloatState?,
    velocity: Float = 0f,
    draggedOut: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Distance still left to cover, for example travel 800 with offset 200 gives 600; an overshoot
    // clamps to 0.
    val currentTravel = (travelPx - dragOffsetY.value).coerceAtLeast(0f)
    val spec = if (draggedOut) {
        val progress = if (windowHeightPx > 0f) {
            (currentTravel / windowHeightPx).coerceIn(0f, 1f)
        } else 0f
        // Response grows with the remaining distance, for example 500 of a 1000 window gives
        // progress 0.5 and response 0.275.
        panelSpring<Float>(response = 0.18f + 0.19f * progress)
    } else {
        couiPanelSlideSpring<Float>(
            entering = false,
            travelPx = currentTravel,
            containerPx = windowHeightPx,
            peekPx = peekPx,
        )
    }
    val animateJob = launch {
        dragOffsetY.animateTo(
            targetValue = maxOf(windowHeightPx, travelPx),
            animationSpec = spec,
            initialVelocity = velocity,
        ) {
            if (dimAlpha != null && windowHeightPx > 0f) {
                // Dim tracks the offset, for example 250 of 1000 gives alpha 0.75.
                dimAlpha.floatValue = 1f - (value / windowHeightPx).coerceIn(0f, 1f)
            }
        }
    }
    // Dismiss as soon as the sheet has fully left its travel range, without waiting for the spring to settle.
    snapshotFlow { dragOffsetY.value }.first { it >= travelPx && travelPx > 0f }
    // The spring is stopped before the callback, so the offset and dim are no longer updated once
    // the sheet is dismissed.
    animateJob.cancel()
    onDismiss()
}

/** The rest states of a sheet, as the settle logic stores them in an Int state. */
internal object PanelState {
    const val expanded = 0
    const val halfExpanded = 1
    const val collapsed = 2
    const val hidden = 3
}

object BottomSheetDefaults {
    val LargeScreenMarginBottom = 32.dp
    val PanelMaxWidth = 640.dp
    val DragHandleShownHeight = 28.dp
    val DragHandleHiddenHeight = 16.dp
}

/**
 * Where a sheet rests and how far it moves, in px. Offsets grow downward from the expanded rest; a
 * handle panel also rests half expanded or collapsed with [peekPx] left showing, against
 * [maxHeightPx] rather than its measured height. Hidden is one travel down: the sheet's height, or
 * for a centered sheet the way from the middle to below the window.
 */
internal class SheetGeometry(
    val windowHeightPx: Float,
    val maxHeightPx: Float,
    val peekPx: Float,
    private val pullUpPx: Float,
    val centered: Boolean,
    val handlePanel: Boolean,
) {
    fun travelPx(heightPx: Float): Float = if (centered) (windowHeightPx + heightPx) / 2f else heightPx

    fun collapsedOffset(heightPx: Float): Float = (heightPx - peekPx).coerceAtLeast(0f)

    fun halfOffset(heightPx: Float): Float = (heightPx * HalfExpandedRatio).coerceAtMost(collapsedOffset(heightPx))

    fun offsetFor(state: Int, heightPx: Float): Float = when (state) {
        PanelState.halfExpanded -> halfOffset(heightPx)
        PanelState.collapsed -> collapsedOffset(heightPx)
        PanelState.hidden -> travelPx(heightPx)
        else -> 0f
    }

    /** A sheet is pulled up at most by the pull-up limit, and never past the top of its room. */
    fun maxPullUpPx(heightPx: Int): Float = pullUpPx.coerceAtMost((maxHeightPx - heightPx).coerceAtLeast(0f))
}

/** The geometry of a sheet in the current window, below [topInset]. */
@Composable
internal fun rememberSheetGeometry(centered: Boolean, handlePanel: Boolean, topInset: Dp): SheetGeometry {
    val density = LocalDensity.current
    val windowHeight = LocalWindowInfo.current.containerDpSize.height
    return remember(density, windowHeight, topInset, centered, handlePanel) {
        with(density) {
            SheetGeometry(
                windowHeightPx = windowHeight.toPx(),
                maxHeightPx = (windowHeight - topInset).toPx(),
                peekPx = PanelPeekHeight.toPx(),
                pullUpPx = PullUpMaxOffset.toPx(),
                centered = centered,
                handlePanel = handlePanel,
            )
        }
    }
}
