/*
 * Wraps a SpringAnimation over a FloatValueHolder and mirrors each frame into Compose state.
 * animateTo sets damping from bounce and stiffness from response, and applies the bounds. It
 * starts from the current value unless the spring is already moving. Each frame updates position
 * and velocity, then calls onFrame and onUpdate. snapTo and cancelComplete stop the spring, and
 * after any animateTo they replace it with a fresh one.
 */
package com.ralbevio.coui.motion

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.absoluteValue

internal class CouiSpring(
    initial: Float,
    private val minimumVisibleChange: Float = 1f,
    private val onUpdate: () -> Unit = {},
) {
    private val holder = FloatValueHolder(initial)
    private val position = mutableFloatStateOf(initial)
    // Bounds default to the full finite range. setBounds rejects infinities and NaN, because NaN
    // fails the comparison.
    private var minValue = -Float.MAX_VALUE
    private var maxValue = Float.MAX_VALUE

    private var animation = newAnimation()
    // Marks that animateTo changed the spring's setup, so cancelComplete knows to rebuild it.
    private var needsReset = false
    private var onEnd: (() -> Unit)? = null
    private var onFrame: ((Float) -> Unit)? = null

    val state: State<Float> get() = position
    val value: Float get() = position.floatValue
    var velocity = 0f
        private set

    val isRunning: Boolean get() = animation.isRunning

    fun setBounds(minimum: Float, maximum: Float) {
        require(minimum.absoluteValue <= Float.MAX_VALUE)
        require(maximum.absoluteValue <= Float.MAX_VALUE)
        require(minimum <= maximum)
        minValue = minimum
        maxValue = maximum
    }

    // A bounce of 0 gives critical damping. A response of 0.25 gives an angular frequency of about
    // 25.13 and a stiffness of about 631.7.
    fun animateTo(
        target: Float,
        response: Float,
        bounce: Float = 0f,
        minimumChange: Float = minimumVisibleChange,
        velocity: Float? = null,
        onFrame: ((Float) -> Unit)? = null,
        onEnd: (() -> Unit)? = null,
    ) {
        this.onFrame = onFrame
        this.onEnd = onEnd
        needsReset = true

        animation.spring.apply {
            setDampingRatio(1f - bounce)
            val angularFrequency = 2.0 * PI / response
            setStiffness((angularFrequency * angularFrequency).toFloat())
        }
        animation.setMinimumVisibleChange(minimumChange)
        animation.setMinValue(minValue)
        animation.setMaxValue(maxValue)

        // A running spring keeps its position when retargeted. An idle one starts from the current
        // value clamped into the bounds.
        if (!animation.isRunning) {
            animation.setStartValue(value.coerceIn(minValue, maxValue))
        }
        // Without an explicit velocity, a running spring keeps its own momentum.
        if (velocity != null) {
            this.velocity = velocity
            animation.setStartVelocity(velocity)
        }
        animation.animateToFinalPosition(target)
    }

    // Writing both the holder and the state makes the next animateTo start from next.
    fun snapTo(next: Float) {
        cancelComplete()
        holder.value = next
        position.floatValue = next
    }

    fun cancel() {
        // The callbacks are cleared before cancelling, so onEnd never fires for a cancelled run.
        onFrame = null
        onEnd = null
        animation.cancel()
    }

    fun cancelComplete() {
        cancel()
        if (needsReset) {
            animation = newAnimation()
            needsReset = false
        }
        velocity = 0f
    }

    private fun newAnimation(): SpringAnimation {
        return SpringAnimation(holder).apply {
            // The new spring rests at the holder's current value.
            setSpring(SpringForce(holder.value))
            setMinimumVisibleChange(minimumVisibleChange)
            addUpdateListener { _, value, changedVelocity ->
                position.floatValue = value
                velocity = changedVelocity
                onFrame?.invoke(value)
                onUpdate()
            }
            addEndListener { _, canceled, _, _ ->
                if (!canceled) onEnd?.invoke()
            }
        }
    }
}
