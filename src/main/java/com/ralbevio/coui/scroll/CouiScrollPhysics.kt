/*
 * Models COUI scrolling in two modes. A fling works out its distance and duration in advance and
 * then follows a damped interpolation curve. A spring back integrates a tension-and-friction
 * system toward a bound. fling or returnToBounds sets up the state and the running flag; update is
 * then called once per frame and advances whichever mode springBack selects. position and velocity
 * are shared by both modes, and tempPosition carries the tension anchor between integration steps.
 */
package com.ralbevio.coui.scroll

import kotlin.math.abs
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sinh
import kotlin.math.sqrt

class CouiScrollPhysics(
    private val animationLevel: Int,
    private val springBackTensionMultiple: Float = 3.2f,
    private val scrollView: Boolean = true
) {
    /**
     * Fling distance in px after distanceScale; it is negative for negative velocities.
     */
    private var distance = 0
    /**
     * Fling duration in ms after durationScale; interpolator time is elapsed divided by this.
     */
    private var duration = 0
    private var position = 0.0
    private var velocity = 0.0
    /**
     * Position that the next integrate step measures tension from; it is reset whenever a new
     * motion starts.
     */
    private var tempPosition = 0.0
    private var start = 0
    /**
     * The fling end point found by the second pass, or the clamped bound when springing back.
     */
    private var target = 0.0
    private var springBack = false
    /**
     * Set once the spring comes within 180 px of target; the frame that sets it skips the 0.25 px
     * snap check.
     */
    private var tensionAdjusted = false
    private var elapsed = 0f

    private val flingFriction =
        if (animationLevel >= 3) 0.24f else 0.2f
    private var interpolator: FlingInterpolator =
        FlingInterpolator(0)

    /** 当前滚动偏移。 */
    val current: Int
        get() = Math.round(position).toInt()

    /** 当前速度（px/s）。 */
    val currentVelocity: Float
        get() = velocity.toFloat()

    var running: Boolean = false
        private set

    fun stop() {
        running = false
        velocity = 0.0
        tempPosition = position
    }

    /**
     * 惯性投掷：先以摩擦积分估算滑动帧数，得出滑动距离与时长，再由插值器在该时长内减速。
     * @param from            起始滚动偏移
     * @param initialVelocity 初速度，px/s
     * @param frameSeconds    逐帧积分步长（秒）
     */
    fun fling(
        from: Int,
        initialVelocity: Int,
        frameSeconds: Float
    ) {
        this.start = from
        elapsed = 0f
        springBack = false
        tensionAdjusted = false
        // The interpolator is rebuilt for each fling because its curve depends on the initial
        // speed.
        interpolator = FlingInterpolator(initialVelocity)

        // A non-positive or non-finite step falls back to 0.016 s.
        val dTime = if (frameSeconds > 0 && frameSeconds.isFinite()) frameSeconds else 0.016f
        // radio is the per-step movement in px below which both passes stop; faster flings stop
        // sooner, so 6000 px/s gives 0.3.
        val radio = if (abs(initialVelocity.toDouble()) <= 5000.0) {
            0.2
        } else if (abs(initialVelocity.toDouble()) <= 8000.0) {
            0.3
        } else {
            0.35
        }
        val friction = if (abs(initialVelocity.toDouble()) <= 4000.0) {
            if (animationLevel >= 3) {
                4.0
            } else if (animationLevel == 2) {
                3.4f.toDouble()
            } else {
                2.5
            }
        } else if (abs(initialVelocity.toDouble()) < 10000.0) {
            if (animationLevel >= 3) {
                4.5
            } else if (animationLevel == 2) {
                3.8f.toDouble()
            } else {
                2.5
            }
        } else {
            (25.0f + 3.0f * (flingFriction - 8.0f)).toDouble()
        }
        var frameCount = 1
        position = from.toDouble()
        this.velocity = initialVelocity.toDouble()
        tempPosition = position
        var lastPositionChange: Double
        // First pass integrates friction only (tension p is 0) and counts steps until speed drops
        // under 5 px/s or a step moves less than radio.
        do {
            lastPositionChange = position
            integrate(friction, 0.0, from.toDouble(), dTime)
            frameCount++
        } while (abs(this.velocity) >= 5.0 && abs(position - lastPositionChange) >= radio)
        // For example, 3000 px/s scales the travelled distance by 0.95 and the step time by 1.175.
        this.distance = ((position.toInt() - from).toFloat() * distanceScale(abs(initialVelocity.toFloat()))).toInt()
        this.duration = (((frameCount * dTime * 1000)
            .toInt()).toFloat() * durationScale(abs(initialVelocity.toFloat()))).toInt()
        // Position and velocity are reset after each pass because the passes change them.
        position = from.toDouble()
        this.velocity = initialVelocity.toDouble()
        tempPosition = position
        // A zero duration would divide by zero in interpolate, so the fling ends here without
        // running.
        if (duration <= 0) {
            running = false
            return
        }
        frameCount = 1
        // Second pass replays the interpolator at the same step until it settles; where it stops
        // becomes target, which update snaps to when crossed.
        do {
            lastPositionChange = position
            interpolate((frameCount * dTime * 1000) / duration)
            frameCount++
        } while (abs(this.velocity) >= 5.0 && abs(position - lastPositionChange) >= radio)
        target = position.toInt().toDouble()
        position = from.toDouble()
        this.velocity = initialVelocity.toDouble()
        tempPosition = position
        // Speeds of 20 px/s or less start nothing, matching update's early exit.
        running = abs(initialVelocity.toDouble()) > 20.0
    }

    /**
     * 回弹到 [0, maximum] 范围内。
     * @param from    当前偏移
     * @param maximum 最大偏移
     */
    fun returnToBounds(from: Int, maximum: Int, preserveVelocity: Boolean = false, initialVelocity: Float? = null) {
        position = from.toDouble()
        // For example, from = -50 and maximum = 1000 give target 0; an in-range from leaves
        // springBack false, so nothing runs.
        target = from.coerceIn(0, maximum).toDouble()
        // Anchoring tempPosition at target makes the first step's tension term zero, so the
        // carried velocity leads; without scrollView the anchor is 0.
        if (preserveVelocity) {
            tempPosition = target
        } else if (!scrollView) {
            tempPosition = 0.0
        }
        if (initialVelocity != null) {
            velocity = initialVelocity.toDouble()
        } else if (!preserveVelocity) {
            velocity = 0.0
        }
        springBack = position != target
        tensionAdjusted = false
        running = springBack
    }

    /** 逐帧推进，返回是否仍在运动。 */
    fun update(frameSeconds: Float, elapsedMillis: Float? = null): Boolean {
        // A non-spring motion ends once its speed is 20 px/s or less.
        if (!running || (!springBack && abs(velocity) <= 20.0)) {
            running = false
            return false
        }
        // The step is at least 1/125 s, and a gap over 1/40 s is replaced by 1/125 s rather than
        // taken whole; only the spring branch uses it.
        val dt = frameSeconds.coerceAtLeast(1 / 125f).let {
            if (it > 1 / 40f) 1 / 125f
            else it
        }
        if (springBack) {
            if (atRest()) {
                running = false
                return false
            }
            val stiffnessFactor = abs(position - target)
            // Within 0.25 px of target the spring snaps and stops, except on the frame that first
            // comes within 180 px.
            if (!tensionAdjusted && stiffnessFactor < 180.0) {
                tensionAdjusted = true
            } else if (stiffnessFactor < 0.25) {
                position = target
                running = false
                return false
            }
            val last = position
            // Integrates repeatedly until the frame has moved more than 0.5 px or the spring is at
            // rest.
            do {
                integrate(
                    37.57f.toDouble(),
                    (194.0f + 3.62f * ((springBackTensionMultiple * 16.0f) - 30.0f)).toDouble(),
                    target,
                    dt
                )
            } while (abs(last - position) <= 0.5 && !atRest())
        } else {
            val lastPosition = position
            // A supplied elapsed time takes precedence over accumulating frameSeconds.
            elapsed = if (elapsedMillis != null) elapsedMillis.coerceAtLeast(0f) else elapsed + frameSeconds * 1000f
            interpolate(elapsed / duration)
            if (abs(velocity) < 5.0) {
                running = false
                return false
            }
            // A zero or negative product means this frame reached or passed target, so the
            // position snaps there.
            if ((position - target) * (lastPosition - target) <= 0) {
                position = target
                running = false
            }
        }
        // abs(x) <= MAX_VALUE is false for NaN and infinity, so a non-finite state throws
        // IllegalStateException.
        check(abs(position) <= Double.MAX_VALUE && abs(velocity) <= Double.MAX_VALUE) {
            "COUI 滚动物理产生非有限值"
        }
        return running
    }

    /**
     * Rest needs both a speed of 20 px/s or less and a position within 0.05 px of target.
     */
    private fun atRest(): Boolean = abs(velocity) <= 20.0 && abs(position - target) <= 0.05

    private fun interpolate(x: Float) {
        // value(1) is 1, so x = 1 lands at start + distance.
        position = (distance * interpolator.value(x)).toDouble() + start
        // speed is per unit of normalized time; dividing by duration in ms and multiplying by 1000
        // gives px/s, with the sign taken from distance.
        velocity = (interpolator.speed(x) * distance / duration * 1000f).toDouble()
    }

    // 四阶 Runge-Kutta 积分一步：张力拉向 end，摩擦与速度成正比。
    private fun integrate(speedFactor: Double, p: Double, end: Double, dTime: Float) {
        // tensionForce uses tempPosition from the previous step, not position; 0.167 weights the
        // combination of the four stages.
        val dt = dTime.toDouble()
        val tensionForce = (end - tempPosition) * p - speedFactor * velocity
        val velocity1 = velocity
        val force1 = tensionForce * dt / 2.0 + velocity1
        val position1 = position
        val accel2 = (end - (velocity1 * dt / 2.0 + position1)) * p - speedFactor * force1
        val force2 = accel2 * dt / 2.0 + velocity1
        val accel3 = (end - (position1 + force1 * dt / 2.0)) * p - speedFactor * force2
        tempPosition = position1 + force2 * dt
        val force3 = velocity1 + accel3 * dt
        this.position = position1 + ((force1 + force2) * 2.0 + velocity1 + force3) * 0.167f.toDouble() * dt
        this.velocity = velocity1 +
            ((accel2 + accel3) * 2.0 + tensionForce + ((end - tempPosition) * p - speedFactor * force3)) *
            0.167f.toDouble() * dt
    }

    /** COUI fling 距离补偿：速度 <=2000 为 x1.0，逐段降至 20000 以上的 x0.4。 */
    private fun distanceScale(velocity: Float): Float = when {
        velocity <= 2000f -> 1.0f
        // For example, 4000 px/s gives 1 - 0.5*0.2 = 0.9, and 15000 gives 0.8 - 0.5*0.4 = 0.6.
        velocity <= 6000f -> 1.0f - (velocity - 2000f) / 4000f * (1.0f - 0.8f)
        velocity <= 10000f -> 0.8f
        velocity <= 20000f -> 0.8f - (velocity - 10000f) / 10000f * 0.4f
        else -> 0.4f
    }

    /** COUI fling 时长补偿：速度 <=2000 为 x1.3，逐段降至 20000 以上的 x0.5。 */
    private fun durationScale(velocity: Float): Float = when {
        velocity <= 2000f -> 1.3f
        // For example, 4000 px/s gives 1.3 - 0.5*0.5 = 1.05, and 15000 gives 0.8 - 0.5*0.3 = 0.65.
        velocity <= 6000f -> 1.3f - (velocity - 2000f) / 4000f * (1.3f - 0.8f)
        velocity <= 10000f -> 0.8f
        velocity <= 20000f -> 0.8f - (velocity - 10000f) / 10000f * 0.3f
        else -> 0.5f
    }

    private class FlingInterpolator(velocity: Int) {
        // 二阶过阻尼系统（阻尼比 1.15），初始项由初速度决定。
        private val angularFrequency = sqrt(40.0)

        private val dampingRatio = 1.15

        private val dampedFreq = sqrt(dampingRatio * dampingRatio - 1.0) * angularFrequency
        /**
         * The speed term is capped at 20000 px/s, so 3000 px/s gives 0.2.
         */
        private val initialFactor = min(abs(velocity.toDouble()), 20000.0) / 15000.0
        /**
         * Normalizes the curve so value(1) = 1; a zero or NaN origin(1) falls back to 1 to avoid
         * dividing by it.
         */
        private val finalOrigin = origin(1f).let { if (it != 0f && !it.isNaN()) it else 1f }

        private fun origin(x: Float): Float {
            // Negative times are clamped to 0.
            val xx = x.coerceAtLeast(0f).toDouble()
            return (1.0 - (sinh(dampingRatio * xx) * (angularFrequency * dampingRatio - initialFactor) + cosh(
                dampingRatio * xx
            ) * dampedFreq) * exp(-dampingRatio * angularFrequency * xx) / dampedFreq).toFloat()
        }

        fun value(x: Float): Float = origin(x) / finalOrigin

        /**
         * Returns magnitude only; the caller takes direction from distance.
         */
        fun speed(x: Float): Float {
            val xx = x.coerceAtLeast(0f).toDouble()
            return abs(
                (
                    cosh(dampingRatio * xx) * (dampingRatio * angularFrequency - initialFactor - angularFrequency * dampedFreq) *
                        dampingRatio +
                        sinh(dampingRatio * xx) * (
                            initialFactor * dampingRatio *
                                angularFrequency + dampedFreq * dampedFreq - dampingRatio * dampingRatio * angularFrequency * angularFrequency
                            )
                    ) * exp(-dampingRatio * angularFrequency * xx) / dampedFreq
            ).toFloat()
        }
    }
}
