/*
 * Watches every touch gesture on the sheet in the Initial pass, including downs already consumed.
 * While a finger is down it records the first pointer in the shared touch session, and the nested
 * scroll connection holds back fling handling until that pointer clears.
 */
package com.ralbevio.coui.sheet

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ralbevio.coui.input.isCouiTouchCancelled

internal suspend fun AwaitPointerEventScope.trackSheetTouch(
  touch: SheetTouchSession,
  motion: CouiSheetMotion,
) {
  val firstDown = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
  touch.firstPointer = firstDown.id
  touch.toolbarOwnsTouch = false
  // Only a normal release keeps the drag; cancellation or failure aborts it.
  var released = false
  try {
    while (true) {
      val event = awaitPointerEvent(PointerEventPass.Initial)
      if (event.isCouiTouchCancelled()) {
        break
      }
      val changes = event.changes
      // The gesture counts as lifted when the change list is empty or no pointer is still pressed.
      if (changes.isEmpty() || changes.none { it.pressed }) {
        released = true
        break
      }
    }
  } finally {
    // This runs for break, normal exit and coroutine cancellation alike, so the session pointer is
    // always cleared.
    touch.firstPointer = null
    if (!released) motion.cancelDrag()
  }
}

internal suspend fun PointerInputScope.detectSheetTouch(
  touch: SheetTouchSession,
  motion: CouiSheetMotion,
) {
  awaitEachGesture { trackSheetTouch(touch, motion) }
}
