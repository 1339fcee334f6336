/*
 * Builds a soft-shadow triangle mesh from a closed outline. Callers feed points through line, or
 * curves through conic (which reduces to quads and then lines), then call finish to close the ring
 * and derive its centroid and winding, optionally add a clip ring with addClip, and finally call
 * mesh. While points arrive, a running area sum, a centroid sum and turn-sign checks decide
 * whether the outline is convex. mesh emits parallel position and alpha lists plus triangle
 * indices: an inner umbra ring and an outer alpha-0 ring joined by strips and rounded corner fans,
 * with a separate ring-zipping path for concave outlines.
 */
package com.ralbevio.coui.effect

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class ShadowTessellator {
  /**
   * Outline points on the 1/16 grid, with consecutive duplicates and near-straight middle points
   * dropped.
   */
  private val polygon = mutableListOf<ShadowPoint>()
  /**
   * Clip ring without consecutive duplicates; mesh reads clip[0] and clip[1], so clipping needs at
   * least two points.
   */
  private val clip = mutableListOf<ShadowPoint>()
  private var transparent = false
  /**
   * Holds the raw area-weighted sum relative to polygon[0] until finish turns it into the actual
   * centroid.
   */
  private var centroid = ShadowPoint(0f, 0f)
  /**
   * Sum of cross products relative to polygon[0], which is twice the signed area; its sign sets
   * direction.
   */
  private var area = 0f
  /**
   * lastArea and lastCross keep the last non-zero cross product, so a sign flip between two turns
   * marks the outline concave.
   */
  private var lastArea = 0f
  private var lastCross = 0f
  private var convex = true
  /**
   * Cleared when insetPolygon returns null, which makes innerPoint pull each vertex 95% of the way
   * toward the centroid instead.
   */
  private var validUmbra = true
  private var direction = 1f

  /**
   * positions and colors are parallel: each add puts a point and its alpha (0 to 255) at the same
   * index.
   */
  private val positions = mutableListOf<ShadowPoint>()
  private val colors = mutableListOf<Int>()
  /**
   * Triangles as consecutive triples of position indices.
   */
  private val indices = mutableListOf<Int>()
  private val clipVectors = mutableListOf<ShadowPoint>()
  /**
   * Search cursor for closest, kept between calls so each lookup starts near the previous hit.
   */
  private var currentUmbra = 0
  /**
   * Clip edge where clipUmbra starts its next search; it stays on the last edge that was crossed.
   */
  private var currentClip = 0
  /**
   * Position index of the first umbra vertex; the final edge reconnects to it.
   */
  private var firstVertex = -1
  private var previousUmbra = -1
  /**
   * The first corner's outset and point are kept to close the ring and the previous ones to build
   * the next arc and edge; the outside flags record whether an umbra vertex had a clip point
   * appended right after it.
   */
  private var firstOutset = ShadowPoint(0f, 0f)
  private var firstPoint = ShadowPoint(0f, 0f)
  private var firstOutside = false
  private var previousOutset = ShadowPoint(0f, 0f)
  private var previousPoint = ShadowPoint(0f, 0f)
  private var previousOutside = false

  fun line(point: ShadowPoint) {
    // Snap the point to a 1/16 grid.
    val next = ShadowPoint(
        floor(point.x * 16f + 0.5f) * 0.0625f,
        floor(point.y * 16f + 0.5f) * 0.0625f,
    )
    // A point equal to the last one is skipped because accumulate returns false.
    if (polygon.isNotEmpty() && !accumulate(polygon.last(), next)) return
    // If the corner at the last point turns by less than the tolerance, that middle point is
    // removed, and if the new last point equals next it goes too, so straight runs collapse to
    // their ends.
    if (polygon.size > 1 && !checkConvexity(polygon[polygon.lastIndex - 1], polygon.last(), next)) {
      polygon.removeAt(polygon.lastIndex)
      if (duplicate(polygon.last(), next)) polygon.removeAt(polygon.lastIndex)
    }
    polygon += next
  }

  fun finish() {
    // Accumulates the closing edge; if the last point repeats the first, it is dropped.
    if (polygon.size > 1 && !accumulate(polygon.last(), polygon[0])) {
      polygon.removeAt(polygon.lastIndex)
    }
    if (polygon.size > 2) {
      // area is twice the signed area, so 1/(3*area) matches the 1/(6A) of the polygon centroid
      // formula, and adding polygon[0] undoes the offset used in accumulate. Example: the square
      // (0,0),(1,0),(1,1),(0,1) gives area 2 and sum (3,3), so the centroid is (0.5,0.5).
      val factor = 1f / (area * 3f)
      centroid = centroid * factor + polygon[0]
      // If the closing corner is nearly straight, the last point replaces polygon[0] and is
      // removed, so the seam keeps no collinear vertex.
      if (!checkConvexity(polygon[polygon.lastIndex - 1], polygon.last(), polygon[0])) {
        polygon[0] = polygon.last()
        polygon.removeAt(polygon.lastIndex)
      }
    }
    // The sign passed to normal for every edge, opposite to the sign of the accumulated area.
    direction = if (area > 0f) -1f else 1f
  }

  fun addClip(point: ShadowPoint) {
    if (clip.isNotEmpty() && duplicate(point, clip.last())) return
    clip += point
  }

  /**
   * Approximates a weighted conic by halving it depth times into quads; the error estimate is the
   * length of p0 - 2p1 + p2 scaled by (w-1)/(4(w+1)), so w = 2 gives scale 1/12.
   */
  fun conic(p0: ShadowPoint, p1: ShadowPoint, p2: ShadowPoint, weight: Float) {
    val scale = (weight - 1f) / ((weight - 1f + 2f) * 4f)
    var error = ShadowPoint(
        (p0.x - p1.x * 2f + p2.x) * scale,
        scale * (p0.y - p1.y * 2f + p2.y),
    ).length()
    // Each subdivision level reduces the error by a factor of four, up to five levels.
    var depth = 0
    repeat(5) {
      if (error > 0.25f) {
        depth++
        error *= 0.25f
      }
    }
    // p2 is passed as last so the final leaf ends exactly on p2 rather than on a computed split
    // point; p0 itself is never emitted here.
    conicSubdivide(p2, p0, p1, p2, weight, depth, true)
  }

  private fun conicSubdivide(
      last: ShadowPoint,
      start: ShadowPoint,
      control: ShadowPoint,
      end: ShadowPoint,
      weight: Float,
      depth: Int,
      first: Boolean,
  ) {
    // At a leaf the piece becomes a quad, and the last piece of the outermost chain ends on last.
    if (depth == 0) {
      val finish = if (first) last else end
      quad(start, control, finish)
      return
    }
    // Splits at the parameter midpoint: extraStart = (start + w*control)/(w+1), extraEnd =
    // (w*control + end)/(w+1), middle = (start + 2w*control + end)/(2(w+1)).
    val invWeight = 1f / (weight + 1f)
    val weightPoint = start * invWeight
    val endPoint = control * (weight * invWeight)
    var extraStart = start * invWeight + endPoint
    var extraEnd = endPoint + end * invWeight
    var middle = weightPoint * 0.5f + endPoint + end * invWeight * 0.5f
    // Keep the split points monotonic in y when the control polygon is.
    if (conicSubdivideBetween(start.y, control.y, end.y)) {
      // These checks clamp rounding drift that would push a split point outside the y range of its
      // neighbours.
      if (!conicSubdivideBetween(start.y, middle.y, end.y)) {
        middle = middle.copy(y = if (abs(middle.y - start.y) < abs(middle.y - end.y)) start.y else end.y)
      }
      if (!conicSubdivideBetween(start.y, extraStart.y, middle.y)) {
        extraStart = extraStart.copy(y = start.y)
      }
      if (!conicSubdivideBetween(middle.y, extraEnd.y, end.y)) {
        extraEnd = extraEnd.copy(y = end.y)
      }
    }
    // Each half gets weight sqrt((w+1)/2): w = 1 stays 1, w = 0 becomes sqrt(0.5).
    val ratio = sqrt(weight * 0.5f + 0.5f)
    conicSubdivide(last, start, extraStart, middle, ratio, depth - 1, false)
    conicSubdivide(last, middle, extraEnd, end, ratio, depth - 1, first)
  }

  fun mesh(
      insetValue: Float,
      outset: Float,
      isTransparent: Boolean,
      doClip: Boolean,
      halfBounds: Float = Float.MAX_VALUE,
  ): ShadowTriangles? {
    transparent = isTransparent
    // The negated comparison also rejects a NaN or infinite area.
    if (polygon.size < 3 || !(abs(area) <= Float.MAX_VALUE)) {
      return ShadowTriangles(emptyList(), emptyList(), emptyList())
    }
    // Concave outlines take the ring-zipping path, with the inset capped at halfBounds.
    if (!convex) return concaveShadow(min(insetValue, halfBounds), outset, halfBounds)
    if (doClip) {
      // Builds one vector per clip edge, wrapping to the first point, and tests the centroid
      // against every edge after the first using the sign from edge 0; if it is not strictly on
      // that side of all of them, the mesh switches to transparent mode.
      currentClip = clip.lastIndex
      val initial = clip[1] - clip[0]
      val orientation = initial.cross(centroid - clip[0])
      var inside = true
      clip.indices.forEach { index ->
        val vector = clip[(index + 1) % clip.size] - clip[index]
        clipVectors += vector
        if (index > 0 && vector.cross(centroid - clip[index]) * orientation <= 0f) inside = false
      }
      transparent = transparent || !inside
    }
    // Smallest squared distance from the centroid to any edge, which limits how far the umbra may
    // shrink.
    var distanceSquared = Float.POSITIVE_INFINITY
    polygon.indices.forEach { index ->
      val start = polygon[index]
      val end = polygon[(index + 1) % polygon.size]
      distanceSquared = min(distanceSquared, lineDistanceSquared(centroid, start, end))
    }
    val initialUmbra = polygon.toList()
    var inner = initialUmbra
    var alpha = 255
    // Insets at or below the tolerance are ignored. When the inset would reach the centroid, it is
    // cut to that distance minus 0.01 and alpha drops: inset 4 with the nearest edge at 2.01 gives
    // trueInset 2, (0.5 + 1) * 128 = 192, and alpha 192 * 255 shr 8 = 191.
    if (insetValue > 0.00024414062f) {
      val threshold = insetValue + 0.01f
      val trueInset: Float
      if (distanceSquared < threshold * threshold) {
        trueInset = sqrt(distanceSquared) - 0.01f
        alpha = ((trueInset / insetValue + 1f) * 128f).toInt() * 255 shr 8
      } else {
        trueInset = insetValue
      }
      // On null the original outline stays as inner, and innerPoint falls back to pulling points
      // toward the centroid.
      insetPolygon(polygon, trueInset)?.let { inset ->
        validUmbra = true
        inner = inset
      } ?: run { validUmbra = false }
    }
    // The centroid is added first so edge can fan the interior from index 0.
    if (transparent) add(centroid, alpha)
    // The walk starts at the last vertex with the closing edge's normal; a null normal aborts the
    // whole mesh.
    normal(polygon.last(), polygon[0], outset)?.let { anchor ->
      firstOutset = anchor
    } ?: return null
    firstPoint = polygon.last()
    firstVertex = positions.size
    previousOutset = firstOutset
    previousPoint = firstPoint
    // Reset so innerPoint does not treat the first umbra point as a repeat.
    previousUmbra = -1
    previousUmbra = innerPoint(firstPoint, alpha, inner).first
    // For opaque clipping, a clip point found for the first umbra vertex is appended right after
    // it, which is why edge uses umbraIndex + 1 and newStart may skip two slots.
    if (!transparent && doClip) {
      val clipped = clipUmbra(positions[firstVertex])
      firstOutside = clipped != null
      previousOutside = firstOutside
      clipped?.let { add(it, alpha) }
    }
    add(firstPoint + firstOutset, 0)
    edge(polygon[0], firstOutset, alpha, inner, false, doClip)
    // Each corner first gets an arc fan from the previous outset to the new edge's outset, then an
    // edge strip; the last vertex is flagged final so it reuses firstVertex.
    for (index in 1..polygon.lastIndex) {
      normal(previousPoint, polygon[index], outset)?.let { edgeOutset ->
        arc(edgeOutset, outset, true)
        edge(
            polygon[index],
            edgeOutset,
            alpha,
            inner,
            index == polygon.lastIndex,
            doClip,
        )
      } ?: return null
    }
    // newStart is the first outer vertex; if the closing arc added vertices, one triangle joins
    // back to it, otherwise that vertex is moved onto the last outer point so the ring closes
    // without a gap.
    val newStart = if (firstOutside) firstVertex + 2 else firstVertex + 1
    if (arc(firstOutset, outset, false)) {
      triangle(firstVertex, positions.lastIndex, newStart)
    } else {
      positions[newStart] = positions.last()
    }
    return ShadowTriangles(positions, colors, indices)
  }

  /**
   * Adds the triangle (polygon[0], prev, next) to the area and centroid sums; a non-zero cross of
   * opposite sign to the last non-zero one marks the outline concave.
   */
  private fun accumulate(prev: ShadowPoint, next: ShadowPoint): Boolean {
    if (duplicate(prev, next)) return false
    val previousOffset = prev - polygon[0]
    val nextOffset = next - polygon[0]
    val currentCross = previousOffset.cross(nextOffset)
    centroid = centroid + (previousOffset + nextOffset) * currentCross
    area += currentCross
    if (lastArea * currentCross < 0f) convex = false
    if (currentCross != 0f) lastArea = currentCross
    return true
  }

  /**
   * Returns false for a turn within the tolerance so the caller drops the middle point; otherwise
   * records the turn sign and flags concavity on a sign change.
   */
  private fun checkConvexity(
      prev: ShadowPoint,
      current: ShadowPoint,
      next: ShadowPoint,
  ): Boolean {
    val nextArea = (current - prev).cross(next - current)
    if (abs(nextArea) <= 0.00024414062f) return false
    if (lastCross * nextArea < 0f) convex = false
    if (nextArea != 0f) lastCross = nextArea
    return true
  }

  /**
   * Skips nearly flat quads. With d = start - 2control + end, subdivisions doubles while n^2 <
   * 1.25*|d|, capped at 1024: |d| = 20 gives 625 as the squared bound, so n runs 1, 2, 4, 8 and
   * stops at 8 because 8^4 = 4096 is not below it.
   */
  private fun quad(start: ShadowPoint, control: ShadowPoint, end: ShadowPoint) {
    val doubledArea = (control - start).cross(end - start)
    if (abs(doubledArea) <= 0.00024414062f) return
    val distanceSquared = ShadowPoint(
        start.x - control.x * 2f + end.x,
        start.y - control.y * 2f + end.y,
    ).lengthSquared() * 1.25f * 1.25f
    var subdivisions = 1
    while (subdivisions < 1024) {
      val count = subdivisions.toFloat()
      if (!(count * count * count * count < distanceSquared)) break
      subdivisions *= 2
    }
    quadGenerate(start, control, end, subdivisions)
  }

  /**
   * Halves the curve until the count is used up or the control point lies within 0.2 of the chord
   * (squared 0.04), then emits only the end point.
   */
  private fun quadGenerate(
      start: ShadowPoint,
      control: ShadowPoint,
      end: ShadowPoint,
      subdivisions: Int,
  ) {
    if (subdivisions < 2 || lineDistanceSquared(control, start, end) < 0.040000003f) {
      line(end)
      return
    }
    val startMid = quadGenerateMidpoint(start, control)
    val endMid = quadGenerateMidpoint(control, end)
    val curveMid = quadGenerateMidpoint(startMid, endMid)
    quadGenerate(start, startMid, curveMid, subdivisions / 2)
    quadGenerate(curveMid, endMid, end, subdivisions / 2)
  }

  /**
   * Averages in Double before rounding back to Float.
   */
  private fun quadGenerateMidpoint(start: ShadowPoint, end: ShadowPoint): ShadowPoint =
      ShadowPoint(((start.x.toDouble() + end.x) * 0.5).toFloat(), ((start.y.toDouble() + end.y) * 0.5).toFloat())

  /**
   * The edge's perpendicular, given length and sign from direction by setLength and scaled by
   * distance; a null from setLength passes through to the caller.
   */
  private fun normal(start: ShadowPoint, end: ShadowPoint, distance: Float): ShadowPoint? {
    val edge = start - end
    return ShadowPoint(edge.y, -edge.x).setLength(direction)?.times(distance)
  }

  /**
   * Works only on a simple outline: it offsets it inward by inset and outward by outset, each
   * result carrying points and their source vertex indices, and starts positions with an outline
   * point at 0 and an umbra point at 1 to match the cursors and innerMap.
   */
  private fun concaveShadow(
      inset: Float,
      outset: Float,
      halfBounds: Float,
  ): ShadowTriangles? {
    if (!isSimple(polygon)) return null
    val umbra = offsetPolygon(polygon, inset, halfBounds) ?: return null
    val outline = offsetPolygon(polygon, -outset, halfBounds) ?: return null
    if (umbra.points.isEmpty() || outline.points.isEmpty()) return null

    // Maps each umbra ring index to its position index for triangulate.
    val innerMap = IntArray(umbra.points.size)
    val umbraIndices = umbra.indices.toIntArray()
    val outlineIndices = outline.indices.toIntArray()

    var startOutline = outlineIndices.indices.minBy { outlineIndices[it] }
    var startUmbra = umbraIndices.indices.minBy { umbraIndices[it] }
    // Every index the walk steps past gets polygon.size added; the offsets keep the last such
    // value, so the zip loop knows where each ring ends.
    var outlineOffset = polygon.lastIndex
    var umbraOffset = polygon.lastIndex
    // Align both rings on the same source vertex index.
    while (umbraIndices[startUmbra] != outlineIndices[startOutline]) {
      if (outlineIndices[startOutline] < umbraIndices[startUmbra]) {
        outlineIndices[startOutline] += polygon.size
        outlineOffset = outlineIndices[startOutline]
        startOutline = (startOutline + 1) % outlineIndices.size
      } else {
        umbraIndices[startUmbra] += polygon.size
        umbraOffset = umbraIndices[startUmbra]
        startUmbra = (startUmbra + 1) % umbraIndices.size
      }
    }

    add(outline.points[startOutline], 0)
    add(umbra.points[startUmbra], 255)
    innerMap[startUmbra] = 1
    var currentOutline = (startOutline + 1) % outlineIndices.size
    var currentUmbra = (startUmbra + 1) % umbraIndices.size
    var outlineCursor = 0
    var umbraCursor = 1

    // Marking the passed point by adding polygon.size keeps comparisons with the other ring
    // ordered after wrapping and lets the loop condition finish.
    fun advanceOutline() {
      outlineIndices[startOutline] += polygon.size
      startOutline = currentOutline
      currentOutline = (startOutline + 1) % outlineIndices.size
    }

    fun advanceUmbra() {
      umbraIndices[startUmbra] += polygon.size
      startUmbra = currentUmbra
      currentUmbra = (startUmbra + 1) % umbraIndices.size
    }

    // Zips the rings in source-index order: equal indices make a quad, otherwise the ring that
    // lags advances, fanning triangles onto the other ring's current vertex.
    while (outlineIndices[currentOutline] <= outlineOffset || umbraIndices[currentUmbra] <= umbraOffset) {
      if (umbraIndices[currentUmbra] == outlineIndices[currentOutline]) {
        add(outline.points[currentOutline], 0)
        val newOutline = positions.lastIndex
        add(umbra.points[currentUmbra], 255)
        val newUmbra = positions.lastIndex
        innerMap[currentUmbra] = newUmbra
        concaveShadowQuad(outlineCursor, newOutline, umbraCursor, newUmbra)
        advanceOutline()
        advanceUmbra()
        outlineCursor = newOutline
        umbraCursor = newUmbra
      }
      while (
          outlineIndices[currentOutline] < umbraIndices[currentUmbra] &&
              outlineIndices[currentOutline] <= outlineOffset
      ) {
        add(outline.points[currentOutline], 0)
        triangle(outlineCursor, positions.lastIndex, umbraCursor)
        outlineCursor = positions.lastIndex
        advanceOutline()
      }
      while (
          umbraIndices[currentUmbra] < outlineIndices[currentOutline] &&
              umbraIndices[currentUmbra] <= umbraOffset
      ) {
        add(umbra.points[currentUmbra], 255)
        innerMap[currentUmbra] = positions.lastIndex
        triangle(umbraCursor, outlineCursor, positions.lastIndex)
        umbraCursor = positions.lastIndex
        advanceUmbra()
      }
    }

    // One last quad closes the strip with the current pair.
    add(outline.points[currentOutline], 0)
    val finalOutline = positions.lastIndex
    add(umbra.points[currentUmbra], 255)
    innerMap[currentUmbra] = positions.lastIndex
    concaveShadowQuad(outlineCursor, finalOutline, umbraCursor, positions.lastIndex)
    // Only the transparent case fills the umbra's interior.
    if (transparent) triangulate(umbra.points, innerMap, indices)
    return ShadowTriangles(positions, colors, indices)
  }

  /**
   * Two triangles covering the quad between consecutive outline and umbra vertices.
   */
  private fun concaveShadowQuad(
      startOutline: Int,
      currentOutline: Int,
      startUmbra: Int,
      currentUmbra: Int,
  ) {
    triangle(startOutline, currentOutline, startUmbra)
    triangle(startUmbra, currentOutline, currentUmbra)
  }

  private fun add(point: ShadowPoint, alpha: Int) {
    positions += point
    colors += alpha
  }

  private fun triangle(start: Int, current: Int, next: Int) {
    indices += start
    indices += current
    indices += next
  }

  /**
   * Steps forward if the next point is nearer and backward otherwise (inner.size - 1 acts as -1
   * modulo the size), stopping at the first point that is not nearer, so it finds a local minimum
   * that follows the walk around the outline.
   */
  private fun closest(current: ShadowPoint, inner: List<ShadowPoint>): Int {
    var index = currentUmbra
    var best = (current - inner[index]).lengthSquared()
    var next = (index + 1) % inner.size
    var distance = (current - inner[next]).lengthSquared()
    // Walk forwards or backwards around the ring while the distance keeps shrinking.
    val direction = if (distance < best) {
      best = distance
      index = next
      1
    } else inner.size - 1
    next = (index + direction) % inner.size
    distance = (current - inner[next]).lengthSquared()
    while (distance < best) {
      best = distance
      index = next
      next = (index + direction) % inner.size
      distance = (current - inner[next]).lengthSquared()
    }
    currentUmbra = index
    return index
  }

  /**
   * Returns the umbra position index for a corner and whether it repeats the previous umbra
   * vertex; a point matching firstVertex reuses it with false, and anything new is appended with
   * alpha. It also records the corner as previousPoint for the next arc.
   */
  private fun innerPoint(
      current: ShadowPoint,
      alpha: Int,
      inner: List<ShadowPoint>,
  ): Pair<Int, Boolean> {
    val point = if (validUmbra) inner[closest(current, inner)] else
        current + (centroid - current) * 0.95f
    previousPoint = current
    if (previousUmbra != -1 && duplicate(point, positions[previousUmbra])) {
      return previousUmbra to true
    }
    if (previousUmbra >= 0 && duplicate(point, positions[firstVertex])) {
      return firstVertex to false
    }
    val index = positions.size
    add(point, alpha)
    return index to false
  }

  /**
   * Intersects the segment from umbra toward the centroid with the clip ring, going round once
   * from currentClip; projected / wholeEdge is the fraction along reference and must lie in 0..1.
   * Returns null when the segment lies on a near-parallel edge or nothing is crossed.
   */
  private fun clipUmbra(umbra: ShadowPoint): ShadowPoint? {
    val reference = centroid - umbra
    val index = currentClip
    do {
      val clipEdge = umbra - clip[currentClip]
      val wholeEdge = clipVectors[currentClip].cross(reference)
      val partialEdge = clipEdge.cross(reference)
      if (abs(wholeEdge) <= 0.00024414062f) {
        if (abs(partialEdge) <= 0.00024414062f) return null
      } else if (partialEdge in 0f..wholeEdge) {
        val projected = clipEdge.cross(clipVectors[currentClip])
        if (projected in 0f..wholeEdge) return umbra + reference * (projected / wholeEdge)
      }
      currentClip = (currentClip + 1) % clip.size
    } while (currentClip != index)
    return null
  }

  /**
   * Adds or reuses a corner's umbra vertex, adds its outer vertex at umbra + outset and builds the
   * strip back to the previous corner. umbraStart is the previous outer vertex: one back when no
   * umbra vertex was appended, two back otherwise.
   */
  private fun edge(
      umbra: ShadowPoint,
      outset: ShadowPoint,
      alpha: Int,
      inner: List<ShadowPoint>,
      final: Boolean,
      doClip: Boolean,
  ) {
    val (umbraIndex: Int, duplicate: Boolean) = if (final) {
      previousPoint = umbra
      firstVertex to false
    } else innerPoint(umbra, alpha, inner)
    val umbraStart = positions.size - if (duplicate || umbraIndex == firstVertex) 1 else 2
    if (!duplicate) {
      // Transparent meshes fan the interior from the centroid at position 0.
      if (transparent) {
        triangle(0, previousUmbra, umbraIndex)
      } else if (doClip) {
        // Triangles fill between umbra vertices and their clip points at index + 1; the final
        // corner uses firstOutside and the first clip point.
        val outsidePoint = if (!final) clipUmbra(positions[umbraIndex]) else null
        val outside = if (final) firstOutside else outsidePoint != null
        if (outside) {
          outsidePoint?.let { add(it, alpha) }
          triangle(previousUmbra, umbraIndex, umbraIndex + 1)
          if (previousOutside) triangle(previousUmbra, umbraIndex + 1, previousUmbra + 1)
        } else if (previousOutside) {
          triangle(previousUmbra, umbraIndex, previousUmbra + 1)
        }
        previousOutside = outside
      }
    }
    add(umbra + outset, 0)
    // These two triangles form the penumbra quad; a repeated umbra leaves only the second.
    if (!duplicate) triangle(previousUmbra, umbraStart, umbraIndex)
    triangle(umbraStart, positions.lastIndex, umbraIndex)
    previousUmbra = umbraIndex
    previousOutset = outset
  }

  /**
   * Rounds a corner with a fan of outer vertices around previousPoint. steps =
   * round(outset*|theta|/4): outset 8 and a quarter turn give 3.14, so 3 steps of pi/6, two
   * rotated vertices, plus the end vertex when intermediate. Non-finite or huge values, or an
   * identity rotation in Float, give no steps.
   */
  private fun arc(nextOutset: ShadowPoint, outset: Float, intermediate: Boolean): Boolean {
    val cosTheta = previousOutset.dot(nextOutset)
    val sinTheta = previousOutset.cross(nextOutset)
    val theta = atan2(sinTheta, cosTheta)
    val angle = abs(outset * theta * 0.25f)
    val steps = if (
        abs(cosTheta) <= Float.MAX_VALUE && abs(sinTheta) <= Float.MAX_VALUE && angle < 65535f
    ) floor(angle + 0.5f).toInt() else 0
    val stepAngle = if (steps > 0) (theta / steps).toDouble() else 0.0
    val stepSin = sin(stepAngle).toFloat()
    val stepCos = cos(stepAngle).toFloat()
    val arcSteps = if (steps <= 0 || stepSin != 0f && stepCos != 1f) steps else 0
    var arcOutset = previousOutset
    repeat(max(arcSteps - 1, 0)) {
      arcOutset = ShadowPoint(
          arcOutset.x * stepCos - arcOutset.y * stepSin,
          arcOutset.y * stepCos + arcOutset.x * stepSin,
      )
      add(previousPoint + arcOutset, 0)
      triangle(previousUmbra, positions.lastIndex, positions.lastIndex - 1)
    }
    if (intermediate && arcSteps > 0) {
      add(previousPoint + nextOutset, 0)
      triangle(previousUmbra, positions.lastIndex, positions.lastIndex - 1)
    }
    previousOutset = nextOutset
    return arcSteps > 0
  }

  /**
   * True when end lies between start and control, inclusive.
   */
  private fun conicSubdivideBetween(start: Float, end: Float, control: Float): Boolean =
      (start - end) * (control - end) <= 0f
}
