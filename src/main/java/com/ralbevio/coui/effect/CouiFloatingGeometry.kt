/*
 * Packs a CouiFloatingSurface into an 8-float ball array with a y-flipped center, half sizes,
 * corner radius, weight and inverse scales. It then derives pair-blending, edge, inner-glow and
 * shadow-shape arrays from those balls. Every consumer reads the ball by position, so indices 0 to
 * 7 must keep the order set in ball(). Helpers order balls into slots and elevation groups, and
 * smoothStep and gain shape the transitions.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign

// Sorts the other balls by their slot value and inserts [subject] at its own 1-based slot.
internal fun floatingBallSlots(subject: Int, indices: List<Int>): List<Int> {
    // Example: indices [3,1,2] with subject 0 sorts the others to [1,2] and inserts 0 at position
    // 2, giving [1,2,0]. The subject's value must be between 1 and the list size, otherwise add
    // throws.
    val neighbors = indices.indices.filter { it != subject }.sortedBy { indices[it] }.toMutableList()
    neighbors.add(indices[subject] - 1, subject)
    return neighbors
}

/**
 * The y term converts top-down layout coordinates into bottom-up ones measured from origin. Slots
 * 6 and 7 hold inverse scales, so consumers recover scaled half sizes by dividing by them.
 */
internal fun CouiFloatingSurface.ball(height: Float, origin: Offset): FloatArray {
    return floatArrayOf(
        bounds.center.x - origin.x,
        height - bounds.center.y + origin.y,
        (bounds.width * 0.5f),
        (bounds.height * 0.5f),
        resolvedCornerRadius,
        cornerWeight,
        1f / scaleX,
        1f / scaleY,
    )
}

/**
 * Scales a surface-local rect (0 to width) about the bounds center. Example: width 100, center x
 * 50 and scaleX 2 map left 0 to -50.
 */
internal fun CouiFloatingSurface.mapRect(rect: Rect): Rect {
    val halfWidth = bounds.width * 0.5f
    val halfHeight = bounds.height * 0.5f
    return Rect(
        left = bounds.center.x + (rect.left - halfWidth) * scaleX,
        top = bounds.center.y + (rect.top - halfHeight) * scaleY,
        right = bounds.center.x + (rect.right - halfWidth) * scaleX,
        bottom = bounds.center.y + (rect.bottom - halfHeight) * scaleY,
    )
}

internal fun CouiFloatingSurface.materialRect(extension: Int): Rect {
    // A positive extension pads 51 plus extension horizontally and 11 vertically, so extension 4
    // gives 55. Anything else keeps a 1-unit margin.
    val horizontal = if (extension > 0) extension + 51f else 1f
    val vertical = if (extension > 0) 11f else 1f
    return mapRect(Rect(-horizontal, -vertical, bounds.width + horizontal, bounds.height + vertical))
}

// Groups indices by ascending elevation; a new group starts when the elevation rises by at least 0.1.
internal fun floatingDrawGroups(elevations: List<Float>): List<List<Int>> {
    val groups = mutableListOf<MutableList<Int>>()
    var previousElevation = 0f
    elevations.indices.sortedBy { elevations[it] }.forEach { index ->
        val elevation = elevations[index]
        // Each elevation is compared with the previous sorted one, not the group's first. So [0,
        // 0.05, 0.12, 0.3] gives [[0,1,2],[3]]. An empty list yields no groups.
        if (groups.isEmpty() || elevation - previousElevation >= 0.1f) groups.add(mutableListOf())
        groups.last().add(index)
        previousElevation = elevation
    }
    return groups
}

/**
 * Size-derived entries scale with the minor radius over 80. Example: halves 40 and 100 give scale
 * 0.5 and tail entries 13.3, 35, 30, 35, with the last floored at 4. Index 4 flags a
 * taller-than-wide shape.
 */
internal fun floatingShapeContext(halfX: Float, halfY: Float, weight: Float, radius: Float): FloatArray {
    val minorRadius = minOf(halfX, halfY)
    val majorRadius = maxOf(halfX, halfY)
    val scale = minorRadius / 80f
    return floatArrayOf(
        halfX,
        halfY,
        weight,
        radius,
        if (halfX < halfY) 1f else 0f,
        majorRadius,
        minorRadius,
        maxOf(majorRadius - minorRadius, 0f),
        26.6f * scale,
        70f * scale,
        60f * scale,
        maxOf(70f * scale, 4f),
    )
}

internal fun floatingShadowShapeContext(ball: FloatArray, shadow: FloatArray): FloatArray {
    val result = FloatArray(24)
    // The first 12 floats describe the shadow's own size and radius, and the last 12 describe the
    // ball with the shadow-supplied radius. Both use the ball's weight.
    floatingShapeContext(shadow[16], shadow[17], ball[5], shadow[18]).copyInto(result)
    floatingShapeContext(ball[2], ball[3], ball[5], shadow[20]).copyInto(result, destinationOffset = 12)
    return result
}

internal fun floatingPair(
    a: FloatArray,
    b: FloatArray,
    extension: Float,
): FloatArray {
    val result = FloatArray(24)
    // A ball under 1 unit in either half size yields all zeros. Slot 21 is set to 1 only on the
    // full path.
    if (a[2] < 1f || a[3] < 1f || b[2] < 1f || b[3] < 1f) return result

    // Half sizes divided by inverse scales give the scaled extents used for every comparison
    // below.
    val extentAX = a[2] / a[6]
    val extentAY = a[3] / a[7]
    val extentBX = b[2] / b[6]
    val extentBY = b[3] / b[7]
    val combinedLeft = min(a[0] - extentAX, b[0] - extentBX)
    val combinedRight = max(a[0] + extentAX, b[0] + extentBX)
    val combinedTop = min(a[1] - extentAY, b[1] - extentBY)
    val combinedBottom = max(a[1] + extentAY, b[1] + extentBY)
    val combinedHalfWidth = (combinedRight - combinedLeft) * 0.5f
    val combinedHalfHeight = (combinedBottom - combinedTop) * 0.5f

    // This is the horizontal overlap, negative when apart. Example: centers 0 and 120 with extents
    // 50 give a combined half width of 110 and a separation of -20, a 20-unit gap.
    val separationX = (extentAX + extentBX - combinedHalfWidth) * 2f
    val smoothing = max(20f, a[4] + b[4])
    val maxRadius = max(a[4], b[4])
    val boundaryX = smoothStep(maxRadius - smoothing, maxRadius, separationX)
    val boundaryY = 1f - smoothStep(0f, smoothing * 0.5f, combinedHalfWidth - max(extentAX, extentBX))
    val boundary = boundaryX + (boundaryY - boundaryX) * smoothStep(0f, smoothing * 0.5f, abs(extentAY - extentBY))

    // The margin is twice the larger scaleX. attractionDistance is positive only when the balls
    // are apart by more than that margin.
    val rawGap = separationX - 2f / min(a[6], b[6])
    val attractionDistance = max(-rawGap, 0f)
    val threshold = extension * 2f
    // Start exceeds end, so the step descends. Example: extension 10 makes the threshold 20, and a
    // distance of 22.5 gives a blend of 0.5.
    val attractionBlend = smoothStep(threshold + 5f, threshold, attractionDistance)
    if (attractionBlend <= 0f) return result
    // Also descending: weight reaches full when rawGap is at or below -threshold and fades out
    // once rawGap reaches the smaller extent.
    val weight = attractionBlend * smoothStep(min(extentAX, extentBX), -threshold, rawGap)
    val gap = rawGap + threshold * weight
    val connectionHalfWidth = min(extentAX, extentBX)
    val connectionHalfHeight = min(extentAY, extentBY)
    // Each interval holds the positions where a connection of the shared half width can sit inside
    // that ball.
    val leftA = a[0] - (extentAX - connectionHalfWidth)
    val rightA = a[0] + (extentAX - connectionHalfWidth)
    val leftB = b[0] - (extentBX - connectionHalfWidth)
    val rightB = b[0] + (extentBX - connectionHalfWidth)
    val overlapsX = leftB <= rightA && leftA <= rightB
    val overlapsY = b[1] - extentBY <= a[1] + extentAY && a[1] - extentAY <= b[1] + extentBY
    // Overlap on both axes stores 1 and leaves slots 0 and 1 at zero. Otherwise slot 2 holds the
    // sign of the x distance: positive when B is to the right, and 0 when the intervals touch.
    result[2] = if (overlapsX && overlapsY) {
        1f
    } else {
        result[0] = (min(rightA, rightB) + max(leftA, leftB)) * 0.5f
        result[1] = (
            min(a[1] + extentAY, b[1] + extentBY) +
                max(a[1] - extentAY, b[1] - extentBY)
            ) * 0.5f
        val distance = when {
            leftB > rightA -> leftB - rightA
            leftA > rightB -> rightB - leftA
            else -> 0f
        }
        if (abs(distance) <= 0.0001f) 0f else sign(distance)
    }
    result[4] = (combinedLeft + combinedRight) * 0.5f
    result[5] = (combinedTop + combinedBottom) * 0.5f
    result[6] = combinedHalfWidth
    result[7] = combinedHalfHeight
    result[8] = min(a[4], b[4])
    result[9] = max(threshold + attractionDistance * 0.5f, 0.001f)
    result[10] = max(connectionHalfHeight * 1.5f, 0.001f)
    result[11] = extension * weight
    // Slots 12 to 14 repeat 9 to 11.
    result[12] = result[9]
    result[13] = result[10]
    result[14] = result[11]
    // Ranges from 0.85 at zero gap up to 1 once the absolute gap reaches 12.5.
    result[15] = 1f - (1f - smoothStep(0f, 1f, abs(gap) / 12.5f)) * 0.15f
    result[16] = boundary * (1f - smoothStep(0f, 5f, abs(extentAY - extentBY)))
    result[17] = 25f * gain(smoothStep(0f, 26f, gap), 0.3f)
    result[18] = gap
    // Zero for touching or overlapping balls. Otherwise it rises from 0.2 toward 1 over a gap of
    // 20.
    result[19] = if (gap <= 0f) 0f else 0.2f + 0.8f * smoothStep(0f, 20f, gap)
    result[20] = weight
    result[21] = 1f
    return result
}

internal fun floatingEdge(
    ball: FloatArray,
    width: Float,
    alpha: Float,
    type: Int,
): FloatArray {
    val halfWidth = ball[2]
    val halfHeight = ball[3]
    // The floor of 1 keeps the start ratio finite. Example: halves 100 and 50 give perimeter 300,
    // start 0.667, slot 18 as 200 and direction -1.
    val perimeter = max((halfWidth + halfHeight) * 2f, 1f)
    val start = ((halfWidth / perimeter) * 0.5f + 0.5f) % 1f
    // Type 2 measures fades against a square 160 by 160 reference, and every other type uses 400
    // by 100.
    val referenceWidth = if (type == 2) 160f else 400f
    val referenceHeight = if (type == 2) 160f else 100f
    val localWidth = 2f * halfWidth / ball[6]
    val localHeight = 2f * halfHeight / ball[7]
    val largeRange = if (type == 2) 0.06f to 0.4f else 0.2f to 0.35f
    val smallRange = if (type == 2) 0.01f to 0.28f else 0.15f to 0.35f
    val large = mapEdgeFade(localWidth, localHeight, largeRange.first, largeRange.second, referenceWidth, referenceHeight)
    val small = mapEdgeFade(localWidth, localHeight, smallRange.first, smallRange.second, referenceWidth, referenceHeight)
    val largeWidth = width * if (type == 2) 0.25f else 0.2f
    val smallWidth = width * if (type == 2) 0.75f else 0.5f
    return floatArrayOf(
        1f, 1f, 1f,
        largeWidth, width, largeWidth,
        smallWidth, 0.7f * alpha, alpha,
        0f, 0f, 0f,
        0f, 0f,
        if (type == 2) 3f else 4f, 0.8f,
        perimeter,
        start,
        perimeter * 2f * min(start, 1f - start),
        if (start > 0.5f) -1f else 1f,
        perimeter * large.second,
        perimeter * large.first,
        perimeter * small.second,
        perimeter * small.first,
        -halfHeight,
        halfWidth,
        2f * perimeter,
        width,
    )
}

internal fun floatingInnerGlow(
    ball: FloatArray,
    alpha: Float,
    type: Int,
    fadeScale: Float = 1f,
): FloatArray {
    val halfWidth = ball[2]
    val halfHeight = ball[3]
    val contourRadius = ball[4]
    val radiusScale = if (type == 2) 140f else 120f
    val offsetScale = if (type == 2) 64f else 120.00001f
    val verticalScale = if (type == 2) 56f else 15.000001f
    val color = if (type == 2) 0.4f else 0.5f
    val size = radiusScale * fadeScale
    // The factor grows as the scaled width shrinks. Example: a non-type-2 width of 240 gives
    // 120/240 + 1 = 1.5.
    val contentOffset = offsetScale / max(2f * halfWidth / ball[6], 1f) + 1f
    val contentVerticalOffset = verticalScale / max(2f * halfHeight / ball[7], 1f) + 1f
    val contentWidth = halfWidth * contentOffset
    val contentHeight = halfHeight * contentVerticalOffset
    val difference = 20f * fadeScale
    // This is capped by the smaller content half size.
    val contentRadius = min(max(size * 1.2f, contourRadius), min(contentWidth, contentHeight))
    val highlightRadius = min(max(contourRadius, difference * 1.2f), min(halfWidth, halfHeight))
    val secondaryRadius = min(highlightRadius, min(halfWidth, halfHeight))
    return floatArrayOf(
        1f, 1f, 1f,
        color * alpha,
        0f, 0f,
        size, 0f, 20f,
        contentOffset, contentVerticalOffset, 4f,
        0.9f, difference, 4f, 0.7f,
        contentWidth, contentHeight,
        contentRadius,
        min(halfWidth, halfHeight),
        highlightRadius,
        min(contentRadius, min(halfWidth, halfHeight)),
        if (abs(highlightRadius - contourRadius) < 0.000001f) 1f else 0f,
        secondaryRadius,
        contentWidth - contentRadius,
        contentHeight - contentRadius,
        halfWidth - highlightRadius,
        halfHeight - highlightRadius,
    )
}

/**
 * Rescales a fade window given as perimeter ratios on the reference shape so its end keeps the
 * same offset from the width corner on the local shape. Example: 400 by 100 with start 0.2 and
 * length 0.35 returns exactly 0.2 to 0.55.
 */
private fun mapEdgeFade(
    width: Float,
    height: Float,
    startRatio: Float,
    lengthRatio: Float,
    referenceWidth: Float,
    referenceHeight: Float,
): Pair<Float, Float> {
    val localPerimeter = (max(width, 1f) + max(height, 1f)) * 2f
    val referencePerimeter = (referenceWidth + referenceHeight) * 2f
    val endRatio = startRatio + lengthRatio
    val endInReference = referencePerimeter * endRatio
    return if (endInReference <= referenceWidth) {
        val degenerateInset = (max(width, 1f) + endInReference - referenceWidth) / localPerimeter
        val startInset = startRatio * degenerateInset / endRatio
        startInset to startInset + lengthRatio * degenerateInset / endRatio
    } else {
        val collapsedLength = lengthRatio * referencePerimeter
        val inset = (
            max(width, 1f) +
                endInReference -
                referenceWidth -
                collapsedLength
            ) / localPerimeter
        val length = collapsedLength / localPerimeter
        inset to inset + length
    }
}

private fun smoothStep(start: Float, end: Float, value: Float): Float {
    // The clamp keeps the result in 0 to 1. A start greater than end yields a descending curve.
    val t = ((value - start) / (end - start)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

private fun gain(value: Float, power: Float): Float {
    // This S-curve passes through 0, 0.5 and 1. A power below 1 pulls values toward 0.5, so 0.25
    // with power 0.3 gives about 0.41.
    val head = 0.5f * (if (value < 0.5f) 2f * value else 2f * (1f - value)).pow(power)
    return if (value < 0.5f) head else 1f - head
}
