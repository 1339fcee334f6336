/*
 * Turns pointer events on a navigation bar into item selection. A press records the item under it,
 * and dragging across items moves a preview highlight. Release or cancellation passes the
 * collected state to couiNavigationReleaseTarget, which picks the item handed to onSelect. The
 * per-gesture state lives in holders created on each invocation and shared with finish, which
 * clears them after every release or cancel.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralbevio.coui.input.isCouiTouchCancelled
import kotlin.jvm.internal.Ref

private class NavigationBarPointerHandler(
    private val previewSelection: MutableIntState,
    private val itemBounds: Map<Int, Rect>,
    private val onSelect: State<(Int) -> Unit>,
    private val currentSelection: State<Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Holds the tracked pointer id; it is null between gestures, so the next event is treated
        // as a new press.
        val activePointerId = Ref.ObjectRef<PointerId?>()
        val downSelection = Ref.ObjectRef<Int?>()
        val pendingSelection = Ref.ObjectRef<Int?>()
        try {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    // A cancelled touch resolves the gesture with cancelled=true and no position,
                    // and the continue skips consuming this event's changes.
                    if (event.isCouiTouchCancelled()) {
                        finish(
                            pendingSelection = pendingSelection,
                            downSelection = downSelection,
                            activePointerId = activePointerId,
                            previewSelection = previewSelection,
                            itemBounds = itemBounds,
                            onSelect = onSelect,
                            cancelled = true,
                            position = null,
                        )
                        continue
                    }
                    // Prefer the tracked pointer while pressed, then any pressed pointer, then the released tracked one.
                    val change = event.changes.firstOrNull { it.id == activePointerId.element && it.pressed }
                        ?: event.changes.firstOrNull { it.pressed }
                        ?: event.changes.firstOrNull { it.id == activePointerId.element }
                        ?: continue
                    // With no tracked pointer this is a new gesture, so it remembers the item
                    // under the press, or null if the press lands outside every rect.
                    if (activePointerId.element == null) {
                        downSelection.element = itemBounds.hit(change.position)
                    } else if (
                        change.pressed &&
                        change.position != change.previousPosition
                    ) {
                        // Only movement onto a different item updates the preview. For example,
                        // with preview 0, dragging onto item 2 sets both preview and pending to 2,
                        // while moving over empty space leaves both unchanged.
                        val target = itemBounds.hit(change.position)
                        if (target != null && previewSelection.intValue != target) {
                            previewSelection.intValue = target
                            pendingSelection.element = target
                        }
                    }
                    // This is set before finish runs, and finish then clears it to null on
                    // release.
                    activePointerId.element = change.id
                    if (!change.pressed) {
                        finish(
                            pendingSelection = pendingSelection,
                            downSelection = downSelection,
                            activePointerId = activePointerId,
                            previewSelection = previewSelection,
                            itemBounds = itemBounds,
                            onSelect = onSelect,
                            cancelled = false,
                            position = change.position,
                        )
                    }
                    // Every change is consumed, not only the tracked one.
                    event.changes.forEach { it.consume() }
                }
            }
        } finally {
            // The loop never breaks, so this runs only on cancellation or an exception and resets
            // the highlight to the committed selection.
            previewSelection.intValue = currentSelection.value
        }
    }

    private fun finish(
        pendingSelection: Ref.ObjectRef<Int?>,
        downSelection: Ref.ObjectRef<Int?>,
        activePointerId: Ref.ObjectRef<PointerId?>,
        previewSelection: MutableIntState,
        itemBounds: Map<Int, Rect>,
        onSelect: State<(Int) -> Unit>,
        cancelled: Boolean,
        position: Offset?,
    ) {
        // On cancel the position is null, so the hit argument is null as well.
        val target = couiNavigationReleaseTarget(
            previewSelection.intValue,
            pendingSelection.element,
            downSelection.element,
            position?.let { itemBounds.hit(it) },
            cancelled,
        )
        // A null target leaves the preview and selection unchanged, but the state below is still
        // cleared.
        if (target != null) {
            previewSelection.intValue = target
            onSelect.value(target)
        }
        activePointerId.element = null
        pendingSelection.element = null
        downSelection.element = null
    }

    private fun Map<Int, Rect>.hit(position: Offset): Int? {
        // Returns the first entry, in the map's iteration order, whose rect contains the point, so
        // overlapping rects resolve by that order; it returns null when no rect contains it.
        return entries.firstOrNull { it.value.contains(position) }?.key
    }

}
