/*
 * Holds the geometry and visual settings of a floating surface and rejects an invalid corner
 * radius at construction. The radius actually used is recomputed on each read from the current
 * bounds, never exceeding half the shorter edge.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Rect
import kotlin.math.min

/**
 * @File CouiFloatingSurface
 *
 * 浮动组件主体内容参数
 *
 * 该类描述浮动表面的几何形状与视觉属性（位置、缩放、透明度等）
 *
 * @property bounds 组件边界矩形
 * @property scaleX X轴缩放比例，默认1.0
 * @property scaleY Y轴缩放比例，默认1.0
 * @property cornerWeight 圆角权重系数，默认1.0
 * @property alpha 透明度，默认1.0
 * @property visible 是否可见，默认true
 * @property cornerRadius 圆角半径，为空时使用边界短边的一半
 */
data class CouiFloatingSurface(
    val bounds: Rect,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val cornerWeight: Float = 1f,
    val alpha: Float = 1f,
    val visible: Boolean = true,
    val cornerRadius: Float? = null
) {
    init {
        // 圆角半径必须是有限的非负值
        cornerRadius?.let {
            // NaN and infinity fail isFinite, so they throw IllegalArgumentException just like
            // negative values.
            require(it.isFinite() && it >= 0f) { "浮动表面的圆角半径必须是有限的非负值" }
        }
    }

    /**
     * 实际使用的圆角半径
     * 默认为边界短边的一半，指定了 cornerRadius 时不超过该值
     */
    internal val resolvedCornerRadius: Float
        get() {
            val shortEdge = min(bounds.width, bounds.height)
            // Clamping keeps the radius at zero when an inverted rect has a negative width or
            // height.
            val defaultRadius = (shortEdge * 0.5f).coerceAtLeast(0f)
            // For example, 100×40 bounds give a default of 20, so a requested 30 becomes 20 while
            // 12 stays 12.
            return cornerRadius?.coerceAtMost(defaultRadius) ?: defaultRadius
        }
}
