/*
 * Drives the segmented control's sliding indicator with four springs: the indicator's center,
 * width and height, plus a rubber offset that is added to the center during drags. select snaps
 * every spring when the geometry differs from the last one and otherwise animates to the chosen
 * segment, with damping and thresholds that depend on how much the width changes. rect reads the
 * springs to build the indicator's bounds inside the track. A drag runs beginDrag, then dragRubber
 * repeatedly, then release; a later select folds any leftover rubber offset into the position.
 * After dispose, select, beginDrag, dragRubber and release return at once.
 */
package com.ralbevio.coui.segmentbutton

import androidx.compose.ui.geometry.Rect
import com.ralbevio.coui.motion.CouiSpring
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sign

internal class CouiSegmentMotion {
    // CouiSpring takes a response where these springs give only a damping ratio: 0.4 s, a
    // stiffness of about 246.7, as the chip row's reveal spring.
    private companion object {
        const val SpringResponse = 0.4f
    }


    private val position = CouiSpring(0f)
    private val width = CouiSpring(0f)
    private val height = CouiSpring(0f)
    private val rubber = CouiSpring(0f)

    /**
     * Caps what indicatorWidth reports; Float.MAX_VALUE means no cap, and select lowers it only
     * while the indicator is growing.
     */
    private var widthLimit: Float = Float.MAX_VALUE

    /**
     * beginDrag sets this false, and it turns true again when a position animation started by
     * select reports its finish.
     */
    var resetRubberOrigin: Boolean = true
    val moving: Boolean get() = position.isRunning

    private var geometry: SegmentGeometry? = null
    /**
     * Position that rubber offsets are measured from: the selected center after select, or the
     * visible x at the start of a drag.
     */
    private var rubberAnchor = 0f
    private var disposed = false

    val indicatorWidth: Float get() = width.value.coerceIn(0f, widthLimit)

    /**
     * Sets the flag first so the mutators stop accepting work, then ends all four springs through
     * cancelComplete.
     */
    fun dispose() {
        disposed = true
        listOf(position, width, height, rubber).forEach { it.cancelComplete() }
    }

    fun select(
        index: Int,
        next: SegmentGeometry,
        density: Float,
    ) {
        if (disposed) return
        rubberAnchor = next.center(index)
        // The data class compares its six constructor values, so any change in size, padding,
        // widths, direction or small counts as a new geometry and skips animation.
        if (geometry != next) {
            geometry = next
            widthLimit = Float.MAX_VALUE
            position.setBounds(-Float.MAX_VALUE, Float.MAX_VALUE)
            width.setBounds(-Float.MAX_VALUE, Float.MAX_VALUE)
            height.setBounds(-Float.MAX_VALUE, Float.MAX_VALUE)
            position.snapTo(next.center(index))
            width.snapTo(next.widths[index].toFloat())
            height.snapTo(next.indicatorHeight)
            rubber.snapTo(0f)
            return
        }
        val target = next.widths[index].toFloat()
        val expanding = target > width.value
        // While growing, the indicator may only overshoot its target by a few dp.
        widthLimit = if (expanding) {
            target + (if (next.small) 5f else 7f) * density
        } else {
            Float.MAX_VALUE
        }
        // Both ends are taken with min and max because in RTL the first segment's center lies to
        // the right of the last.
        val lower = minOf(next.center(0), next.center(next.widths.lastIndex))
        val upper = maxOf(next.center(0), next.center(next.widths.lastIndex))
        val active = rubber.value != 0f
        // The velocity is read before the snap below, and it is passed on only when a rubber
        // offset was active.
        val velocity = position.velocity
        if (active) {
            // Fold the current rubber offset into the position before it is reset.
            val basePosition = (position.value.coerceIn(lower, upper) + rubber.value)
                .coerceIn(lower, upper)
            position.snapTo(basePosition)
        }
        // Always zeroed here, so the new animation starts from a single combined position.
        rubber.snapTo(0f)
        position.setBounds(lower, upper)
        width.setBounds(0f, widthLimit)
        height.setBounds(next.indicatorHeight * 0.9f, Float.MAX_VALUE)
        // For example, a small control growing from 40 to 80 gets 0.1 - 0.07 * 0.5 = 0.065 rather
        // than 0.1.
        val positionFloor = if (expanding && next.small) {
            dynamic(width.value, target, critical = 0.1f, overshoot = 0.03f, exponent = 1f)
        } else {
            0.1f
        }
        val positionInitialSpeed = if (active) velocity else null
        position.animateTo(
            target = next.center(index),
            response = SpringResponse, bounce = 1f - 0.4f,
            minimumChange = positionFloor,
            velocity = positionInitialSpeed,
            onEnd = { resetRubberOrigin = true },
        )
        // Width 100 shrinking to 50 gives ratio 0.5, squared 0.25, so damping is 0.6 - 0.2 * 0.25
        // = 0.55; larger changes move it toward 0.4.
        val widthDamping = dynamic(width.value, target, critical = 0.6f, overshoot = 0.4f, exponent = 2f)
        val widthFloor = if (expanding) 0.5f else dynamic(width.value, target, critical = 0.5f, overshoot = 0.1f, exponent = 2f)
        width.animateTo(
            target = target,
            response = SpringResponse, bounce = 1f - widthDamping,
            minimumChange = widthFloor,
            velocity = 1000f,
        )
        val heightTarget = next.indicatorHeight
        height.animateTo(
            target = heightTarget,
            response = SpringResponse, bounce = 1f - 0.6f,
            minimumChange = 0.5f,
            velocity = -500f,
        )
    }

    fun rect(geometry: SegmentGeometry, scale: Float): Rect {
        val first = geometry.center(0)
        val last = geometry.center(geometry.widths.lastIndex)
        // The center is kept between the first and last segment centers, but the rubber offset is
        // added afterwards, so a drag can push past them.
        val baseline = position.value.coerceIn(minOf(first, last), maxOf(first, last))
        val x = baseline + rubber.value
        val halfWidth = indicatorWidth * scale / 2f
        // The height is never drawn below 90% of the indicator height, which matches the lower
        // bound select gives the height spring.
        val halfHeight = height.value.coerceAtLeast(geometry.indicatorHeight * 0.9f) * scale / 2f
        return Rect(
            left = (x - halfWidth).coerceAtLeast(geometry.padding),
            top = geometry.height / 2f - halfHeight,
            right = (x + halfWidth).coerceAtMost(geometry.width - geometry.padding),
            bottom = geometry.height / 2f + halfHeight,
        )
    }

    fun beginDrag() {
        if (disposed) return
        // Anchors at where the indicator appears now, so the first dragRubber call does not make
        // it jump.
        rubberAnchor = position.value + rubber.value
        resetRubberOrigin = false
    }

    fun dragRubber(delta: Float, scale: Float, edge: Boolean, switchDistance: Float) {
        if (disposed || delta == 0f) return
        // Scale 0.9 and width 100 give 5, plus a switchDistance of 10 when not at an edge, so max
        // is 15; a delta of 100 gives up = 12 and an offset of 15 * (1 - 1 / 1.8) ≈ 6.67.
        val max = ((1f - scale) * indicatorWidth / 2f).toInt().coerceAtLeast(0) +
            if (edge) 0 else switchDistance.toInt()
        // Rubber-band resistance: the offset approaches max asymptotically as the drag grows.
        val value = if (max == 0) 0f else {
            val up = delta.absoluteValue * .12f
            (max.toFloat() * (1 - 1 / (up / max + 1))) * delta.sign
        }
        // The target is relative to the current position, so position plus rubber settles at the
        // anchor plus the resisted offset.
        rubber.animateTo(
            target = rubberAnchor - position.value + value,
            response = SpringResponse, bounce = 1f - .6f,
        )
    }

    fun release() {
        if (disposed) return
        rubber.animateTo(0f, response = SpringResponse, bounce = 1f - .6f)
    }

    // Moves from critical towards overshoot the more old and new differ relative to the larger one.
    private fun dynamic(
        old: Float,
        new: Float,
        critical: Float,
        overshoot: Float,
        exponent: Float,
    ): Float {
        // A zero or negative width has no meaningful ratio, so the critical value is used
        // unchanged.
        if (old <= 0f || new <= 0f) return critical
        return (critical - (critical - overshoot) * ((old - new).absoluteValue / max(old, new)).pow(exponent))
            .coerceIn(0f, 1f)
    }
}
