/*
 * Defines a rounded-rectangle Shape whose corners are superellipse arcs, with cornerWeight as the
 * exponent. Both createOutline and createTopRoundedPath convert radius to pixels, clamp it to half
 * the shorter side, sample one half corner once, and then let appendCorner emit each corner from
 * that sample. The init checks reject bad values at construction.
 */
package com.ralbevio.coui.shape

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

// Shape 只承载轮廓参数。
data class CouiShape(
    val radius: Dp,
    // 2 是经典圆角，越大越接近直角，因此只允许 [2, 无穷)。
    val cornerWeight: Float = CouiCornerWeight,
) : Shape {
    init {
        require(radius.value.isFinite() && radius.value >= 0f) { "圆角半径必须为有限非负值" }
        require(cornerWeight.isFinite() && cornerWeight >= 2f) { "圆角权重必须为有限值且不小于 2, 与轮廓 Shader 保持一致" }
    }

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // 半径超过边长一半会导致超椭圆互相穿透，先自动夹到胶囊上限。
        val r = (radius.value * density.density).coerceIn(0f, size.minDimension.coerceAtLeast(0f) * 0.5f)
        // r is 0 for a zero radius and also for a box with a non-positive side.
        if (r == 0f) return Outline.Rectangle(Rect(0f, 0f, size.width, size.height))

        val sample = sampleHalfCorner(r, cornerWeight.toDouble())
        // No explicit top edge is needed: corner 0's first point is (width - r, 0), so its first
        // lineTo draws the top edge.
        val path = Path().apply { moveTo(r, 0f) }
        // 顶边先向右推进到右上角，再按右下、左下、左上顺时针补齐四个同权重角。
        repeat(4) { corner -> appendCorner(path, size, r, corner, sample) }
        path.close()
        return Outline.Generic(path)
    }

    internal fun createTopRoundedPath(size: Size, density: Density): Path {
        val r = (radius.value * density.density).coerceIn(0f, size.minDimension.coerceAtLeast(0f) * 0.5f)
        // Also covers non-positive sides, returning a rectangle path instead of sampling a curve.
        if (r == 0f || size.width <= 0f || size.height <= 0f) return Path().apply {
            addRect(Rect(0f, 0f, size.width, size.height))
        }

        val sample = sampleHalfCorner(r, cornerWeight.toDouble())
        return Path().apply {
            moveTo(r, 0f)
            // 右上角与左上角走采样路径，底部两角保持直角。
            appendCorner(this, size, r, 0, sample)
            // Corner 0 ends at (width, r), so this draws the right edge straight down.
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            // Ends at (0, r), which is exactly corner 3's first point, so the curve joins without
            // a gap.
            lineTo(0f, r)
            // 从左上圆角回到 moveTo 起点。
            appendCorner(this, size, r, 3, sample)
            close()
        }
    }
}
