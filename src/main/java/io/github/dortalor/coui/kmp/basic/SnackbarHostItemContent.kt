/*
 * Shows one snackbar entry inside a lazy list item: it plays the enter or exit animation from the
 * entry's visible flag, and it removes the entry from the host once the exit animation finishes. A
 * snackbar is dismissed in one of two ways, and both call entry.dismiss(): a timeout, or a
 * horizontal swipe that settles on a side anchor. A pointer listener records presses in isPressed,
 * and that flag is a key of the timer effect. As a result, a press cancels the countdown and a
 * release starts it again from the full duration.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDraggableDefaults
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalAccessibilityManager
import androidx.compose.ui.unit.IntOffset

import io.github.dortalor.coui.kmp.utils.layerOverflowOuter

import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Serves as the lazy list item content, indexed into items, so index must be a valid position in
 * items or items[index] throws.
 */
internal class SnackbarHostItemContent(
    private val items: List<SnackbarHostState.SnackbarEntry>,
    private val state: SnackbarHostState,
    private val canSwipeToDismiss: Boolean,
    private val content: @Composable (SnackbarHostState.SnackbarEntry) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @kotlin.OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        val entry = items[index]

        // Starts hidden, so the first composition with entry.visible true runs the enter animation
        // instead of appearing at once.
        val visibleState = remember { MutableTransitionState(false) }

        val accessibilityManager = LocalAccessibilityManager.current

        // Starts at Settled with no anchors, and onSizeChanged fills the anchors in once the width
        // is known.
        val dragState = remember {
            AnchoredDraggableState(SnackbarSwipeToDismissValue.Settled)
        }
        val isPressed = remember { mutableStateOf(false) }

        // Set on every recomposition, so the animation target always follows entry.visible, and a
        // change to false starts the exit animation.
        visibleState.targetState = entry.visible

        // Once the exit animation has finished, the entry is dropped from the host
        if (!visibleState.targetState && visibleState.isIdle) {
            // Keyed on the entry, so removal runs once for each entry that has finished its exit.
            LaunchedEffect(entry) {
                state.remove(entry)
            }
        }

        // Auto-dismiss timer, paused while the snackbar is held or swiped
        LaunchedEffect(entry, isPressed.value) {
            // dragState.currentValue is not a key here; it is read only when the effect launches.
            if (!isPressed.value && entry.visible &&
                dragState.currentValue == SnackbarSwipeToDismissValue.Settled
            ) {
                // An accessibility manager may lengthen the time; with none, the raw duration is
                // used, for example 4000 ms waits exactly 4000 ms.
                val timeout = accessibilityManager?.calculateRecommendedTimeoutMillis(
                    entry.durationMillis,
                    containsIcons = false,
                    containsText = true,
                    containsControls = false
                ) ?: entry.durationMillis
                delay(timeout)
                entry.dismiss()
            }
        }

        // A swipe that settled on either side dismisses the snackbar
        LaunchedEffect(dragState.currentValue) {
            // Changes back to Settled also relaunch this effect but do nothing.
            if (dragState.currentValue != SnackbarSwipeToDismissValue.Settled) {
                entry.dismiss()
            }
        }

        // The zIndex gives earlier indices a higher layer: with 3 snackbars, index 0 gets 3 and
        // index 2 gets 1.
        val elementModifier = Modifier
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed is false, so a press still counts when the drag handler
                    // has consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    isPressed.value = true
                    // Either an up or a cancellation clears the flag, which restarts the timer.
                    waitForUpOrCancellation()
                    isPressed.value = false
                }
            }
            .onSizeChanged { size ->
                val width = size.width.toFloat()
                // The side anchors sit one full width away, so a settled swipe moves the snackbar
                // fully aside: a width of 1080 px gives -1080, 0 and 1080, and the half-distance
                // threshold switches side at 540 px.
                dragState.updateAnchors(
                    DraggableAnchors {
                        SnackbarSwipeToDismissValue.StartToEnd at width
                        SnackbarSwipeToDismissValue.Settled at 0f
                        SnackbarSwipeToDismissValue.EndToStart at -width
                    }
                )
            }
            .anchoredDraggable(
                state = dragState,
                orientation = Orientation.Horizontal,
                enabled = entry.visible && canSwipeToDismiss,
                flingBehavior = AnchoredDraggableDefaults.flingBehavior(
                    state = dragState,
                    positionalThreshold = { distance -> distance * 0.5f }
                )
            )
            .offset {
                // The offset is NaN until the anchors exist, so 0 is used for the first frames.
                val x = dragState.offset.takeIf { !it.isNaN() } ?: 0f
                IntOffset(x.roundToInt(), 0)
            }
            .zIndex(state.currentSnackbars.size.toFloat() - index.toFloat())

        // animateItem is applied only while the entry is visible; a leaving entry relies only on
        // the exit animation below.
        val animateModifier = if (entry.visible) {
            with(item) { Modifier.animateItem() }
        } else {
            Modifier
        }

        AnimatedVisibility(
            visibleState = visibleState,
            modifier = elementModifier.then(animateModifier).layerOverflowOuter(
                SnackbarShadowOverflow
            ),
            enter = fadeIn(SnackbarShowAnimationSpec) + scaleIn(
                SnackbarShowAnimationSpec,
                initialScale = 0.8f
            ),
            exit = fadeOut(SnackbarDismissAnimationSpec) + scaleOut(
                SnackbarDismissAnimationSpec,
                targetScale = 0.8f
            )
        ) {
            content(entry)
        }
    }
}
