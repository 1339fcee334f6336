/*
 * Runs two pointer loops on one input scope. They share the cancelled, dragVelocity and
 * releaseVelocity refs, which the drag loop reads.
 */
package com.ralbevio.coui.sheet

import android.view.ViewConfiguration
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Velocity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.sheetDragHandler(
    pointerInput: PointerInputScope,
    cancelled: Ref.BooleanRef,
    dragVelocity: Ref.FloatRef,
    releaseVelocity: Ref.ObjectRef<Velocity>,
    configuration: ViewConfiguration,
    currentCanDrag: State<() -> Boolean>,
    coordinates: MutableState<LayoutCoordinates?>,
    touch: SheetTouchSession,
    motion: CouiSheetMotion,
    currentOnDismiss: State<() -> Unit>,
) {
    // UNDISPATCHED runs this block at once up to its first suspension, so its loop is installed
    // before the drag loop below.
    launch(start = CoroutineStart.UNDISPATCHED) {
        pointerInput.sheetDragAwaitEachGesture(
            cancelled, dragVelocity, releaseVelocity, configuration, currentCanDrag, coordinates
        )
    }
    // This call suspends for as long as pointer input lasts, so it must come after the launch, or
    // the other loop would never start.
    pointerInput.awaitEachGesture {
        sheetDragGesture(
            touch, motion, cancelled, releaseVelocity, currentCanDrag, dragVelocity, currentOnDismiss
        )
    }
}
