/*
 * Squircle outlines: rounded rectangles whose corners are superellipse quarters |x|^n + |y|^n = 1
 * rather than circular arcs, with the exponent n given as the corner "weight" (2 is a circle, more
 * is smoother and flatter). A weight of COUIRoundCorner.UnspecifiedWeight picks the capsule weight
 * when the radius reaches half the short side and the G2 weight otherwise. With squircles switched
 * off, or a weight of 2 or less, the plain round rectangle is used.
 */
package io.github.dortalor.coui.kmp.squircle

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUIRoundCorner
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

private const val CornerSegments = 16

/** Squircle corners are drawn on every platform this library runs on. */
fun isSquircleEnabled(): Boolean = true

private fun resolveWeight(weight: Float, radius: Float, width: Float, height: Float): Float = when {
    weight != COUIRoundCorner.UnspecifiedWeight -> weight
    radius >= min(width, height) / 2f -> COUIRoundCorner.capsuleWeight
    else -> COUIRoundCorner.defaultG2Weight
}

/**
 * Adds the outline of [size] at [topLeft] with the corner radii (top-left, top-right, bottom-right,
 * bottom-left, in px, each clamped to half the short side) as one closed contour.
 */
private fun Path.addSquircle(topLeft: Offset, size: Size, radii: FloatArray, weight: Float, enabled: Boolean) {
    val half = min(size.width, size.height) / 2f
    val r = FloatArray(4) { radii[it].coerceIn(0f, half.coerceAtLeast(0f)) }
    val n = resolveWeight(weight, r.max(), size.width, size.height)
    val (l, t) = topLeft
    val right = l + size.width
    val bottom = t + size.height
    if (!enabled || n <= 2f) {
        addRoundRect(RoundRect(l, t, right, bottom, CornerRadius(r[0]), CornerRadius(r[1]), CornerRadius(r[2]), CornerRadius(r[3])))
        return
    }
    val e = 2f / n
    // Corner centres and the directions of their outer edges, clockwise from the top-left.
    val cx = floatArrayOf(l + r[0], right - r[1], right - r[2], l + r[3])
    val cy = floatArrayOf(t + r[0], t + r[1], bottom - r[2], bottom - r[3])
    val sx = floatArrayOf(-1f, 1f, 1f, -1f)
    val sy = floatArrayOf(-1f, -1f, 1f, 1f)
    for (c in 0 until 4) {
        for (i in 0..CornerSegments) {
            // The top-left and bottom-right corners run from their vertical edge to their
            // horizontal one, the other two the other way round, so the contour stays clockwise.
            val step = if (c % 2 == 0) i else CornerSegments - i
            val a = step * (PI / 2.0) / CornerSegments
            val x = cx[c] + sx[c] * r[c] * cos(a).toFloat().coerceAtLeast(0f).pow(e)
            val y = cy[c] + sy[c] * r[c] * sin(a).toFloat().coerceAtLeast(0f).pow(e)
            if (c == 0 && i == 0) moveTo(x, y) else lineTo(x, y)
        }
    }
    close()
}

/** Adds a squircle rectangle of [width] × [height] at the origin. */
fun Path.addSquircleRect(width: Float, height: Float, radius: Float, weight: Float, squircleEnabled: Boolean = isSquircleEnabled()) =
    addSquircle(Offset.Zero, Size(width, height), FloatArray(4) { radius }, weight, squircleEnabled)

/** The older squircle outline: fixed G2 weight, placed [left] px from the start. */
fun Path.addLegacySquircleRect(width: Float, height: Float, radius: Float, left: Float = 0f) =
    addSquircle(Offset(left, 0f), Size(width, height), FloatArray(4) { radius }, COUIRoundCorner.defaultG2Weight, true)

fun DrawScope.drawSquircleRect(
    color: Color,
    cornerRadius: Float,
    topLeft: Offset = Offset.Zero,
    size: Size = this.size,
    cornerWeight: Float = COUIRoundCorner.UnspecifiedWeight,
    alpha: Float = 1f,
    isSquircleEnabled: Boolean = true,
) {
    val path = Path().apply { addSquircle(topLeft, size, FloatArray(4) { cornerRadius }, cornerWeight, isSquircleEnabled) }
    drawPath(path, color, alpha)
}

/** Corner radii per corner; the layout direction swaps start and end. */
class SquircleShape(
    private val topStart: Dp,
    private val topEnd: Dp = topStart,
    private val bottomEnd: Dp = topStart,
    private val bottomStart: Dp = topStart,
    private val weight: Float = COUIRoundCorner.UnspecifiedWeight,
) : Shape {
    constructor(radius: Dp, weight: Float) : this(radius, radius, radius, radius, weight)

    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val px = with(density) { floatArrayOf(topStart.toPx(), topEnd.toPx(), bottomEnd.toPx(), bottomStart.toPx()) }
        val radii = if (layoutDirection == LayoutDirection.Ltr) px else floatArrayOf(px[1], px[0], px[3], px[2])
        return Outline.Generic(Path().apply { addSquircle(Offset.Zero, size, radii, weight, isSquircleEnabled()) })
    }

    override fun equals(other: Any?) = other is SquircleShape && topStart == other.topStart && topEnd == other.topEnd &&
        bottomEnd == other.bottomEnd && bottomStart == other.bottomStart && weight == other.weight

    override fun hashCode() = listOf(topStart, topEnd, bottomEnd, bottomStart, weight).hashCode()
}

/** The older squircle shape with one radius for all corners. */
class LegacySquircleShape(private val radius: Dp) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(Path().apply { addLegacySquircleRect(size.width, size.height, with(density) { radius.toPx() }) })

    override fun equals(other: Any?) = other is LegacySquircleShape && radius == other.radius
    override fun hashCode() = radius.hashCode()
}

/** Fills the squircle outline with [color] behind the content. */
fun Modifier.squircleBackground(color: Color, radius: Dp, weight: Float = COUIRoundCorner.UnspecifiedWeight): Modifier =
    background(color, SquircleShape(radius, weight))

/** Clips the content to the squircle outline and fills it with [color]. */
fun Modifier.squircleSurface(
    color: Color,
    cornerRadius: Dp = 0.dp,
    topStart: Dp = cornerRadius,
    topEnd: Dp = cornerRadius,
    bottomStart: Dp = cornerRadius,
    bottomEnd: Dp = cornerRadius,
    smoothing: Float = COUIRoundCorner.UnspecifiedWeight,
): Modifier {
    val shape = SquircleShape(topStart, topEnd, bottomEnd, bottomStart, smoothing)
    return clip(shape).background(color, shape)
}
