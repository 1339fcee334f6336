/*
 * Polygon helpers behind ShadowTessellator: point and segment tests, a convex inset, an offset of
 * a simple (possibly concave) outline that keeps the source vertex of every point, and ear
 * clipping for a transparent concave umbra. ShadowTriangles is the tessellator's result: parallel
 * position and alpha (0 to 255) lists plus triangle indices as consecutive triples.
 */
package com.ralbevio.coui.effect

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

data class ShadowTriangles(
    val positions: List<ShadowPoint>,
    val alpha: List<Int>,
    val indices: List<Int>,
)

/** Points closer than the 1/16 grid step the tessellator snaps to count as one. */
internal fun duplicate(first: ShadowPoint, second: ShadowPoint): Boolean =
    (first - second).lengthSquared() < 1f / 256f

/** Squared distance from [point] to the segment from [start] to [end]. */
internal fun lineDistanceSquared(point: ShadowPoint, start: ShadowPoint, end: ShadowPoint): Float {
    val edge = end - start
    val lengthSquared = edge.lengthSquared()
    if (lengthSquared <= 0f) return (point - start).lengthSquared()
    val t = ((point - start).dot(edge) / lengthSquared).coerceIn(0f, 1f)
    return (point - (start + edge * t)).lengthSquared()
}

/** +1 for a positive signed area (interior on the left of each edge), -1 otherwise. */
private fun orientation(polygon: List<ShadowPoint>): Float {
    var area = 0f
    polygon.indices.forEach { index ->
        area += polygon[index].cross(polygon[(index + 1) % polygon.size])
    }
    return if (area > 0f) 1f else -1f
}

/**
 * Moves every edge of a convex polygon inward by [inset] and returns the polygon they bound, in
 * the same winding, by clipping the outline with each moved edge in turn. Returns null when fewer
 * than three points remain, i.e. the inset collapses the polygon.
 */
internal fun insetPolygon(polygon: List<ShadowPoint>, inset: Float): List<ShadowPoint>? {
    if (polygon.size < 3) return null
    val sign = orientation(polygon)
    var result = polygon
    for (index in polygon.indices) {
        val start = polygon[index]
        val edge = polygon[(index + 1) % polygon.size] - start
        val length = edge.length()
        if (length <= 0f) continue
        // Signed distance inside the moved edge; points with a negative distance are cut off.
        val distance = { point: ShadowPoint -> sign * edge.cross(point - start) / length - inset }
        val clipped = mutableListOf<ShadowPoint>()
        result.indices.forEach { current ->
            val a = result[current]
            val b = result[(current + 1) % result.size]
            val da = distance(a)
            val db = distance(b)
            if (da >= 0f) clipped += a
            if (da >= 0f != db >= 0f) clipped += a + (b - a) * (da / (da - db))
        }
        result = clipped.filterIndexed { at, point ->
            at == 0 || !duplicate(point, clipped[at - 1])
        }
        if (result.size > 2 && duplicate(result.first(), result.last())) result = result.dropLast(1)
        if (result.size < 3) return null
    }
    return result
}

/** True when no two edges that don't share a vertex cross or touch. */
internal fun isSimple(polygon: List<ShadowPoint>): Boolean {
    val count = polygon.size
    if (count < 3) return false
    for (first in 0 until count) {
        val a = polygon[first]
        val b = polygon[(first + 1) % count]
        for (second in first + 2 until count) {
            // The last edge shares polygon[0] with the first one.
            if (first == 0 && second == count - 1) continue
            if (segmentsTouch(a, b, polygon[second], polygon[(second + 1) % count])) return false
        }
    }
    return true
}

private fun segmentsTouch(a: ShadowPoint, b: ShadowPoint, c: ShadowPoint, d: ShadowPoint): Boolean {
    val abC = (b - a).cross(c - a)
    val abD = (b - a).cross(d - a)
    val cdA = (d - c).cross(a - c)
    val cdB = (d - c).cross(b - c)
    if (abC * abD > 0f || cdA * cdB > 0f) return false
    // Collinear segments touch only when their extents overlap.
    if (abC == 0f && abD == 0f) {
        return max(a.x, b.x) >= minOf(c.x, d.x) && max(c.x, d.x) >= minOf(a.x, b.x) &&
            max(a.y, b.y) >= minOf(c.y, d.y) && max(c.y, d.y) >= minOf(a.y, b.y)
    }
    return true
}

/**
 * Offsets a simple polygon inward by a positive [offset] or outward by a negative one. Where the
 * moved edges leave a gap around a vertex it is filled with an arc of radius |offset|; where they
 * overlap the vertex moves to their intersection, or to both moved ends when that intersection
 * lies farther than [halfBounds] away. Every point carries the index of its source vertex, so the
 * indices run in ring order.
 */
internal fun offsetPolygon(
    polygon: List<ShadowPoint>,
    offset: Float,
    halfBounds: Float,
): OffsetPolygon? {
    if (polygon.size < 3) return null
    val sign = orientation(polygon)
    val count = polygon.size
    // Unit normals pointing into the polygon, one per edge from vertex i to i + 1.
    val normals = List(count) { index ->
        val edge = polygon[(index + 1) % count] - polygon[index]
        ShadowPoint(-edge.y * sign, edge.x * sign).setLength(1f) ?: return null
    }
    val points = mutableListOf<ShadowPoint>()
    val indices = mutableListOf<Int>()
    polygon.forEachIndexed { index, point ->
        val previous = normals[(index + count - 1) % count]
        val next = normals[index]
        val convex = previous.cross(next) * sign > 0f
        if (convex == offset < 0f) {
            val angle = atan2(previous.cross(next), previous.dot(next))
            val steps = max(1, ceil(abs(angle) / (Math.PI / 8)).toInt())
            for (step in 0..steps) {
                val turn = angle * step / steps
                val direction = ShadowPoint(
                    previous.x * cos(turn) - previous.y * sin(turn),
                    previous.y * cos(turn) + previous.x * sin(turn),
                )
                points += point + direction * offset
                indices += index
            }
        } else {
            val miter = (previous + next) * (offset / (1f + previous.dot(next)))
            if (1f + previous.dot(next) > 0.0001f && miter.length() <= max(halfBounds, abs(offset))) {
                points += point + miter
                indices += index
            } else {
                points += point + previous * offset
                points += point + next * offset
                indices += index
                indices += index
            }
        }
    }
    return if (points.size < 3) null else OffsetPolygon(points, indices)
}

/**
 * Ear-clips the ring [points] and appends each triangle to [indices] as position indices, looked
 * up through [positionOf]. Should no ear be found (a ring that is not quite simple), the rest is
 * fanned from its first point.
 */
internal fun triangulate(points: List<ShadowPoint>, positionOf: IntArray, indices: MutableList<Int>) {
    if (points.size < 3) return
    val sign = orientation(points)
    val ring = points.indices.toMutableList()
    while (ring.size > 3) {
        val ear = ring.indices.firstOrNull { at ->
            val a = points[ring[(at + ring.size - 1) % ring.size]]
            val b = points[ring[at]]
            val c = points[ring[(at + 1) % ring.size]]
            (b - a).cross(c - b) * sign > 0f && ring.none { other ->
                val p = points[other]
                other != ring[at] && p != a && p != b && p != c &&
                    (b - a).cross(p - a) * sign >= 0f &&
                    (c - b).cross(p - b) * sign >= 0f &&
                    (a - c).cross(p - c) * sign >= 0f
            }
        } ?: break
        indices += positionOf[ring[(ear + ring.size - 1) % ring.size]]
        indices += positionOf[ring[ear]]
        indices += positionOf[ring[(ear + 1) % ring.size]]
        ring.removeAt(ear)
    }
    for (at in 1 until ring.size - 1) {
        indices += positionOf[ring[0]]
        indices += positionOf[ring[at]]
        indices += positionOf[ring[at + 1]]
    }
}
