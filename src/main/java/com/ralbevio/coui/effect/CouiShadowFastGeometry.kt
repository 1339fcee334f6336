/*
 * Builds a triangle mesh for a circle or a rounded rectangle, with each vertex packed as five
 * floats: position x and y, a 2D coordinate u and v, and a value a. A circle becomes an octagon
 * outline, either fanned to a centre vertex or stitched to an inner octagon as a band. A rounded
 * rectangle gets six vertices per corner plus four optional inset vertices, and its triangles are
 * sliced from the shared RRectIndices table. The result is returned as ShadowMeshData, with the
 * indices narrowed to shorts.
 */
package com.ralbevio.coui.effect

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Corner vertex bases are top-left 0, top-right 6, bottom-left 12 and bottom-right 18; 24 to 27
 * are the inset vertices in the same corner order. The first 24 entries reference those inset
 * vertices, and the last 6 fill the centre.
 */
private val RRectIndices = intArrayOf(
    // 四角中心点与内缩矩形顶点 (24..27) 之间的带
    0, 6, 25, 0, 25, 24, 6, 18, 27, 6, 27, 25, 18, 12, 26, 18, 26, 27, 12, 0, 24, 12, 24, 26,

    // 四个圆角的扇形
    0, 1, 2, 0, 2, 3, 0, 3, 4, 0, 4, 5,
    6, 11, 10, 6, 10, 9, 6, 9, 8, 6, 8, 7,
    12, 17, 16, 12, 16, 15, 12, 15, 14, 12, 14, 13,
    18, 19, 20, 18, 20, 21, 18, 21, 22, 18, 22, 23,

    // 四条边
    0, 5, 11, 0, 11, 6, 6, 7, 19, 6, 19, 18,
    18, 23, 17, 18, 17, 12, 12, 13, 1, 12, 1, 0,

    // 中心填充
    0, 6, 18, 0, 18, 12
)

/**
 * 快速渐变阴影网格构建器，每个顶点依次为 x, y, u, v, a 五个浮点。
 */
fun fastShadowMesh(
    isCircle: Boolean,
    left: Float, top: Float, right: Float, bottom: Float,
    radius: Float,
    blur: Float,
    inset: Float
): ShadowMeshData {
    val FAST_VLEN = 5 // x, y, u, v, a

    val w = right - left
    val h = bottom - top
    val minSide = min(w, h)
    val maxRadius = minSide * 0.5f

    // eh is the size of each corner region, the larger of radius and blur, and 0 for a circle; ei
    // is the inset depth beyond it, e.g. radius 8, blur 12, inset 20 gives eh 12 and ei 8.
    val eh = if (isCircle) 0f else max(radius, blur)
    val ei = if (isCircle) radius - inset else max(inset - eh, 0f)

    val renderInset: Boolean
    val fillCenter: Boolean

    if (isCircle) {
        renderInset = ei > 0f
        fillCenter = false
    } else {
        // fillCenter is set when inset exceeds half the shorter side, e.g. a 40 by 100 rect with
        // inset 25; the inset vertices are then never emitted and the centre quad is used instead.
        fillCenter = inset > maxRadius
        renderInset = !fillCenter && ei > 0f
    }

    // Circle: 8 outline vertices plus 8 inset or 1 centre vertex; rectangle: 4 corners of 6
    // vertices plus 4 inset vertices.
    val VCOUNT = when {
        isCircle -> if (renderInset) 16 else 9
        else -> if (renderInset) 28 else 24
    }

    val vertices = FloatArray(VCOUNT * FAST_VLEN)
    var idx = 0
    // The number of calls must equal VCOUNT, because vertices is sized exactly and idx is never
    // reset.
    fun vertex(x: Float, y: Float, aX: Float, aY: Float, a: Float) {
        vertices[idx++] = x
        vertices[idx++] = y
        vertices[idx++] = aX
        vertices[idx++] = aY
        vertices[idx++] = a
    }
    val indices: IntArray

    val PHI = 0.41421357f

    // Outline vertices sit on the bounding square of half-side rx, two per side at plus and minus
    // PHI * rx from that side's midpoint.
    if (isCircle) {
        // ==========================================
        // 圆形 (八边形包围环)
        // ==========================================
        val cx = (left + right) * 0.5f
        val cy = (top + bottom) * 0.5f
        // rx comes from the width alone, so the height affects only cy.
        val rx = w * 0.5f
        // Every circle vertex carries the same a value, e.g. radius 12 and blur 24 give 0.5.
        val alpha = radius / blur

        // 轮廓包围环
        val outlineUnit = arrayOf(
            -PHI to -1f, PHI to -1f,  1f to -PHI, 1f to PHI,
             PHI to 1f,    -PHI to 1f,  -1f to PHI, -1f to -PHI
        )
        for ((ux, uy) in outlineUnit) {
            vertex(cx + ux * rx, cy + uy * rx, ux, uy, alpha)
        }

        if (renderInset) {
            // 内缩环
            val alphaRatio = ei / radius

            val insetUnit = arrayOf(
                -0.38268343f to -0.9235795f, 0.38268343f to -0.9235795f,  0.9235795f to -0.38268343f, 0.9235795f to 0.38268343f,
                0.38268343f to 0.9235795f,  -0.38268343f to 0.9235795f,  -0.9235795f to 0.38268343f, -0.9235795f to -0.38268343f
            )

            // Inner ring points lie at distance ei from the centre, and their u, v is the
            // near-unit direction scaled by ei / radius, e.g. ei 6 with radius 12 gives length
            // 0.5.
            for ((ux, uy) in insetUnit) {
                vertex(ux * ei + cx, uy * ei + cy, ux * alphaRatio, uy * alphaRatio, alpha)
            }

            // 外环与内环缝合成四边形带
            indices = IntArray(48)
            // Each octagon side i becomes triangles (i, next, next+8) and (i, next+8, i+8), where
            // vertex k+8 is the inner partner of outer vertex k; the modulo closes the ring from 7
            // back to 0.
            for (i in 0 until 8) {
                val next = (i + 1) % 8
                indices[i * 6 + 0] = i
                indices[i * 6 + 1] = next
                indices[i * 6 + 2] = next + 8
                indices[i * 6 + 3] = i
                indices[i * 6 + 4] = next + 8
                indices[i * 6 + 5] = i + 8
            }
        } else {
            // 中心节点
            vertex(cx, cy, 0f, 0f, alpha)

            // 三角扇填充
            indices = IntArray(24)
            // Eight triangles, each joining two adjacent outline vertices to the centre vertex 8.
            for (i in 0 until 8) {
                indices[i * 3 + 0] = i
                indices[i * 3 + 1] = (i + 1) % 8
                indices[i * 3 + 2] = 8
            }
        }
    } else {
        // ==========================================
        // 圆角矩形 (四角分段拼装)
        // ==========================================
        val realEh = min(eh, maxRadius)

        // realEh caps eh at half the shorter side, so the inner points of opposite corners never
        // pass each other.
        val lx_inner = left + realEh;  val rx_inner = right - realEh
        val lx_corner = left + radius; val rx_corner = right - radius

        val ty_inner = top + realEh;   val by_inner = bottom - realEh
        val ty_corner = top + radius;  val by_corner = bottom - radius

        // 四角依次为左上、右上、左下、右下
        val innerX = floatArrayOf(lx_inner, rx_inner, lx_inner, rx_inner)
        val cornerX = floatArrayOf(lx_corner, rx_corner, lx_corner, rx_corner)
        val edgeX = floatArrayOf(left, right, left, right)
        val innerY = floatArrayOf(ty_inner, ty_inner, by_inner, by_inner)
        val cornerY = floatArrayOf(ty_corner, ty_corner, by_corner, by_corner)
        val edgeY = floatArrayOf(top, top, bottom, bottom)

        // When setLength yields null, the zero vector is used as the direction.
        val tanDir = ShadowPoint(radius - realEh, -radius - realEh).setLength(1f) ?: ShadowPoint(0f, 0f)
        // For example, radius 8 and realEh 12 give 12 / (1.414 * -4 - 8) = about -0.879.
        val outlineUV = realEh / (sqrt(2.0).toFloat() * (radius - realEh) - radius)
        // For example, realEh 12 with blur 24 gives a = 0.5 on every rectangle vertex.
        val alpha = realEh / blur

        // 每个角 6 个顶点
        for (i in 0 until 4) {
            // The order inner point, edge at inner y, edge at corner y, outer corner, corner x at
            // edge y, inner x at edge y fixes the offsets 0 to 5 that RRectIndices relies on.
            vertex(innerX[i], innerY[i], 0f, 0f, alpha)
            vertex(edgeX[i], innerY[i], 0f, -1f, alpha)
            vertex(edgeX[i], cornerY[i], tanDir.x, tanDir.y, alpha)
            vertex(edgeX[i], edgeY[i], outlineUV, outlineUV, alpha)
            vertex(cornerX[i], edgeY[i], tanDir.x, tanDir.y, alpha)
            vertex(innerX[i], edgeY[i], 0f, -1f, alpha)
        }

        if (renderInset) {
            // The inset vertices sit realEh + ei in from each side, emitted in the corner order of
            // the table: top-left, top-right, bottom-left, bottom-right.
            val ei_margin = realEh + ei
            val inner_lx_i = left + ei_margin
            val inner_ty_i = top + ei_margin
            vertex(inner_lx_i, inner_ty_i, 0f, 0f, alpha)
            val inner_rx_i = right - ei_margin
            vertex(inner_rx_i, inner_ty_i, 0f, 0f, alpha)
            val inner_by_i = bottom - ei_margin
            vertex(inner_lx_i, inner_by_i, 0f, 0f, alpha)
            vertex(inner_rx_i, inner_by_i, 0f, 0f, alpha)
        }

        // 按实际生成的顶点截取索引
        val startIdx = if (renderInset) 0 else 24
        // Without inset, the 24 band entries are skipped, and without fillCenter the last 6 are
        // dropped; e.g. neither flag keeps entries 24 up to size - 6.
        val endIdx = if (fillCenter) RRectIndices.size else RRectIndices.size - 6
        indices = RRectIndices.copyOfRange(startIdx, endIdx)
    }

    // 索引以 short 存储
    val resultIndices = ShortArray(indices.size) { i -> indices[i].toShort() }

    // Every index is below 28, so converting to short never truncates.
    return ShadowMeshData(vertices, resultIndices)
}
