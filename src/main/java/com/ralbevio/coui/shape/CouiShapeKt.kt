/*
 * Shared superellipse math for CouiShape: sampleHalfCorner tabulates the curve (1 - u^w)^(1/w)
 * from u = 0 up to the diagonal point where both coordinates are equal. appendCorner walks that
 * table forward, then again with the coordinates swapped, to trace one full corner, placing it in
 * the chosen corner of the box. resolveCouiCornerRadius reconciles an explicit radius with a
 * shape.
 */
@file:JvmName("CouiShapeKt")

package com.ralbevio.coui.shape

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp

import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt

internal const val CouiCornerWeight = 2.5f

// 每次轮廓只求一次采样，四个角复用同一组超椭圆值。
internal fun sampleHalfCorner(r: Float, weight: Double): HalfCornerSample {
    // The point where u equals v on u^w + v^w = 1; for w = 2 this is about 0.707.
    val diagonal = 0.5.pow(1.0 / weight)
    // The segment count grows with the square root of the pixel radius and of (w - 1), and is at
    // least 1.
    val segments = ceil(sqrt(r * (weight - 1.0) * diagonal / 0.2)).toInt().coerceAtLeast(1)
    val superEllipse = DoubleArray(segments + 1) { index ->
        (1.0 - (diagonal * index / segments).pow(weight)).pow(1.0 / weight)
    }
    return HalfCornerSample(segments, diagonal, superEllipse)
}

internal fun appendCorner(path: Path, size: Size, r: Float, corner: Int, sample: HalfCornerSample) {
    val segments = sample.segments
    val diagonal = sample.diagonal
    val halfCorner = sample.halfCorner
    // Index segments is the diagonal point, where both coordinate choices give diagonal, so it is
    // emitted once out of 2 * segments + 1 points.
    for (index in 0..segments * 2) {
        // 前半段沿一个坐标等分采样，后半段交换坐标镜像回到角的另一端。
        val outward = index <= segments
        val t = if (outward) index else segments * 2 - index
        val first = t * diagonal / segments
        val second = halfCorner[t]
        val x = (r * if (outward) first else second).toFloat()
        val y = (r * if (outward) second else first).toFloat()
        when (corner) {
            0 -> path.lineTo(size.width - r + x, r - y)
            1 -> path.lineTo(size.width - r + y, size.height - r + x)
            2 -> path.lineTo(r - x, size.height - r + y)
            else -> path.lineTo(r - y, r - x)
        }
    }
}

fun Shape.resolveCouiCornerRadius(explicitRadius: Dp): Dp {
    val radius = if (this is CouiShape) {
        // A NaN explicit radius means none was given; any other value must equal the CouiShape
        // radius.
        if (!explicitRadius.value.isNaN() && explicitRadius != this.radius) {
            require(false) { "显式半径必须与 CouiShape 一致" }
        }
        this.radius
    } else {
        explicitRadius
    }
    require(radius.value.isFinite() && radius.value >= 0f) { "自定义 Shape 必须提供有限非负的轮廓半径" }
    return radius
}
