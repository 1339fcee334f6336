/*
 * Holds the horizontal scroll state of a row of chips and exposes position and maximum to Compose
 * as observable state. layout supplies the geometry and the selection, recomputes the scroll range
 * and reveals the selected chip when either has changed. drag moves the row directly and resists
 * past the edges; release hands the motion to CouiScrollPhysics, which is stepped once per
 * Choreographer frame and rubber-banded outside the range. reveal runs a separate spring, and
 * stopScroll cancels both the frame loop and that spring, so any new interaction first halts the
 * motion already running.
 */
package com.ralbevio.coui.chip

import android.view.Choreographer
import android.view.animation.AnimationUtils
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.ralbevio.coui.scroll.CouiScrollPhysics
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal class ChipRowScroll(animationLevel: Int, initialPosition: Int = 0, private var initialized: Boolean = false) {
    /**
     * Scroll offset in pixels; drag and the frame loop may push it below 0 or above maximum while
     * overscrolled.
     */
    var position by mutableIntStateOf(initialPosition)
        private set
    var maximum by mutableIntStateOf(0)
        private set

    private var viewport = 0
    private var padding = 0
    private var contentWidth = 0
    /**
     * Chip left edges and widths in content coordinates, indexed like selectedIndex; reveal reads
     * them.
     */
    private var lefts = IntArray(0)
    private var widths = IntArray(0)
    private var lastSelectedKey: Any? = null
    private var lastSelectedIndex = -1
    private var frameTime = 0L
    private var animationStartMillis = 0L
    private var frameSeconds = 0.016f
    private var nominalFrameSeconds = 0.016f
    private var screenWidth = 1
    private var layoutRtl: Boolean? = null
    private var disposed = false
    private val physics = CouiScrollPhysics(animationLevel)
    private val holder = FloatValueHolder()
    private val selection = SpringAnimation(holder).apply {
        spring = SpringForce().apply {
            stiffness = 246.7401f
            dampingRatio = 0.8f
        }
        // The reveal spring clamps every frame, so unlike a fling it never overscrolls.
        addUpdateListener { _, value, _ -> position = value.roundToInt().coerceIn(0, maximum) }
    }
    private val choreographer = Choreographer.getInstance()
    private val frame = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (disposed || !physics.running) return
            // The first frame after frameTime is reset keeps the previous step; release stamps
            // frameTime with System.nanoTime(), so its first frame measures from the release.
            frameSeconds = if (frameTime == 0L) frameSeconds else (frameTimeNanos - frameTime) / 1_000_000_000f
            frameTime = frameTimeNanos
            val base = position
            physics.update(frameSeconds, (AnimationUtils.currentAnimationTimeMillis() - animationStartMillis).toFloat())
            var value = physics.current
            // Example: with screenWidth 1000 the stretch is 373.1, and an overshoot of 100 becomes
            // 100*373.1/sqrt(373.1²+100²) ≈ 96.
            if (value < 0 || value > maximum) {
                // Rubber-band the overscroll distance so it approaches the stretch limit asymptotically
                val edge = if (value < 0) 0 else maximum
                val over = value - edge
                val stretch = screenWidth * 0.3731f
                value = edge + (over * stretch / sqrt((stretch * stretch + over * over).toDouble())).toInt()
            }
            // When this frame carries the row across an edge it was inside before, the physics
            // switches to returning to bounds.
            if (base >= 0 && value < 0 || base <= maximum && value > maximum) {
                physics.returnToBounds(value, maximum, true)
            }
            position = if (maximum == 0) 0 else value
            if (physics.running) choreographer.postFrameCallback(this)
        }
    }

    fun layout(viewport: Int, padding: Int, contentWidth: Int, lefts: IntArray, widths: IntArray, rtl: Boolean, selectedKey: Any?, selectedIndex: Int) {
        // Both flags stay false on the first layout, because layoutRtl is still null then, so the
        // initial layout never animates.
        val keyChanged = layoutRtl != null && (lastSelectedKey != selectedKey || lastSelectedIndex != selectedIndex)
        val layoutChanged = layoutRtl != null && (this.viewport != viewport || this.padding != padding || this.contentWidth != contentWidth || layoutRtl != rtl || !this.lefts.contentEquals(lefts) || !this.widths.contentEquals(widths))
        this.viewport = viewport
        this.padding = padding
        this.contentWidth = contentWidth
        this.lefts = lefts
        this.widths = widths
        val previousMaximum = maximum
        // Example: contentWidth 900, viewport 400 and padding 16 give a visible width of 368 and a
        // maximum of 532.
        maximum = max(0, contentWidth - (viewport - padding * 2).coerceAtLeast(0))
        when {
            maximum == 0 -> {
                stopScroll()
                position = 0
            }

            // A first layout in RTL starts at the far end, which is where an RTL row begins.
            !initialized && rtl -> position = if (rtl) maximum else 0

            // When the direction flips, the row jumps to the start edge of the new direction.
            layoutRtl != null && layoutRtl != rtl -> position = if (rtl) maximum else 0

            maximum != previousMaximum -> {
                stopScroll()
                position = position.coerceIn(0, maximum)
            }
        }
        layoutRtl = rtl
        lastSelectedKey = selectedKey
        lastSelectedIndex = selectedIndex
        initialized = true
        // The reveal only runs after the selection or the geometry has changed.
        if (!keyChanged && !layoutChanged) return
        stopScroll()
        reveal(selectedIndex)
    }

    fun stopScroll() {
        physics.stop()
        choreographer.removeFrameCallback(frame)
        frameTime = 0L
        selection.cancel()
    }

    fun setRefreshRate(refreshRate: Float) {
        require(refreshRate.isFinite() && refreshRate > 0f) { "显示刷新率必须为有限正值" }
        // Truncates to whole nanoseconds: 120 Hz gives 8333333 ns, or about 0.0083333 s, which
        // becomes the fling frame step.
        nominalFrameSeconds = (1_000_000_000f / refreshRate).toLong() / 1_000_000f / 1_000f
    }

    fun drag(delta: Int, screenWidth: Int) {
        selection.cancel()
        val over = when {
            position < 0 -> position
            position > maximum -> position - maximum
            else -> 0
        }
        // Example: overscrolled by 100 on a 1000-pixel screen, a delta of 10 becomes (10*0.9/5*2)
        // = 3.6, truncated to 3.
        val next = if (over != 0) {
            val progress = kotlin.math.abs(over).toFloat() / screenWidth
            (delta * (1f - kotlin.math.min(progress, 1f)) / 5f * 2f).toInt()
        } else {
            delta
        }
        if (maximum > 0) position += next
    }

    fun release(velocity: Int, minVelocity: Int, width: Int) {
        if (disposed || maximum == 0 || selection.isRunning) return
        screenWidth = width.coerceAtLeast(1)
        if (kotlin.math.abs(velocity.toLong()) > minVelocity.toLong()) {
            // A fling is used inside the range, or from overscroll when the fast velocity points
            // back inward (fling takes the negated velocity); other cases spring back to the
            // bounds.
            if ((position in 1 until maximum) || (position > maximum && velocity >= 1_500) || (position < 0 && velocity <= -1_500)) {
                physics.fling(position, -velocity, nominalFrameSeconds)
            } else {
                physics.returnToBounds(position, maximum, initialVelocity = if (kotlin.math.abs(velocity.toLong()) > minVelocity.toLong()) -velocity.toFloat() else null)
            }
        } else {
            physics.returnToBounds(position, maximum, initialVelocity = if (kotlin.math.abs(velocity.toLong()) > minVelocity.toLong()) -velocity.toFloat() else null)
        }
        frameTime = System.nanoTime()
        animationStartMillis = AnimationUtils.currentAnimationTimeMillis()
        // Removing the callback first keeps at most one frame callback pending.
        choreographer.removeFrameCallback(frame)
        if (physics.running) choreographer.postFrameCallback(frame)
    }

    fun reveal(index: Int) {
        if (index !in lefts.indices) return
        val visible = (viewport - padding * 2).coerceAtLeast(0)
        val start = position
        val end = start + visible
        var targetStart = lefts[index]
        val targetEnd = targetStart + widths[index]
        // If the chip already fits fully inside the visible window, nothing moves.
        if (targetStart >= start && targetEnd <= end) return
        // Example: with position 100 the window is 100..468; a chip at 450 with width 80 ends at
        // 530, so the target is 530-368 = 162.
        targetStart = if (targetStart < start) targetStart else targetEnd - visible
        val target = targetStart.coerceIn(0, maximum)
        stopScroll()
        // The holder and the start value are both set to the current position, so the spring
        // starts from where the row actually is.
        holder.value = start.toFloat()
        selection.setStartValue(start.toFloat())
        selection.setStartVelocity(0f)
        selection.animateToFinalPosition(target.toFloat())
    }

    fun scrollBy(delta: Float) {
        stopScroll()
        position = (position + delta.roundToInt()).coerceIn(0, maximum)
    }

    fun dispose() {
        // Setting disposed makes the pending doFrame and later release calls return early.
        disposed = true
        stopScroll()
    }
}
