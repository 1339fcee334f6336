/*
 * Forwards each measured sheet geometry to the motion object, together with the visibility flag
 * and peek height that were fixed when the collector was built.
 */
package com.ralbevio.coui.sheet

import kotlinx.coroutines.flow.FlowCollector

internal class SheetMeasurementCollector(
  private val motion: CouiSheetMotion,
  private val isVisible: Boolean,
  private val peek: Float,
) : FlowCollector<SheetMeasurement> {
  override suspend fun emit(value: SheetMeasurement) {
    motion.update(
      visible = isVisible,
      panelHeight = value.panelHeight,
      parentHeight = value.parentHeight,
      windowHeight = value.windowHeight,
      imeHeightPx = value.imeHeight,
      peekHeight = peek,
    )
  }
}
