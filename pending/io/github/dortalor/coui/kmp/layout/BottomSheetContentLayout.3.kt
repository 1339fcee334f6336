/*
 * Handles the drag and nested-scroll behaviour of a bottom sheet's content. Gestures move a shared
 * vertical offset and fade a dim alpha, and on release the sheet settles to a rest position or is
 * dismissed. The composable builds remembered callbacks that share a settle job, a settling flag,
 * the last nested delta and the state recorded at press-down. It then passes them, with a
 * NestedScrollConnection, to the column that draws the sheet. Offsets during a gesture are sent
 * through a channel, while settle and dismiss animations run in coroutines launched in the
 * composition's scope.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Starts the block in scope and returns at once without waiting for it to finish.
 */
private fun `BottomSheetContentLayout__L_exv8$lambda$22$0$0`(scope: CoroutineScope, block: suspend () -> Unit) {
    scope.launch { block() }
}

private fun `BottomSheetContentLayout__L_exv8$lambda$22$1$0`(
    allowDismiss: Boolean, onDismissRequest: () -> Unit, scope: CoroutineScope, geometryState: State<SheetGeometry>,
    dragOffsetY: Animatable<Float, AnimationVector1D>, sheetHeightPx: MutableIntState, dimAlpha: MutableFloatState,
    animateBack: suspend () -> Unit
) {
    // When dismissal is not allowed, the sheet only animates back to rest.
    if (allowDismiss) {
        val geometry = `BottomSheetContentLayout__L_exv8$lambda$12`(geometryState)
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
private fun BottomSheetContent_IbYkwPs(
    title: String, backgroundColor: Color, cornerRadius: Dp, sheetMaxWidth: Dp, outsideMargin: DpSize,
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
    val pressDownState = remember { mutableIntStateOf(PanelState.Expanded) }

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
            `BottomSheetContent_IbYkwPs$lambda$6$0`(enablePullUp, sheetHeightPx, allowDismiss, currentGeometry, current, delta)
        }
    }

    val updateDimAlpha: (Float) -> Unit = remember(allowDismiss) {
        { offset -> `BottomSheetContent_IbYkwPs$lambda$7$0`(dimAlpha, allowDismiss, currentGeometry, offset) }
    }

    val performSettle: (Float, Boolean) -> Unit = remember(allowDismiss) {
        { velocity, fromNestedScroll ->
            `BottomSheetContent_IbYkwPs$lambda$8$0`(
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
                                `BottomSheetContent_IbYkwPs$lambda$0`(currentGeometry), sheetHeightPx)) {
                            pressDownState.intValue = restState.intValue
                        }
                        lastNestedDelta.floatValue = delta
                        val newOffset = calculateNewOffset(dragOffsetY.value, delta)
                        dragSnapChannel.trySend(newOffset)
                        updateDimAlpha(newOffset)
                        // Once the sheet is dragged past the window height, it settles immediately
                        // with zero velocity instead of waiting for release.
                        if (newOffset > `BottomSheetContent_IbYkwPs$lambda$0`(currentGeometry).windowHeightPx) {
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
                            `BottomSheetContent_IbYkwPs$lambda$0`(currentGeometry), sheetHeightPx)) {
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
                            `BottomSheetContent_IbYkwPs$lambda$0`(currentGeometry), sheetHeightPx)) {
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
            `BottomSheetContent_IbYkwPs$lambda$10$0`(calculateNewOffset, dragOffsetY, dragSnapChannel, updateDimAlpha, delta)
        }
    }

    val onDragStarted: () -> Unit = remember(restState) {
        { `BottomSheetContent_IbYkwPs$lambda$11$0`(cancelSettling, pressDownState, restState) }
    }

    // Direct drags settle with fromNestedScroll false, which separates them from settles started
    // by nested scroll.
    val onDragStopped: (Float) -> Unit = remember(performSettle) {
        { velocity -> performSettle(velocity, false) }
    }

    val centered = geometry.centered
    // Only the centered flag of geometry is passed on; the full geometry is read only by the
    // gesture callbacks.
    BottomSheetColumn_3yhYM1s(title, startAction, endAction, backgroundColor, cornerRadius, sheetMaxWidth, outsideMargin,
            insideMargin, defaultWindowInsetsPadding, dragHandleColor, centered, topInset, showDragHandle, showInMaxHeight,
            showHeader, draggable, enableNestedScroll, sheetHeightPx, dragOffsetY, nestedScrollConnection, onDragDelta,
            onDragStarted, onDragStopped, modifier, backgroundModifier, materialStroke, content)
}
