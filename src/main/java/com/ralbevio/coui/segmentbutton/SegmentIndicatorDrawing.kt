/*
 * Holds the indicator's outline path and a radial gradient centered on it, both rebuilt from a
 * CouiShape only when update receives a new size; path starts empty and shadow starts null until
 * the first update.
 */
package com.ralbevio.coui.segmentbutton

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.ralbevio.coui.shape.CouiShape

// 缓存指示器路径与柔光，尺寸不变时不重算。
internal class SegmentIndicatorDrawing {
    var shadow: Brush? = null
        private set
    private var size = Size.Unspecified
    var path = Path()
        private set

    fun update(next: Size, shape: CouiShape, scope: DrawScope) {
        if (size == next) return
        size = next
        path = Path().also {
            it.addOutline(shape.createOutline(next, scope.layoutDirection, scope))
        }
        shadow = Brush.radialGradient(
            colors = listOf(Color(0x0D000000), Color(0x03000000)),
            center = Offset(next.width / 2f, next.height / 2f),
            radius = (next.width / 2f).coerceAtLeast(1f),
        )
    }
}
