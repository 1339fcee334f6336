/*
 * Cancels the drag in progress when dragging becomes disallowed, or when nested dragging is
 * disallowed while the current drag came from nested scroll.
 */
package com.ralbevio.coui.sheet

import kotlinx.coroutines.flow.FlowCollector

internal class DragStateCollector(private val motion: CouiSheetMotion) :
  FlowCollector<Pair<Boolean, Boolean>> {
  override suspend fun emit(value: Pair<Boolean, Boolean>) {
    val (canDragNow, canNestedDragNow) = value
    if (!canDragNow) {
      motion.cancelDrag()
    } else if (!canNestedDragNow && motion.hasNestedDrag) {
      motion.cancelDrag()
    }
  }
}
