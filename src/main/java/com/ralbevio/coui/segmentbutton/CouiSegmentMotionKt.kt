/*
 * Splits the available pixel width among segments according to their natural widths. Segments are
 * visited from narrowest to widest. Each one that fits under the current per-segment share keeps
 * its natural width, and the share is recomputed from what remains once a segment no longer fits.
 * Cumulative edges are then rounded so the integer widths add up to available. An empty list gives
 * an empty result.
 */
@file:JvmName("CouiSegmentMotionKt")

package com.ralbevio.coui.segmentbutton

import kotlin.math.roundToInt

// Segments narrower than an even share keep their natural width; the rest split what remains.
fun segmentWidths(natural: List<Float>, available: Int): List<Int> {
    // For example, natural widths [10, 50, 60] with 150 available: 10 fits under 50, the share
    // becomes 140 / 2 = 70, and then 50 and 60 both fit, leaving 30.
    val ordered = natural.indices.sortedWith { a, b -> natural[a].compareTo(natural[b]) }
    val allocated = MutableList(natural.size) { 0f }
    var remaining = available.toFloat()
    val evenShare = remaining / natural.size
    // lastMinimum stays -1 only when every segment fit under the even share; in that case every
    // segment ends up with the even share.
    var lastMinimum = -1
    var perSegment = evenShare
    var position = 0
    while (position < ordered.size) {
        val index = ordered[position]
        if (natural[index] < perSegment) {
            allocated[index] = natural[index]
            remaining -= natural[index]
            position++
            continue
        }
        // The first miss at a position only recomputes the share and retries the same segment; a
        // second miss gives it and every wider segment that share.
        if (lastMinimum != position) {
            perSegment = remaining / (ordered.size - position)
            lastMinimum = position
            continue
        }
        while (position < ordered.size) {
            allocated[ordered[position]] = perSegment
            position++
        }
        remaining = 0f
        break
    }
    // Leftover space is spread over all but the widest segment, so in the example 30 becomes 15
    // each and the result is [25, 65, 60].
    if (lastMinimum != -1 && remaining > 0f && ordered.size > 1) {
        ordered.dropLast(1).forEach { index -> allocated[index] += remaining / (ordered.size - 1) }
    }
    // Round cumulative edges so the widths add up exactly to the available space.
    var cursor = 0.0
    var previous = 0
    return allocated.mapIndexed { index, value ->
        cursor += (if (lastMinimum == -1) evenShare else value).toDouble()
        val end = if (index == allocated.lastIndex) {
            available
        } else {
            // Clamping to previous keeps every width non-negative, and the last segment takes
            // whatever is left of available.
            cursor.roundToInt().coerceIn(previous, available)
        }
        (end - previous).also { previous = end }
    }
}
