/*
 * Builds a capsule outline from a signed distance function: one quadrant of boundary points is
 * found by bisecting along rays from the center, refined where chords stray from the curve, and
 * cached per size. createOutline mirrors that quarter into all four quadrants around the center.
 * Sizes with a non-positive side, or whose center is not inside the field, get an empty path.
 */
package com.ralbevio.coui.shape

import android.util.LruCache

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

// 胶囊轮廓只求解一个象限并缓存，其余三个象限镜像复用。
internal object CouiCapsuleShape : Shape {
    /**
     * Keyed by exact Size; each list holds center-relative points ordered from angle 0 to 90
     * degrees.
     */
    private val quarterContours = LruCache<Size, List<Offset>>(16)

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        if (size.width <= 0f || size.height <= 0f) return Outline.Generic(Path())

        // An empty list is cached too, so a degenerate size is not solved again.
        val contour = quarterContours.get(size) ?: buildQuarterContour(size).also { quarterContours.put(size, it) }
        if (contour.isEmpty()) return Outline.Generic(Path())

        val rx = size.width * 0.5
        val ry = size.height * 0.5
        val path = Path()
        // The first point sits at angle 0, where y is 0, so the path starts on the right end of
        // the horizontal center line.
        path.moveTo((contour.first().x + rx).toFloat(), ry.toFloat())
        for (quadrant in 0 until 4) {
            // Compose y points down, so quadrant 0 runs from the right end to the bottom. Odd
            // quadrants reverse the list so each quarter starts where the previous one ended:
            // right, bottom, left, top.
            val range = if (quadrant % 2 == 0) contour.indices else contour.indices.reversed()
            for (index in range) {
                val source = contour[index]
                val x = rx + when (quadrant) {
                    1, 2 -> -source.x
                    else -> source.x
                }
                val y = ry + when {
                    quadrant >= 2 -> -source.y
                    else -> source.y
                }
                path.lineTo(x.toFloat(), y.toFloat())
            }
        }
        path.close()
        return Outline.Generic(path)
    }

    // 按弦中点误差递归细分角度，约束采样误差。
    private fun buildQuarterContour(size: Size): List<Offset> {
        val rx = size.width * 0.5
        val ry = size.height * 0.5
        // Bisection needs an inside point at radius 0, so without it there is nothing to solve.
        if (capsuleSdf(0.0, 0.0, rx, ry) >= 0.0) return emptyList()

        val points = mutableListOf(buildQuarterContourPoint(rx, ry, 0.0))
        // Seeds the angle-0 point; the recursion appends every later point once, ending with the
        // 90-degree point, so the list stays in angle order.
        appendQuarterContour(rx, ry, 0.0, points[0], PI * 0.5, buildQuarterContourPoint(rx, ry, PI * 0.5), 0, points)
        return points
    }

    private fun buildQuarterContourPoint(rx: Double, ry: Double, angle: Double): Offset {
        val cos = cos(angle)
        val sin = sin(angle)
        var inside = 0.0
        // The distance to the box corner is treated as outside, and 32 halvings shrink the bracket
        // to 2^-32 of it.
        var outside = hypot(rx, ry)
        repeat(32) {
            val candidate = (inside + outside) * 0.5
            if (capsuleSdf(candidate * cos, candidate * sin, rx, ry) < 0.0) {
                inside = candidate
            } else {
                outside = candidate
            }
        }
        val length = (inside + outside) * 0.5
        return Offset((cos * length).toFloat(), (sin * length).toFloat())
    }

    private fun appendQuarterContour(
        rx: Double,
        ry: Double,
        startAngle: Double,
        startPoint: Offset,
        endAngle: Double,
        endPoint: Offset,
        depth: Int,
        points: MutableList<Offset>,
    ) {
        val midAngle = (startAngle + endAngle) * 0.5
        val midPoint = buildQuarterContourPoint(rx, ry, midAngle)
        val (startX, startY) = startPoint
        val (endX, endY) = endPoint
        val linearError = hypot(
            (midPoint.x - (startX + endX) * 0.5f).toDouble(),
            (midPoint.y - (startY + endY) * 0.5f).toDouble(),
        )
        // The chord is accepted when the mid-angle point lies within 0.025 of the chord midpoint,
        // or at depth 16, which caps a chord at 1/65536 of the quarter. Only the end point is
        // appended, because the start is already in the list.
        if (!(linearError > 0.025 && depth < 16)) {
            points += endPoint
            return
        }
        // The left half goes first so the points stay in angle order.
        appendQuarterContour(
            rx = rx,
            ry = ry,
            startAngle = startAngle,
            startPoint = startPoint,
            endAngle = midAngle,
            endPoint = midPoint,
            depth = depth + 1,
            points = points,
        )
        appendQuarterContour(
            rx = rx,
            ry = ry,
            startAngle = midAngle,
            startPoint = midPoint,
            endAngle = endAngle,
            endPoint = endPoint,
            depth = depth + 1,
            points = points,
        )
    }

    // 胶囊的有符号距离场，负值位于轮廓内部。
    private fun capsuleSdf(x: Double, y: Double, rx: Double, ry: Double): Double {
        // Swaps axes so the long side always lies along ax, with r the shorter half-extent; for
        // example, rx 50 and ry 20 gives r = 20.
        val ax = if (rx < ry) y else x
        val ay = if (rx < ry) x else y
        val r = if (rx < ry) rx else ry
        // hypot(a, 1) acts as a soft absolute value: it is never below 1 and approaches |a| for
        // large a.
        val px = hypot(ax, 1.0)
        val py = hypot(ay, 1.0)
        // q is how far the point lies past the end of the straight part along the long axis.
        val q = px - abs(rx - ry)
        val insideX = max(q, 0.0)
        // Blend widths scale with r / 80, so the profile keeps its proportions at every size.
        val scale = r / 80.0
        val softness = 26.6 * scale
        // Mixes the hard value max(q, 0) with the smooth max (sqrt(q^2 + s^2) + q) / 2. The weight
        // fades out as |q| passes 70 scale and fades in as py nears r, so only the joint between
        // the flat side and the cap is softened.
        val outsideX = insideX + ((sqrt(q * q + softness * softness) + q) * 0.5 - insideX) *
            (1.0 - smoothStep(0.0, max(scale * 70.0, 0.001), abs(q))) *
            smoothStep(r - max(scale * 60.0, 0.001), r, py)
        // Distance from the cap's center minus r, negative inside.
        return hypot(outsideX, py) - r
    }

    private fun smoothStep(edge0: Double, edge1: Double, value: Double): Double {
        // Clamped to [0, 1], then eased with 3t^2 - 2t^3; t = 0.5 gives 0.5. Callers keep edge1
        // above edge0 through the 0.001 floors.
        val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0.0, 1.0)
        return t * t * (3.0 - 2.0 * t)
    }
}
