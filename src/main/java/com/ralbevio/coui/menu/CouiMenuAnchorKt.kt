/*
 * Provides a remembered anchor and a modifier that feeds it. On every global positioning, the
 * modifier stores the layout coordinates. On each pointer event it also tracks the first pointer
 * that went down and keeps that pointer's local position in pendingTouchPosition until the pointer
 * lifts or vanishes.
 */
@file:JvmName("CouiMenuAnchorKt")

package com.ralbevio.coui.menu

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberCouiMenuAnchor(): CouiMenuAnchor {
    val view: View = LocalView.current
    // Keyed on the view, so a new host view gets a new anchor.
    return remember(view) { CouiMenuAnchor(view) }
}

fun Modifier.couiMenuAnchor(anchor: CouiMenuAnchor): Modifier =
    this.onGloballyPositioned { coordinates -> anchor.coordinates = coordinates }.pointerInput(
        anchor
    ) {
        try {
            // Track the position of the pointer that went down so the menu can open at it
            awaitPointerEventScope {
                var trackingPointerId: PointerId? = null
                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                    if (trackingPointerId == null) {
                        // Only the first pointer going down is adopted; later fingers are ignored
                        // until it is released.
                        trackingPointerId =
                            event.changes.firstOrNull { change -> change.changedToDownIgnoreConsumed() }?.id
                    }
                    val tracked = event.changes.firstOrNull { change ->
                        change.id == trackingPointerId
                    }
                    anchor.pendingTouchPosition = tracked?.position
                    // Waits for the Final pass before clearing on release, so handlers that run
                    // earlier for the same event, such as a click calling open(), still see the
                    // position.
                    awaitPointerEvent(pass = PointerEventPass.Final)
                    if (tracked == null || !tracked.pressed) {
                        trackingPointerId = null
                        anchor.pendingTouchPosition = null
                    }
                }
            }
        } finally {
            // Runs on cancellation too, so a removed modifier leaves no stale touch behind.
            anchor.pendingTouchPosition = null
        }
    }
