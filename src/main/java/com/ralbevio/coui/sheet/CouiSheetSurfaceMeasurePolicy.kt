/*
 * Measures the surface's two children in order: first the content with the incoming constraints,
 * then the background fixed at content width and content height plus bottomPadding. The layout
 * reports only the content size, so the extra background height overflows below. Index 0 must be
 * the background and index 1 the content.
 */
package com.ralbevio.coui.sheet

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * `[0] = 模糊层，[1] = 内容层`，按约束测量内容层
 */
internal object CouiSheetSurfaceMeasurePolicy : MeasurePolicy {
  override fun MeasureScope.measure(
    measurables: List<Measurable>,
    constraints: Constraints,
  ): MeasureResult {
    val contentPlaceable = measurables[1].measure(constraints)
    // 模糊层与内容层同宽，比内容层高 CouiSheetDefaults.bottomPadding
    val backdropPlaceable = measurables[0].measure(
      Constraints.fixed(
        width = contentPlaceable.width,
        height = contentPlaceable.height + CouiSheetDefaults.bottomPadding.roundToPx(),
      ),
    )
    return layout(contentPlaceable.width, contentPlaceable.height) {
      backdropPlaceable.place(0, 0)
      contentPlaceable.place(0, 0)
    }
  }
}
