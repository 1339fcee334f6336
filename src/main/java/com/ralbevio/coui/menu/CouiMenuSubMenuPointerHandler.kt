/*
 * Handles pointer gestures for an expanded submenu and clears the selections of both panels when
 * handling stops. It builds one gesture block from the accessibility manager, submenu state, both
 * panels, haptics and the current-value states. awaitEachGesture then runs that block once per
 * gesture.
 */
package com.ralbevio.coui.menu

import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

internal class CouiMenuSubMenuPointerHandler<T>(
    private val expanded: Boolean,
    private val main: CouiMenuPanel<T>,
    private val child: CouiMenuPanel<T>,
    private val accessibility: AccessibilityManager?,
    private val state: SubMenuState<T>,
    private val haptic: HapticFeedback,
    private val currentCompact: State<Boolean>,
    private val currentActivate: State<(CouiMenuPanel<T>, Int) -> Unit>,
    private val currentFlingBehavior: State<FlingBehavior>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Returning here skips the try block, so the selections are not cleared.
        if (!expanded) return

        try {
            coroutineScope {
                // Shared across all gestures handled in this scope
                val scrollJob = Ref.ObjectRef<Job?>()
                // Passing this coroutine scope ties any work launched through it to the handler's
                // lifetime.
                this@invoke.awaitEachGesture(
                    gestureBlock(
                        accessibility,
                        state,
                        child,
                        main,
                        scrollJob,
                        haptic,
                        this,
                        currentCompact,
                        currentActivate,
                        currentFlingBehavior
                    )
                )
            }
        } finally {
            // Runs on normal completion and on cancellation, so no selection outlives the handler.
            main.selection.clear()
            child.selection.clear()
        }
    }
}

/** One gesture of a [SubMenuPointerHandler] built from these values, as awaitEachGesture runs it. */
private fun <T> gestureBlock(
    accessibility: AccessibilityManager?,
    state: SubMenuState<T>,
    child: CouiMenuPanel<T>,
    main: CouiMenuPanel<T>,
    scrollJob: Ref.ObjectRef<Job?>,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    currentCompact: State<Boolean>,
    currentActivate: State<(CouiMenuPanel<T>, Int) -> Unit>,
    currentFlingBehavior: State<FlingBehavior>
): suspend AwaitPointerEventScope.() -> Unit {
    val handler = SubMenuPointerHandler(
        accessibility, state, child, main, scrollJob, haptic, scope, currentCompact, currentActivate, currentFlingBehavior
    )
    return { with(handler) { handle() } }
}
