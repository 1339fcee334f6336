/*
 * Pairs both drag permissions, re-reading them when their snapshot state changes, and hands each
 * changed pair to the cancel collector.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.snapshotFlow

internal suspend fun observeDragState(
  canDragNow: () -> Boolean,
  canNestedDragNow: () -> Boolean,
  motion: CouiSheetMotion,
) = snapshotFlow { canDragNow() to canNestedDragNow() }.collect(DragStateCollector(motion))
