/*
 * Turns Compose state holding the window, parent and panel heights into a stream of measurements
 * for the motion object. The snapshot flow re-reads that state whenever it changes. The measurer
 * returns null until the geometry flag is set and every height is non-negative. Those nulls are
 * filtered out, so the motion object only receives complete measurements.
 */
package com.ralbevio.coui.sheet

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.filterNotNull

internal suspend fun collectSheetMeasurements(
  insets: WindowInsets,
  density: Density,
  topSpacingPx: Float,
  geometryReady: MutableState<Boolean>,
  windowHeight: MutableIntState,
  parentHeight: MutableIntState,
  panelHeight: MutableIntState,
  motion: CouiSheetMotion,
  isVisible: Boolean,
  peek: Float,
) =
  snapshotFlow {
      measureSheet(
        insets = insets,
        density = density,
        topSpacingPx = topSpacingPx,
        geometryReady = geometryReady,
        windowHeight = windowHeight,
        parentHeight = parentHeight,
        panelHeight = panelHeight,
      )
    }
    .filterNotNull()
    .collect(SheetMeasurementCollector(motion, isVisible, peek))

private fun measureSheet(
  insets: WindowInsets,
  density: Density,
  topSpacingPx: Float,
  geometryReady: MutableState<Boolean>,
  windowHeight: MutableIntState,
  parentHeight: MutableIntState,
  panelHeight: MutableIntState,
): SheetMeasurement? {
  if (
    !geometryReady.value ||
      windowHeight.intValue < 0 ||
      parentHeight.intValue < 0 ||
      panelHeight.intValue < 0
  ) {
    return null
  }
  // With a bottom inset present, the IME height is the window space not used by the top spacing or
  // the parent: 2400 - 100 - 1500 = 800. A negative result clamps to 0.
  val rawImeHeight =
    if (insets.getBottom(density) > 0) {
      (windowHeight.intValue - topSpacingPx - parentHeight.intValue).coerceAtLeast(0f)
    } else {
      0f
    }
  return SheetMeasurement(
    windowHeight = windowHeight.intValue,
    parentHeight = parentHeight.intValue,
    panelHeight = panelHeight.intValue,
    imeHeight = rawImeHeight,
  )
}
