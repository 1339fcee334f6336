/*
 * Drives a bottom sheet's vertical offset and dim level from layout sizes, drag gestures and
 * visibility changes, using two springs. update supplies measurements and the wanted visibility,
 * and starts a settle when either changes. drag, release, releaseNested and cancelDrag move the
 * sheet by hand and end the gesture, stopping both springs once the sheet actually moves. A
 * dismissing release stores its velocity, and a later update with visible false turns that into a
 * gesture-style hide that runs past the window bottom. Offset 0 means fully shown, and larger
 * offsets move the sheet down.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Velocity

import com.ralbevio.coui.motion.CouiSpring

class CouiSheetMotion {
    /**
     * Null until the first update. It holds the last requested visibility, and drag does nothing
     * unless it is true.
     */
    private var target: Boolean? = null

    var height by mutableFloatStateOf(0f)
        private set

    private var parentHeight = 0f
    private var windowHeight = 0f
    private var imeHeight = 0f
    private var peek = 0f
    val hasNestedDrag: Boolean get() = lastNestedDelta != null

    var offset by mutableFloatStateOf(0f)
        private set
    var dim by mutableFloatStateOf(0f)
        private set
    private var dragging = false
    /**
     * settlingFromDrag keeps gesture curves for a resettle caused only by a bounds change.
     * softenReturn damps upward overshoot after a fast flick back up.
     */
    private var settlingFromDrag = false
    private var softenReturn = false
    private var lastNestedDelta: Float? = null
    /**
     * Holds the non-negative release speed of a dismissing drag until update switches visibility
     * off. It is null when the last release did not dismiss.
     */
    private var dismissVelocity: Float? = null
    var entered by mutableStateOf(false)
        private set

    var onHidden: () -> Unit = {}

    private val translation = CouiSpring(0f)
    private val alpha = CouiSpring(0f, minimumVisibleChange = 0.001f)

    /**
     * Progress is the share of the travel above peek. For example, with parentHeight 1000, peek
     * 200 and distance 600, progress is 0.5, giving 0.35 when showing and 0.275 when hiding.
     */
    private fun programResponse(show: Boolean, distance: Float): Float {
        val travel = (parentHeight - peek).coerceAtLeast(0f)
        val progress = if (travel > 0f) ((distance - peek).coerceAtLeast(0f) / travel) else 1f
        return if (show) 0.25f + 0.20f * progress else 0.18f + 0.19f * progress
    }

    /**
     * Floored at 1 so that the alpha threshold 1 / hideDistance stays finite.
     */
    private val hideDistance get() = height.coerceAtLeast(1f)
    /**
     * Adds the gap between window and parent so that a gesture hide carries the sheet fully past
     * the window edge.
     */
    private val gestureHideDistance get() = hideDistance + windowHeight - parentHeight

    fun update(
        visible: Boolean,
        height: Float,
        parentHeight: Float,
        windowHeight: Float,
        imeHeight: Float,
        peek: Float
    ) {
        // Without usable sizes nothing animates: state jumps to its end values, and onHidden fires
        // at once when hidden.
        if (height <= 0f || parentHeight <= 0f) {
            dispose()
            this.height = 0f
            target = visible
            offset = 0f
            dim = if (visible) 1f else 0f
            entered = visible
            if (!visible) onHidden()
            return
        }

        val bounds = this.height != height
            || this.parentHeight != parentHeight
            || this.windowHeight != windowHeight
            || this.imeHeight != imeHeight
            || this.peek != peek
        // A zero stored height marks the first measured pass, so the sheet starts one full height
        // below rest and slides in.
        val enter = this.height == 0f
        this.height = height
        this.parentHeight = parentHeight
        this.windowHeight = windowHeight
        this.imeHeight = imeHeight
        this.peek = peek
        if (enter) {
            offset = hideDistance
            entered = false
        }

        val changed = target != visible
        // A visibility change always resettles. A size change resettles only when no finger is
        // down.
        if (changed || bounds && !dragging) {
            dragging = false
            lastNestedDelta = null
            target = visible
            if (!visible) entered = false
            val velocity = if (visible) null else dismissVelocity
            // A hide counts as a gesture only when a dismissing release left a velocity. A
            // bounds-only resettle keeps whatever kind of settle was running.
            val fromDrag = if (changed) velocity != null else settlingFromDrag
            dismissVelocity = null
            settle(visible, fromDrag, velocity)
            return
        }
        // During a drag, a resize only re-clamps the offset. Nested drags may go past
        // hideDistance, and direct drags may not.
        if (bounds && dragging) {
            offset = if (hasNestedDrag) {
                offset.coerceAtLeast(0f)
            } else {
                offset.coerceIn(0f, hideDistance)
            }
            dim = dragDim()
        }
    }

    /**
     * Fades linearly with offset, so an offset of 250 in a parent of 1000 gives 0.75.
     */
    private fun dragDim(): Float {
        val distance = offset
        return (1f - distance / parentHeight.coerceAtLeast(1f)).coerceIn(0f, 1f)
    }

    fun drag(delta: Float, nested: Boolean = false, velocity: Float = 0f): Float {
        if (target != true) return 0f
        val before = if (nested) {
            offset.coerceAtLeast(0f)
        } else {
            offset.coerceIn(0f, hideDistance)
        }
        // Direct drag deltas are cut to whole pixels.
        val raw = if (nested) delta else delta.toInt().toFloat()
        // Large nested steps and fast direct drags below rest move half as far. For example, a
        // nested raw step of 150 moves 75.
        val amount = when {
            nested && raw > 100f -> (raw * 0.5f).toInt().toFloat()
            !nested && before > 0f && velocity > 10000f ->
                (raw * 0.5f + 0.5f).toInt().toFloat()
            else -> raw
        }
        val requested = before + amount
        val after = if (nested) {
            requested.coerceAtLeast(0f)
        } else {
            requested.coerceIn(0f, hideDistance)
        }
        // A downward nested step reports its whole raw value as consumed, even when halved or
        // clamped, so the parent scroll does not also use it.
        val delta = if (nested && raw > 0f) raw else after - before
        val wasDragging = dragging
        // Nothing moved, but an active drag still refreshes dim for the current offset.
        if (delta == 0f) {
            if (wasDragging && raw != 0f) dim = dragDim()
            return 0f
        }
        // Only the first real movement stops both springs and clears a stored dismissal.
        if (!wasDragging) {
            translation.cancelComplete()
            alpha.cancelComplete()
            dismissVelocity = null
            dragging = true
        }
        lastNestedDelta = if (nested) raw else null
        dim = dragDim()
        offset = after
        return delta
    }

    /**
     * A release dismisses only below rest and not moving up, either on a mostly vertical fling
     * faster than 500 or when past half the height. With height 800, an offset of 450 dismisses
     * even at zero speed.
     */
    fun release(velocity: Velocity): Boolean {
        val dismissed = offset > 0f && velocity.y >= 0f && (
            velocity.y > 500f && velocity.y > kotlin.math.abs(velocity.x) ||
                offset > hideDistance * 0.5f
            )
        return endDrag(velocity.y, dismissed)
    }

    /**
     * Returns false when no nested drag is active. Otherwise it dismisses when the last nested
     * step went down.
     */
    fun releaseNested(velocity: Float): Boolean {
        val delta = lastNestedDelta ?: return false
        return endDrag(velocity, offset > 0f && delta > 0f)
    }

    fun cancelDrag() {
        endDrag(0f, false)
    }

    private fun endDrag(velocity: Float, dismissed: Boolean): Boolean {
        if (!dragging) return false
        dragging = false
        lastNestedDelta = null
        dismissVelocity = velocity.coerceAtLeast(0f).takeIf { dismissed }
        // At rest there is nothing to animate, so both values snap to fully shown.
        if (offset == 0f) {
            translation.snapTo(0f)
            alpha.snapTo(1f)
            dim = 1f
            settlingFromDrag = false
            softenReturn = false
            return false
        }
        // The sheet springs toward shown either way. The returned flag and the stored velocity let
        // a later hidden update run the exit.
        settle(true, true, if (dismissed) 0f else velocity)
        return dismissed
    }

    private fun settle(show: Boolean, byGesture: Boolean, velocity: Float? = null) {
        settlingFromDrag = byGesture
        val onScreen = byGesture && show
        if (onScreen && velocity != null) {
            // A flick upward faster than 100 while below rest arms the overshoot damping.
            softenReturn = velocity < -100f && offset > 0f
        } else if (!onScreen) {
            softenReturn = false
        }

        // A gesture hide gets a slower response the more distance remains. Program moves use
        // programResponse over the full height.
        val response = when {
            onScreen -> 0.4f
            byGesture -> {
                val distance = (hideDistance - offset).coerceAtLeast(0f)
                0.18f + 0.19f * distance / parentHeight.coerceAtLeast(1f)
            }
            else -> programResponse(show, hideDistance)
        }
        // A program hide also clears the keyboard height plus one pixel.
        val targetValue = when {
            show -> 0f
            byGesture -> gestureHideDistance
            else -> hideDistance + imeHeight + 1f
        }
        // A running spring continues from its current state. An idle one first jumps to the
        // present offset.
        if (!translation.isRunning) translation.snapTo(offset)
        translation.animateTo(
            target = targetValue,
            response = response,
            velocity = velocity,
            onFrame = { value ->
                if (onScreen) dim = dragDim()
                offset = if (byGesture) {
                    // Gesture positions are rounded in parent coordinates. With full 200 and value
                    // -10, position 190 softens to 196, giving an offset of -4. Program moves
                    // never rise above rest.
                    val full = (parentHeight - hideDistance).coerceAtLeast(0f)
                    var position = (full + value).toInt()
                    // Dampen the overshoot past the resting position on a fast upward return
                    if (onScreen && softenReturn && position < full) {
                        position = (full - (full - position) * 0.4f).toInt()
                    }
                    position - full
                } else {
                    value.coerceAtLeast(0f)
                }
            },
            onEnd = {
                if (!dragging) {
                    settlingFromDrag = false
                    alpha.snapTo(if (target == true) 1f else 0f)
                    dim = if (target == true) 1f else 0f
                    if (target == true) {
                        entered = true
                        dismissVelocity = null
                    } else if (target == false) {
                        onHidden()
                    }
                }
            }
        )

        // When returning on screen, dim follows the offset through dragDim instead of the alpha
        // spring.
        if (onScreen) {
            alpha.cancelComplete()
            return
        }

        // A gesture hide times the fade by the distance left to its exit target.
        val alphaResponse = if (byGesture) {
            programResponse(false, gestureHideDistance - offset)
        } else {
            response
        }
        if (!alpha.isRunning) alpha.snapTo(dim)
        alpha.animateTo(
            target = if (show) 1f else 0f,
            response = alphaResponse,
            minimumChange = 1f / hideDistance,
            onFrame = { value ->
                dim = value.coerceIn(0f, 1f)
            }
        )
    }

    /**
     * Stops both springs and clears all gesture state. offset, dim, target and entered keep their
     * values.
     */
    fun dispose() {
        dragging = false
        lastNestedDelta = null
        dismissVelocity = null
        settlingFromDrag = false
        softenReturn = false
        translation.cancelComplete()
        alpha.cancelComplete()
    }
}
