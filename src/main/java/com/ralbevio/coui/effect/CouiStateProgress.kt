/*
 * Animates a mask's 0..1 progress toward shown (1) or hidden (0) with a critically damped spring,
 * in the manner of SpotlightState: the spring runs from 0 to 10000 and is normalized into snapshot
 * state, so draw lambdas that read value or progress redraw on every frame. Holders kept outside
 * composition animate too. onHidden runs once the progress settles at 0; dispose stops the spring
 * and turns later calls into no-ops.
 */
package com.ralbevio.coui.effect

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.pow

class CouiStateProgress(initial: Float = 0f) {
    private val state = mutableFloatStateOf(initial)
    private val holder = FloatValueHolder(initial * 10000f)
    private var onHidden: (() -> Unit)? = null
    private var disposed = false
    private val animation = SpringAnimation(holder).apply {
        // Response 0.25 s, damping 1: the mask fades without overshoot.
        spring = SpringForce().apply {
            stiffness = (2.0 * PI / 0.25).pow(2).toFloat()
            dampingRatio = 1f
        }
        minimumVisibleChange = 1f
        addUpdateListener { _, value, _ -> state.floatValue = value / 10000f }
        addEndListener { _, canceled, value, _ -> if (!canceled && value == 0f) hidden() }
    }

    /** The progress as state, for callers that hand it on to draw lambdas. */
    val progress: State<Float> get() = state

    val value: Float get() = state.floatValue

    /**
     * Moves toward shown or hidden, animated or at once. [onHidden] replaces any earlier callback
     * and runs when the progress reaches 0.
     */
    fun setActive(active: Boolean, animate: Boolean = true, onHidden: (() -> Unit)? = null) {
        if (disposed) return
        this.onHidden = onHidden
        val target = if (active) 10000f else 0f
        if (animate) {
            animation.animateToFinalPosition(target)
        } else {
            jump(target)
        }
    }

    /** Hides at once, without animation. */
    fun reset() {
        if (disposed) return
        jump(0f)
    }

    /** Stops a running animation where it is, without calling onHidden. */
    fun cancelImmediate() {
        onHidden = null
        animation.cancel()
    }

    fun dispose() {
        disposed = true
        cancelImmediate()
    }

    private fun jump(target: Float) {
        animation.cancel()
        holder.value = target
        state.floatValue = target / 10000f
        if (target == 0f) hidden()
    }

    private fun hidden() {
        val callback = onHidden
        onHidden = null
        callback?.invoke()
    }
}
