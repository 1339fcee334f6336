/*
 * Repeats the per-gesture block from sheetDragEachGesture for every pointer gesture while the
 * calling coroutine stays active.
 */
package com.ralbevio.coui.sheet

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.jvm.internal.Ref

internal suspend fun PointerInputScope.sheetDragAwaitEachGesture(
    cancelled: Ref.BooleanRef,
    dragVelocity: Ref.FloatRef,
    releaseVelocity: Ref.LongRef,
    configuration: ViewConfiguration,
    currentCanDrag: State<() -> Boolean>,
    coordinates: MutableState<LayoutCoordinates?>,
) {
    // The Ref arguments are the same objects the drag gesture reads, so anything written through
    // them is shared between both loops.
    awaitEachGesture(sheetDragEachGesture(
        cancelled, dragVelocity, releaseVelocity, configuration, currentCanDrag, coordinates
    ))
}
