/*
 * Routes the content's nested scrolling into the motion object as a nested drag, then settles the
 * sheet or dismisses it at fling time. Every callback does nothing when nested dragging is
 * disallowed. The scroll callbacks also need a draggable touch session and user input. The fling
 * callbacks wait until no finger is tracked.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class SheetNestedScrollConnection(
  private val canNestedDragNow: () -> Boolean,
  private val touch: SheetTouchSession,
  private val motion: CouiSheetMotion,
  private val requestDismiss: State<() -> Boolean>,
) : NestedScrollConnection {
  override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
    if (!canNestedDragNow() || !touch.canDrag || source != NestedScrollSource.UserInput) {
      return Offset.Zero
    }
    // Upward scroll goes to the sheet first, but only while its offset is positive or a nested
    // drag is already running, so the sheet rises before the content scrolls.
    return if (available.y < 0f && (motion.offset > 0f || motion.hasNestedDrag)) {
      Offset(0f, motion.drag(available.y, nested = true))
    } else {
      Offset.Zero
    }
  }

  override fun onPostScroll(
    consumed: Offset,
    available: Offset,
    source: NestedScrollSource,
  ): Offset {
    if (!canNestedDragNow() || !touch.canDrag || source != NestedScrollSource.UserInput) {
      return Offset.Zero
    }
    // Downward scroll the content could not use, for example at its top, drags the sheet down.
    return if (available.y > 0f) {
      Offset(0f, motion.drag(available.y, nested = true))
    } else {
      Offset.Zero
    }
  }

  override suspend fun onPreFling(available: Velocity): Velocity {
    if (!canNestedDragNow() || touch.firstPointer != null || !motion.hasNestedDrag) {
      return Velocity.Zero
    }
    val handleVelocity = motion.offset > 0f
    if (motion.releaseNested(available.y)) {
      requestDismiss.value.invoke()
    }
    // Velocity is consumed only if the sheet was displaced before release; otherwise the fling
    // passes on to the content.
    return if (handleVelocity) Velocity(0f, available.y) else Velocity.Zero
  }

  override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
    if (!canNestedDragNow() || touch.firstPointer != null) return Velocity.Zero
    if (motion.releaseNested(available.y)) {
      requestDismiss.value.invoke()
    }
    return Velocity.Zero
  }
}
