/*
 * Tracks a wheel picker's selection as an integer value plus a pixel offset, and turns drags,
 * taps, key steps and flings into offset changes that roll the value one pitch at a time. A
 * gesture calls begin or beginDrag, then drag, then end or releaseTap. end works out a fling
 * distance, and animate plays it through a Scroller in a coroutine, feeding each frame's delta to
 * scroll. When a fling finishes, settle runs the adjust scroller to bring the offset back to zero.
 * busy and touching stay set until motion stops, and outside values arrive through sync or
 * reconcile.
 */
package com.ralbevio.coui.picker

import android.content.Context
import android.view.ViewConfiguration
import android.view.animation.PathInterpolator
import android.widget.Scroller
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

internal class CouiWheelMotion(
    context: Context,
    private val scope: CoroutineScope,
    initial: Int,
    val range: IntRange,
    wrap: Boolean,
    step: Float,
    private val diffusion: Float
) {
    var value by mutableIntStateOf(initial)
        private set
    var offset by mutableFloatStateOf(0f)
        internal set
    var step = step
        private set
    var onChange: (Int) -> Unit = {}
    /**
     * Computed as a Long so a range spanning all of Int cannot overflow:
     * Int.MIN_VALUE..Int.MAX_VALUE gives 2^32.
     */
    private val count = range.last.toLong() - range.first + 1
    /**
     * Wrapping is turned off for ranges of three entries or fewer.
     */
    val wrap = wrap && count > 3
    var busy by mutableStateOf(false)
        internal set
    private val pitch: Float get() = step + diffusion
    internal val fling = Scroller(context, PathInterpolator(0f, .23f, .1f, 1f))
    private val adjust = Scroller(context, PathInterpolator(0f, 0f, .4f, 1f))
    private val density = context.resources.displayMetrics.density
    private var job: Job? = null
    /**
     * Last value received through sync; resize resets to it.
     */
    private var controlled = initial
    private var mainRunning = false
    private var touching = false
    private var disposed = false
    /**
     * Carries fractional pixels between drag calls: deltas of 0.6 and 0.6 scroll 0 and then 1,
     * leaving 0.2.
     */
    private var dragRemainder = 0f
    private var lastDelta = 0

    /**
     * With wrap, floorMod keeps the result inside the range: for 0..9, value 9 and relative 1
     * gives 0. Without wrap, a result outside the range gives null.
     */
    fun display(relative: Int): Int? {
        val next = value.toLong() + relative
        return if (wrap) (range.first + Math.floorMod(next - range.first, count)).toInt()
        else next.takeIf { it in range.first.toLong()..range.last.toLong() }?.toInt()
    }

    /**
     * A repeat of the same external value returns early, so motion already under way is not cut
     * off.
     */
    fun sync(next: Int) {
        if (next == controlled) return
        controlled = next
        if (next != value) reset(next)
    }

    /**
     * Accepts an outside value only while nothing is moving or touched, so it never fights a
     * gesture or an animation.
     */
    fun reconcile(next: Int) {
        if (!disposed && !busy && !touching && value != next) {
            value = next
            offset = 0f
        }
    }

    private fun stopAnimation() {
        job?.cancel(); job = null; mainRunning = false
        fling.forceFinished(true); adjust.forceFinished(true)
    }

    fun stop() { touching = false; stopAnimation(); busy = false }

    fun reset(next: Int) { stop(); value = next; offset = 0f }

    fun dispose() { disposed = true; stop() }

    fun resize(step: Float) { reset(controlled); this.step = step }

    fun begin() {
        if (disposed) return
        stopAnimation()
        touching = true
        busy = true
        dragRemainder = 0f
        lastDelta = 0
    }

    fun beginDrag() {
        if (disposed) return
        stopAnimation()
        touching = true
        busy = true
    }

    fun drag(delta: Float) {
        if (disposed) return
        val next = dragRemainder + delta
        val integer = next.toInt()
        lastDelta = integer
        dragRemainder = next - integer
        scroll(integer)
    }

    internal fun scroll(delta: Int) {
        // At a non-wrapping end, a delta that would push past the first or last entry just clears
        // the offset.
        if (!wrap && ((value == range.first && delta > 0 && offset + delta >= 0) || (value == range.last && delta < 0 && offset + delta <= 0))) {
            offset = 0f
            return
        }
        offset += delta
        // A positive offset rolls to the previous entry once it exceeds 95% of a step. With step
        // 40 and diffusion 0, offset 39 passes 38, becomes -1 and moves the value back by one.
        while (offset > step * .95f + diffusion) {
            val display = display(-1) ?: run { offset = 0f; return }
            offset -= pitch
            // Truncating to whole pixels keeps the offset consistent with the integer deltas from
            // the scrollers.
            offset = offset.toInt().toFloat()
            change(display)
        }
        while (offset < -step * .95f - diffusion) {
            val display = display(1) ?: run { offset = 0f; return }
            offset += pitch
            offset = offset.toInt().toFloat()
            change(display)
        }
    }

    private fun change(next: Int) { if (value != next) { value = next; onChange(next) } }

    private fun alignInterruptedStep() {
        // An offset beyond half a pitch commits the neighbour it leans towards before the offset
        // is cleared.
        val snap = if (abs(offset) > pitch / 2) (if (offset > 0) -1 else 1) else 0
        if (snap != 0) display(snap)?.let(::change)
        offset = 0f
    }

    fun canStep(direction: Int) = display(direction) != null

    fun keyboardStep(direction: Int): Boolean {
        if (disposed || touching || !canStep(direction)) return false
        // A step during a fling reports success but does not start another tap.
        if (!mainRunning) tap(direction)
        return true
    }

    fun tap(direction: Int) {
        if (disposed) return
        stopAnimation(); alignInterruptedStep()
        if (display(direction) == null) { busy = touching; return }
        // A negative distance drives the offset down, which rolls toward display(1).
        animate(fling, (-direction * pitch).toInt(), 300)
    }

    fun releaseTap(cancelled: Boolean = false) {
        if (disposed) return
        touching = false
        if (cancelled) { stopAnimation(); settle() } else if (job == null) settle()
    }

    fun end(velocity: Float, cancelled: Boolean) {
        if (disposed) return
        touching = false
        if (cancelled) { stopAnimation(); settle(); return }
        // Slow releases only snap to the nearest row.
        if (abs(velocity) <= 750f) { settle(); return }
        val adjusted = (velocity.coerceIn(-5000f, 5000f).toInt() * 1.6f).toInt()
        // ratio is about 2.36. Distance and time both follow from it and the friction coefficient
        // as a decay curve of the release speed.
        val ratio = ln(.78) / ln(.9)
        val speed = density * 160f * 386.0878f * .84f
        val coefficient = ViewConfiguration.getScrollFriction() * speed
        val log = ln(abs(adjusted) * .35 / coefficient)
        var distance = coefficient * exp(ratio / (ratio - 1) * log)
        // Beyond one pitch, the distance is cut down to whole pitches: with pitch 50, 137 becomes
        // 100.
        distance = if (distance > pitch) distance - distance % pitch else distance % pitch
        // Folding in the current offset and the last drag delta lets the fling end on a row
        // boundary.
        var end = if (adjusted < 0) -(distance + lastDelta + (offset - lastDelta) % pitch)
            else distance + lastDelta - (offset + lastDelta) % pitch
        // Seconds are converted to milliseconds and then stretched by 1.5 when passed on.
        val time = (exp(log / (ratio - 1)) * 1000).toInt()
        animate(fling, end.toInt(), (time * 1.5f).toInt())
    }

    fun settle() {
        if (disposed) return
        val target = -offset.toInt()
        // Past half a pitch, the offset moves on into the neighbour instead. With pitch 50 and
        // offset 30, the distance is 20, the offset reaches 50 and the value rolls back.
        val distance = if (abs(target) > pitch / 2f) target + (if (target > 0) -pitch else pitch).toInt() else target
        if (distance == 0) { stopAnimation(); offset = 0f; busy = touching; return }
        animate(adjust, distance, 300)
    }

    private fun animate(scroller: Scroller, distance: Int, duration: Int) {
        if (disposed) return
        stopAnimation()
        scroller.startScroll(0, 0, 0, distance, duration.coerceAtLeast(1))
        // Marks a fling so that keyboardStep can tell it is running.
        mainRunning = scroller == fling
        busy = true
        job = scope.launch {
            var last = 0
            withFrameNanos { }
            while (true) {
                scroller.computeScrollOffset()
                val next = scroller.currY
                // currY is cumulative, so only the change since the last frame is passed to
                // scroll.
                scroll(next - last)
                last = next
                if (scroller.isFinished) break
                withFrameNanos { }
            }
            job = null; mainRunning = false
            // After a fling, settle clears any leftover offset. busy stays true only while a
            // finger is down.
            if (scroller == fling) settle() else { offset = 0f; busy = touching }
        }
    }
}
