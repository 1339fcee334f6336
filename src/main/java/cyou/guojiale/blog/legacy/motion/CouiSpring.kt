/*
 * Wraps a dynamicanimation SpringAnimation that drives a FloatValueHolder and copies each frame
 * into a Compose float state, along with the velocity, a per-call frame callback and the onUpdate
 * hook shared by all animations. animateTo can retarget an animation that is already running, and
 * snapTo jumps at once. cancel clears the per-call callbacks. cancelComplete also replaces the
 * animation after any animateTo, so stiffness and damping from an earlier call do not carry over.
 */
package cyou.guojiale.blog.legacy.motion

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import kotlin.math.PI
import kotlin.math.absoluteValue

class CouiSpring(
    initial: Float,
    private val minimumChange: Float = 1f,
    private val onUpdate: () -> Unit = {}
) {
    val state: State<Float> get() = position
    val value: Float get() = position.floatValue
    val isRunning: Boolean get() = animation.isRunning
    var velocity: Float = 0f
        private set

    private val holder = FloatValueHolder(initial)
    private val position = mutableFloatStateOf(initial)
    private var minValue = -Float.MAX_VALUE
    private var maxValue = Float.MAX_VALUE
    private var onFrame: ((Float) -> Unit)? = null
    private var onEnd: (() -> Unit)? = null
    private var needsReset = false
    private var animation = newAnimation()

    fun setBounds(minimum: Float, maximum: Float) {
        require(minimum.absoluteValue <= Float.MAX_VALUE)
        require(maximum.absoluteValue <= Float.MAX_VALUE)
        require(minimum <= maximum)
        minValue = minimum
        maxValue = maximum
    }

    fun animateTo(
        target: Float,
        response: Float,
        bounce: Float = 0f,
        minimumChange: Float = this.minimumChange,
        velocity: Float? = null,
        onFrame: ((Float) -> Unit)? = null,
        onEnd: (() -> Unit)? = null
    ) {
        this.onFrame = onFrame
        this.onEnd = onEnd
        needsReset = true
        animation.spring.setDampingRatio(1f - bounce)
        // Stiffness is (2π/response)², so a shorter response gives a stiffer spring; e.g. a
        // response of 0.25 gives about 631.7, and bounce 0 gives a damping ratio of 1.
        animation.spring.setStiffness((2f * PI / response).let { (it * it).toFloat() })
        animation.setMinimumVisibleChange(minimumChange)
        animation.setMinValue(minValue)
        animation.setMaxValue(maxValue)
        // The start value is set only when idle, so retargeting mid-flight keeps the current
        // position and velocity; it is clamped into the bounds set just above.
        if (!animation.isRunning) animation.setStartValue(value.coerceIn(minValue, maxValue))
        velocity?.let { animation.setStartVelocity(it); this.velocity = it }
        animation.animateToFinalPosition(target)
    }

    fun snapTo(next: Float) {
        cancelComplete()
        holder.value = next
        position.floatValue = next
    }

    fun cancel() {
        onFrame = null
        onEnd = null
        animation.cancel()
    }

    fun cancelComplete() {
        cancel()
        if (needsReset) {
            // The new animation starts with a default SpringForce whose final position is the
            // holder's current value.
            animation = newAnimation()
            needsReset = false
        }
        velocity = 0f
    }

    private fun newAnimation(): SpringAnimation = SpringAnimation(holder).apply {
        setSpring(SpringForce(holder.value))
        setMinimumVisibleChange(this@CouiSpring.minimumChange)
        addUpdateListener { _, next, nextVelocity ->
            position.floatValue = next
            velocity = nextVelocity
            onFrame?.invoke(next)
            onUpdate()
        }
        // A canceled end never calls onEnd; cancel also clears it beforehand.
        addEndListener { _, canceled, _, _ -> if (!canceled) onEnd?.invoke() }
    }
}
