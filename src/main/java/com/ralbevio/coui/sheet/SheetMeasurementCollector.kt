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
      height = value.panelHeight.toFloat(),
      parentHeight = value.parentHeight.toFloat(),
      windowHeight = value.windowHeight.toFloat(),
      imeHeight = value.imeHeight,
      peek = peek,
    )
  }
}
