/*
 * Gives an element button-style clicks that keep working while it moves. When animating is false,
 * the plain clickable handles taps. When it is true at the down, an Initial-pass handler claims
 * the touch, reports Press, Release or Cancel to the shared source itself, and calls onClick when
 * the finger lifts. Finger travel is measured in window space from coordinates saved by
 * onGloballyPositioned.
 */
package com.ralbevio.coui.input

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role

@Composable
internal fun Modifier.couiMovingActionClick(
    source: MutableInteractionSource,
    enabled: Boolean,
    animating: Boolean,
    onClick: () -> Unit,
): Modifier {
    val coordinates = remember { MovingActionCoordinates() }
    // Reading through State lets new animating or onClick values reach the running handler without
    // restarting it.
    val currentAnimating = rememberUpdatedState(animating)
    val currentOnClick = rememberUpdatedState(onClick)
    val capturePosition = remember(coordinates) { { layout: LayoutCoordinates ->
        coordinates.value = layout
    } }
    val handlePointer = remember(enabled, currentAnimating, coordinates, source, currentOnClick) {
        PointerInputEventHandler {
            if (!enabled) return@PointerInputEventHandler
            awaitEachGesture {
                val down = awaitFirstDown(pass = PointerEventPass.Initial)
                // Left unconsumed, the down goes on to the ordinary clickable.
                if (!currentAnimating.value) return@awaitEachGesture
                val view = coordinates.value?.takeIf { it.isAttached } ?: return@awaitEachGesture
                // Window space ignores the element's own motion: if the element slides 30 px under
                // a still finger, the local position shifts 30 px but the window position does not
                // move.
                val downWindow = view.localToWindow(down.position)
                val press = PressInteraction.Press(down.position)
                source.tryEmit(press)
                // Consumed so the clickable does not also start a press.
                down.consume()
                var completed = false
                try {
                    while (true) {
                        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                        // A cancelled touch, a second pointer or lost coordinates end the press as
                        // cancelled.
                        if (event.isCouiTouchCancelled() || event.changes.size != 1) break
                        val change = event.changes.find { it.id == down.id } ?: break
                        val currentView = coordinates.value?.takeIf { it.isAttached } ?: break
                        if (change.isConsumed ||
                            (currentView.localToWindow(change.position) - downWindow).getDistance() >
                            viewConfiguration.touchSlop
                        ) {
                            break
                        }
                        // Release is emitted before onClick, and completed stops the finally block
                        // from also emitting Cancel.
                        if (!change.pressed) {
                            change.consume()
                            source.tryEmit(PressInteraction.Release(press))
                            completed = true
                            currentOnClick.value()
                            break
                        }
                    }
                } finally {
                    // Also runs if the gesture coroutine is cancelled, so a Press never stays
                    // open.
                    if (!completed) source.tryEmit(PressInteraction.Cancel(press))
                }
            }
        }
    }

    return onGloballyPositioned(capturePosition)
        .pointerInput(enabled, source, handlePointer)
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
}
