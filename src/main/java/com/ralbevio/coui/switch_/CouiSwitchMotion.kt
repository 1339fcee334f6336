/*
 * Keeps a switch thumb's pixel offset, stretch and on/off fraction as Compose state, which either
 * a spring toggle or a drag helper feeds, both through updatePosition. Model changes arrive
 * through update or reconcile, which either animate the spring or snap to an endpoint. Touch input
 * runs begin, drag, attach, and the drag's settle callback commits a state through onCommit.
 * completedAttachment remembers that committed state, so the model change it triggers snaps or is
 * cleared instead of animating again. begin refuses while the spring runs or a drag is active, so
 * the two never write the thumb together.
 */
package com.ralbevio.coui.switch_

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.ralbevio.coui.motion.CouiSpring
import kotlin.math.abs

/**
 * The switch motion. The thumb moves horizontally, driven either by a spring
 * toggle or by a drag. Only one of them writes the thumb at a time. While the
 * toggle runs, the thumb stretches and then relaxes.
 *
 * @param travel the thumb's offset at the far end, in pixels.
 * @param rtl mirrors the off position to `travel`.
 */
class CouiSwitchMotion(
    initial: Boolean,
    val travel: Float,
    private val rtl: Boolean,
) {
    private val toggle = CouiSpring(endpoint(initial), 0.1f)

    private var observed = initial
    /**
     * The state the last drag settled on, held until the matching model change arrives; null when
     * no drag commit is pending.
     */
    private var completedAttachment: Boolean? = null

    private val drag = CouiSwitchDrag(
        travel = travel,
        onPositionChanged = { value -> updatePosition(value, toggling = false) },
        onAttached = ::finishAttachment,
    )

    /** Called with the state a finished drag settles on. */
    var onCommit: (Boolean) -> Unit = {}

    var translation by mutableFloatStateOf(endpoint(initial).toInt().toFloat())
        private set

    var stretch by mutableFloatStateOf(1f)
        private set

    /** The transition value (0 = off, 1 = on). */
    var fraction by mutableFloatStateOf(if (initial) 1f else 0f)
        private set

    /** Bumped whenever the toggle or a drag settles. */
    var settled by mutableIntStateOf(0)
        private set

    /**
     * With rtl false, off maps to 0 and on to travel; with rtl true they swap, e.g. travel 40 puts
     * on at 0.
     */
    private fun endpoint(checked: Boolean): Float =
        if (checked == rtl) 0f else travel

    /**
     * Inverse of endpoint as a fraction: with travel 40, offset 10 gives 0.25, or 0.75 when rtl is
     * set.
     */
    private fun logical(offset: Float): Float =
        if (rtl) 1f - offset / travel else offset / travel

    /** Synchronizes direct model changes. */
    fun update(checked: Boolean, enabled: Boolean) {
        if (checked != observed) {
            observed = checked
            // The drag already moved the thumb to this state, so it snaps rather than animating a
            // second time.
            if (completedAttachment == checked) {
                completedAttachment = null
                snap(checked)
            } else {
                completedAttachment = null
                animate(checked)
            }
        } else if (!enabled && drag.isActive) {
            cancel()
        }
    }

    /**
     * Reconciles the thumb with the model's checked state. A state that matches
     * the last committed drag only clears it; otherwise the thumb animates to the
     * state unless a toggle or drag is running or it is already there.
     */
    fun reconcile(checked: Boolean) {
        if (completedAttachment == checked) {
            completedAttachment = null
            return
        }

        completedAttachment = null
        if (!toggle.isRunning && !drag.isActive &&
            abs(translation - endpoint(checked)) >= 0.1f
        ) {
            animate(checked)
        }
    }

    fun begin(x: Float, y: Float): Boolean =
        if (toggle.isRunning || drag.isActive) {
            false
        } else {
            completedAttachment = null
            drag.begin(translation, x, y)
            stretch = 1f
            true
        }

    fun drag(x: Float, y: Float) {
        drag.dragTo(x, y)
    }

    fun attach(inputVelocity: Float, inputVelocityY: Float) {
        drag.attach(inputVelocity, inputVelocityY)
    }

    fun cancel() {
        completedAttachment = null
        snap(observed)
    }

    fun dispose() {
        toggle.cancelComplete()
        drag.cancel()
    }

    private fun finishAttachment() {
        stretch = 1f
        // Commits by the integer midpoint: travel 41 gives a threshold of 20, so a thumb at 20
        // counts as the far side, which is on unless rtl flips it.
        val newState = (translation >= (travel.toInt() / 2).toFloat()) != rtl
        completedAttachment = newState
        onCommit(newState)
        settled++
    }

    private fun animate(checked: Boolean) {
        drag.cancel()
        // An idle spring is first moved to the current offset, so the animation starts where the
        // thumb is, e.g. after a drag; a running spring is left untouched.
        if (!toggle.isRunning) toggle.snapTo(translation)
        val target = endpoint(checked)
        toggle.animateTo(
            target = target,
            response = CouiSwitchDefaults.toggleResponse,
            bounce = CouiSwitchDefaults.toggleBounce,
            onFrame = { value -> updatePosition(value, toggling = true) },
            onEnd = {
                stretch = 1f
                settled++
            },
        )
    }

    private fun updatePosition(value: Float, toggling: Boolean) {
        translation = value.toInt().toFloat()
        // Toggling feeds the unrounded spring value into progress, while drags use the rounded
        // offset; fraction is clamped because the value can leave 0..1.
        val progress = logical(if (toggling) value else translation).also {
            fraction = it.coerceIn(0f, 1f)
        }
        // While toggling, the stretch rises linearly to 1.3 at about 34.7 %
        // progress and falls back linearly to 1 at the end.
        stretch = if (!toggling) {
            1f
        } else if (progress < 0.34725848f) {
            // Example: progress 0.1736 is half of the breakpoint, giving 1 + 0.5 × 0.3 = 1.15.
            1f + progress / 0.34725848f * 0.29999995f
        } else {
            // Example: progress 0.5 gives 1.3 − (0.1527 / 0.6527) × 0.3 ≈ 1.23, and progress 1
            // gives 1.
            1.3f - (progress - 0.34725848f) / 0.65274155f * 0.29999995f
        }
    }

    private fun snap(checked: Boolean) {
        // Stops the spring and the drag first, so neither keeps writing the thumb after these
        // values are set.
        dispose()
        toggle.snapTo(endpoint(checked))
        translation = endpoint(checked).toInt().toFloat()
        fraction = if (checked) 1f else 0f
        stretch = 1f
    }
}
