/*
 * Turns one touch sequence on a menu and its sub menu into item presses, drag-scrolling with
 * fling, clicks and hold actions on either the main or the child panel. The gesture loop in handle
 * keeps its per-gesture state in Ref holders, so the private helpers can change it in place:
 * sendDown starts a press on a panel, cancelPanel drops it, and updateHover arms or clears the
 * hold timer. Two deadlines drive timed wake-ups: a hold timer that opens or hides the sub menu,
 * and a hide timer that closes the child panel while the finger rests over the main panel. Shared
 * SubMenuState flags (open, entered, parentIndex, mainNeedsDown) are read on every event and can
 * change the path taken mid-gesture.
 */
package com.ralbevio.coui.menu

import android.os.SystemClock
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.LayoutCoordinates
import com.ralbevio.coui.input.isCouiTouchCancelled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.sign

/**
 * Pointer handling for a menu with a sub menu: presses, drag-scrolling and clicks on the main and child
 * panels, hold-to-open on items with children and hiding the child when the finger rests over the main panel.
 */
internal class SubMenuPointerHandler<T>(
    private val accessibility: AccessibilityManager?,
    private val state: SubMenuState<T>,
    private val child: CouiMenuPanel<T>,
    private val main: CouiMenuPanel<T>,
    private val scrollJob: Ref.ObjectRef<Job?>,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val currentCompact: State<Boolean>,
    private val currentActivate: State<(CouiMenuPanel<T>, Int) -> Unit>,
    private val currentFlingBehavior: State<FlingBehavior>
) {
    /**
     * Runs one gesture from first down to release or cancel, reading the Initial pass so it sees
     * events before the panels' own handlers; every event it handles after the start checks is
     * consumed.
     */
    suspend fun AwaitPointerEventScope.handle() {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Only a single-finger press is handled; a second pressed pointer later also ends the
        // loop.
        if (currentEvent.changes.count { it.pressed } != 1) return
        // With touch exploration on, the gesture is left to accessibility handling.
        if (accessibility?.isTouchExplorationEnabled == true) return
        val root = state.rootCoordinates?.takeIf { it.isAttached } ?: return
        // Recorded before any early return, so the state reflects where this press began even when
        // the gesture is ignored.
        state.childTouchStartedDirectly = state.open && child.contains(root, down.position)
        // A press outside the main panel, and outside the child unless a sub menu parent exists,
        // is left unconsumed for others.
        if (!main.contains(root, down.position) && (state.parentIndex == null || !child.contains(root, down.position))) {
            return
        }
        val target = if (state.open && child.contains(root, down.position)) child else main
        if ((target == child || state.parentIndex == null) && target.scrollBar.contains(root, down.position)) {
            return
        }

        down.consume()
        scrollJob.element?.cancel()
        // Ref holders let the helpers below replace these values in place, since they outlive a
        // single helper call.
        val panel = Ref.ObjectRef<CouiMenuPanel<T>?>()
        val index = Ref.ObjectRef<Int?>()
        val start = Ref.ObjectRef<Offset>().also { it.element = Offset.Zero }
        val last = Ref.ObjectRef<Offset>().also { it.element = Offset.Zero }
        // Replaced per press by sendDown, which sets it to zero when a scroll is already running.
        val slop = Ref.FloatRef().also { it.element = viewConfiguration.touchSlop }
        val scrolling = Ref.BooleanRef()
        val velocities = Ref.ObjectRef<Channel<Float>?>()
        val velocity = Ref.FloatRef()
        val tracker = VelocityTracker()
        var latest = down.position
        val hoverPanel = Ref.ObjectRef<CouiMenuPanel<T>?>()
        val hoverIndex = Ref.ObjectRef<Int?>()
        val longPressPanel = Ref.ObjectRef<CouiMenuPanel<T>?>()
        val longPressIndex = Ref.ObjectRef<Int?>()
        val longPressScroll = Ref.IntRef()
        val longPressPosition = Ref.ObjectRef<Offset>().also { it.element = Offset.Zero }
        val longPressArmed = Ref.BooleanRef()
        // Long.MAX_VALUE means no hold timer is pending; the loop then waits without a timeout.
        val longPressDeadline = Ref.LongRef().also { it.element = Long.MAX_VALUE }
        // When the child was already entered and the press starts outside it, the start point is
        // kept, so the hide timer only starts once the finger moves beyond touch slop from here.
        var firstLift = if (state.entered && !child.contains(root, down.position)) down.position else null
        // Lets a release over the main panel hide the open child even without any move first.
        var excusableLift = state.open && !child.contains(root, down.position)
        // A press on the first item of the closed compact child panel may open it on release.
        val parentClick = state.parentIndex?.takeIf {
            !state.open && currentCompact.value && child.indexAt(root, down.position) == 0
        }
        // Cleared once the finger moves beyond slop or off the child's first item; while this path
        // is active the loop does nothing else.
        var activateClick = parentClick != null

        if (state.open && child.contains(root, down.position)) {
            sendDown(panel, start, root, last, slop, this, tracker, index, velocities, scrolling, scrollJob, child, down.position, down.uptimeMillis)
        } else if (!state.open && parentClick == null && main.contains(root, down.position)) {
            // The press on main is started now, so a pending request to restart it is dropped.
            state.mainNeedsDown = false
            sendDown(panel, start, root, last, slop, this, tracker, index, velocities, scrolling, scrollJob, main, down.position, down.uptimeMillis)
        }
        updateHover(scrolling, root, hoverPanel, hoverIndex, longPressPanel, longPressIndex, longPressScroll, longPressPosition, longPressArmed, longPressDeadline, child, main, this, state, currentCompact, down.position)

        var lifted = false
        var hideDeadline = Long.MAX_VALUE
        try {
            while (true) {
                // The earlier of the two deadlines decides how long to wait for the next event.
                val timeout = minOf(longPressDeadline.element, hideDeadline)
                val event = if (timeout == Long.MAX_VALUE) {
                    awaitPointerEvent(PointerEventPass.Initial)
                } else {
                    // At least 1 ms, so a deadline that has already passed still times out instead
                    // of passing zero or a negative time.
                    withTimeoutOrNull(maxOf(timeout - SystemClock.uptimeMillis(), 1L)) {
                        awaitPointerEvent(PointerEventPass.Initial)
                    }
                }

                // A null event means a deadline passed; on a tie the hide deadline wins over the
                // hold.
                if (event == null) {
                    if (hideDeadline <= longPressDeadline.element) {
                        state.hide()
                        cancelPanel(panel, velocities, scrolling, scrollJob, index)
                        hideDeadline = Long.MAX_VALUE
                    } else {
                        val target = longPressPanel.element
                        val latestIndex = longPressIndex.element
                        // The hold fires only if the finger is still over the same panel and item,
                        // that panel has not scrolled since arming, and no scroll is running.
                        if (target != null && latestIndex != null && target == longPressTarget(state, child, root, main, latest) && target.scroll.value == longPressScroll.element && target.indexAt(root, latest) == latestIndex && !target.scroll.isScrollInProgress) {
                            hoverPanel.element = target
                            hoverIndex.element = latestIndex
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // By updateHover's filter, a child target is the compact child's first
                            // item, which hides the sub menu, and a main target is an item with
                            // children, which is activated.
                            if (target == child) state.hide() else currentActivate.value(main, latestIndex)
                            cancelPanel(panel, velocities, scrolling, scrollJob, index)
                        }
                    }
                    // Fired or not, the hold is cleared; updateHover arms it again on the next
                    // move.
                    clearHover(longPressPanel, longPressIndex, longPressDeadline)
                    continue
                }

                event.changes.forEach { it.consume() }
                if (event.isCouiTouchCancelled()) break
                if (event.changes.count { it.pressed } > 1) break
                if (accessibility?.isTouchExplorationEnabled == true) break
                // The gesture ends if the original pointer is no longer in the event.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                latest = change.position

                if (parentClick != null) {
                    if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop || child.indexAt(root, change.position) != 0) {
                        activateClick = false
                    }
                    // In the parent click path only the release matters; moves just decide whether
                    // it still counts.
                    if (change.pressed) continue
                    lifted = true
                    // The click only counts if the sub menu is still closed and still belongs to
                    // the same parent as at the press.
                    if (activateClick && !state.open && state.parentIndex == parentClick) {
                        currentActivate.value(child, 0)
                    }
                    break
                }
                // When the closed menu flags that the main panel needs a new down, the press
                // restarts on main at the current position, or ends if the finger is already up.
                if (!state.open && state.mainNeedsDown) {
                    cancelPanel(panel, velocities, scrolling, scrollJob, index)
                    state.mainNeedsDown = false
                    if (main.contains(root, change.position)) {
                        sendDown(panel, start, root, last, slop, this, tracker, index, velocities, scrolling, scrollJob, main, change.position, change.uptimeMillis)
                    }
                    clearHover(longPressPanel, longPressIndex, longPressDeadline)
                    if (change.pressed) {
                        updateHover(scrolling, root, hoverPanel, hoverIndex, longPressPanel, longPressIndex, longPressScroll, longPressPosition, longPressArmed, longPressDeadline, child, main, this, state, currentCompact, change.position)
                        continue
                    }
                    break
                } else {
                    if (state.open) {
                        // While open, a press on the main panel is always dropped, and a press on
                        // the child is dropped once the finger leaves it.
                        if (panel.element == main) {
                            cancelPanel(panel, velocities, scrolling, scrollJob, index)
                        } else if (panel.element == child && !child.contains(root, change.position)) {
                            cancelPanel(panel, velocities, scrolling, scrollJob, index)
                        }
                        // Entering the child after it was entered starts a fresh child press at
                        // the current point.
                        if (panel.element == null && change.pressed && state.entered && child.contains(root, change.position)) {
                            sendDown(panel, start, root, last, slop, this, tracker, index, velocities, scrolling, scrollJob, child, change.position, change.uptimeMillis)
                        }
                    } else if (panel.element == child) {
                        cancelPanel(panel, velocities, scrolling, scrollJob, index)
                    }

                    val overMain = state.open && !child.contains(root, change.position) && main.contains(root, change.position)
                    if (change.pressed) {
                        // Resting over the main panel after leaving the child panel hides the child.
                        if (overMain && state.entered) {
                            if (firstLift == null) {
                                firstLift = change.position
                                // Resting over main for 500 ms after leaving the child hides it
                                // through the timeout branch above.
                                hideDeadline = SystemClock.uptimeMillis() + 500L
                                excusableLift = true
                            } else {
                                // With a start point already set, the timer only starts after
                                // moving beyond slop from it and is not pushed back by later
                                // moves.
                                if (hideDeadline == Long.MAX_VALUE && (change.position - firstLift).getDistance() > viewConfiguration.touchSlop) {
                                    hideDeadline = SystemClock.uptimeMillis() + 500L
                                }
                                excusableLift = true
                            }
                        } else {
                            hideDeadline = Long.MAX_VALUE
                            firstLift = null
                        }

                        val current = panel.element
                        if (current != null && (current == child || state.parentIndex == null)) {
                            // Positions are taken in the panel's surface space when it is known,
                            // so the scroll deltas follow its content.
                            val point = current.surfaceCoordinates?.localPositionOf(root, change.position) ?: change.position
                            tracker.addPosition(change.uptimeMillis, point)
                            val deltaY = point.y - start.element.y
                            // Scrolling starts only on a scrollable panel once vertical travel
                            // passes the slop; the press and its highlight are then cleared.
                            if (current.scroll.maxValue > 0 && !scrolling.element && abs(deltaY) > slop.element) {
                                scrolling.element = true
                                index.element = null
                                current.selection.pressedIndex.value = null
                                val channel = Channel<Float>(Channel.UNLIMITED)
                                velocities.element = channel
                                // The job keeps scrolling as deltas arrive; when the channel is
                                // closed the loop ends and the fling runs with the velocity stored
                                // on release.
                                scrollJob.element = scope.launch {
                                    current.scroll.scroll {
                                        for (delta in channel) scrollBy(delta)
                                        with(currentFlingBehavior.value) {
                                            performFling(velocity.element)
                                        }
                                    }
                                }
                                // Only travel beyond the slop is sent: a 20 px move down with 8 px
                                // slop sends -12, so the content follows the finger.
                                channel.trySend(-(deltaY - sign(deltaY) * slop.element))
                            } else if (scrolling.element) {
                                // The move since the last point becomes the delta: from y 100 to y
                                // 110 sends -10.
                                velocities.element?.trySend(last.element.y - point.y)
                            } else if (current.scroll.maxValue == 0) {
                                val pressed = current.indexAt(root, change.position)
                                if (pressed != index.element && !current.isNonSelectableContentAt(root, change.position)) {
                                    if (pressed != null) {
                                        // The indicator restarts only when moving from no item
                                        // onto one; every change to a real item gives a tick.
                                        if (index.element == null) current.selection.restartIndicator()
                                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    }
                                    index.element = pressed
                                    current.selection.pressedIndex.value = pressed
                                    if (pressed != null) current.selection.pressedIndicatorIndex.value = pressed
                                }
                            }
                            last.element = point
                        }
                        updateHover(scrolling, root, hoverPanel, hoverIndex, longPressPanel, longPressIndex, longPressScroll, longPressPosition, longPressArmed, longPressDeadline, child, main, this, state, currentCompact, change.position)
                        continue
                    }

                    lifted = true
                    if (scrolling.element) {
                        val current = panel.element
                        val point = current?.surfaceCoordinates?.localPositionOf(root, change.position) ?: change.position
                        tracker.addPosition(change.uptimeMillis, point)
                        // Velocity is negated to match the sign of the scroll deltas before the
                        // channel closes and the fling starts.
                        velocity.element = -tracker.calculateVelocity().y
                        velocities.element?.close()
                    } else if (overMain && excusableLift) {
                        state.hide()
                    } else {
                        val current = panel.element
                        val pressed = index.element
                        // No click on the compact child's first item while the hold on the main panel is not re-armed.
                        val skip = current == child && currentCompact.value && pressed == 0 && hoverPanel.element == main && !longPressArmed.element
                        if (current != null && pressed != null && current.contains(root, change.position) && !skip) {
                            // The click fires if released over the pressed item or over
                            // non-selectable content of the same panel.
                            if (current.indexAt(root, change.position) == pressed || current.isNonSelectableContentAt(root, change.position)) {
                                currentActivate.value(current, pressed)
                            }
                        }
                    }
                    break
                }
            }
        } finally {
            velocities.element?.close()
            // After a release any running scroll job is kept so the fling can finish; on cancel it
            // is stopped.
            if (!lifted) scrollJob.element?.cancel()
            // Both highlights are cleared on every exit, including cancellation.
            main.selection.pressedIndex.value = null
            child.selection.pressedIndex.value = null
        }
    }

    /**
     * Drops the current press; the scroll job is cancelled only if this press had started
     * scrolling, so a job from an earlier step is left alone.
     */
    private fun cancelPanel(
        panel: Ref.ObjectRef<CouiMenuPanel<T>?>,
        velocities: Ref.ObjectRef<Channel<Float>?>,
        scrolling: Ref.BooleanRef,
        scrollJob: Ref.ObjectRef<Job?>,
        index: Ref.ObjectRef<Int?>
    ) {
        panel.element?.selection?.pressedIndex?.value = null
        velocities.element?.close()
        velocities.element = null
        if (scrolling.element) scrollJob.element?.cancel()
        scrolling.element = false
        panel.element = null
        index.element = null
    }

    /**
     * Starts a press on target at point, after dropping any earlier press, and seeds the tracker
     * and highlights from it.
     */
    private fun sendDown(
        panel: Ref.ObjectRef<CouiMenuPanel<T>?>,
        start: Ref.ObjectRef<Offset>,
        root: LayoutCoordinates,
        last: Ref.ObjectRef<Offset>,
        slop: Ref.FloatRef,
        scope: AwaitPointerEventScope,
        tracker: VelocityTracker,
        index: Ref.ObjectRef<Int?>,
        velocities: Ref.ObjectRef<Channel<Float>?>,
        scrolling: Ref.BooleanRef,
        scrollJob: Ref.ObjectRef<Job?>,
        target: CouiMenuPanel<T>,
        point: Offset,
        time: Long
    ) {
        cancelPanel(panel, velocities, scrolling, scrollJob, index)
        panel.element = target
        start.element = target.surfaceCoordinates?.localPositionOf(root, point) ?: point
        last.element = start.element
        // Touching a panel that is still scrolling starts with zero slop and no pressed item, so
        // any move continues scrolling instead of clicking.
        slop.element = if (target.scroll.isScrollInProgress) 0f else scope.viewConfiguration.touchSlop
        tracker.resetTracking()
        tracker.addPosition(time, start.element)
        index.element = if (target.scroll.isScrollInProgress) null else target.indexAt(root, point)
        target.selection.restartIndicator()
        target.selection.pressedIndex.value = index.element
        target.selection.pressedIndicatorIndex.value = index.element
    }

    /**
     * Drops the pending hold and its deadline.
     */
    private fun clearHover(
        panel: Ref.ObjectRef<CouiMenuPanel<T>?>,
        index: Ref.ObjectRef<Int?>,
        deadline: Ref.LongRef
    ) {
        panel.element = null
        index.element = null
        deadline.element = Long.MAX_VALUE
    }

    /**
     * The child counts only while a sub menu parent exists; otherwise the main panel is used.
     */
    private fun longPressTarget(
        state: SubMenuState<T>,
        child: CouiMenuPanel<T>,
        root: LayoutCoordinates,
        main: CouiMenuPanel<T>,
        latest: Offset
    ): CouiMenuPanel<T> = if (state.parentIndex != null && child.contains(root, latest)) child else main

    /**
     * Arms or clears the hold timer for the item under the finger; a hold is possible only on main
     * items with children and on the compact child's first item.
     */
    private fun updateHover(
        scrolling: Ref.BooleanRef,
        root: LayoutCoordinates,
        panel: Ref.ObjectRef<CouiMenuPanel<T>?>,
        index: Ref.ObjectRef<Int?>,
        longPressPanel: Ref.ObjectRef<CouiMenuPanel<T>?>,
        longPressIndex: Ref.ObjectRef<Int?>,
        longPressScroll: Ref.IntRef,
        longPressPosition: Ref.ObjectRef<Offset>,
        armed: Ref.BooleanRef,
        deadline: Ref.LongRef,
        child: CouiMenuPanel<T>,
        main: CouiMenuPanel<T>,
        scope: AwaitPointerEventScope,
        state: SubMenuState<T>,
        currentCompact: State<Boolean>,
        latest: Offset
    ) {
        // No hold can fire while scrolling.
        if (scrolling.element) {
            clearHover(longPressPanel, longPressIndex, deadline)
            return
        }
        val target = longPressTarget(state, child, root, main, latest)
        val selected = target.indexAt(root, latest)?.takeIf { item ->
            (target == main && main.items[item].children.isNotEmpty()) || (target == child && currentCompact.value && item == 0)
        }
        if (selected != null) {
            // Holding the same item the press started on sets no timer, so a release gives a
            // normal click.
            if (target == panel.element && selected == index.element) {
                clearHover(longPressPanel, longPressIndex, deadline)
                return
            }
            // The timer is reset only when the hovered item changes; staying on the same item
            // keeps the pending deadline.
            if (target != longPressPanel.element || selected != longPressIndex.element) {
                longPressPanel.element = target
                longPressIndex.element = selected
                longPressScroll.element = target.scroll.value
                longPressPosition.element = latest
                // Hovering the child while the press belongs to main starts unarmed, so the finger
                // must move beyond slop before the hold counts.
                armed.element = target != child || panel.element != main
                deadline.element = Long.MAX_VALUE
            }
            if (!armed.element && (latest - longPressPosition.element).getDistance() > scope.viewConfiguration.touchSlop) armed.element = true
            // Once armed, the hold fires 650 ms later unless the finger moves to another item
            // first.
            if (armed.element && deadline.element == Long.MAX_VALUE) deadline.element = SystemClock.uptimeMillis() + 650L
        } else {
            clearHover(longPressPanel, longPressIndex, deadline)
        }
    }
}
