/*
 * Drives a chained overscroll stretch for a scrollable list. While a finger drags past an edge
 * that can no longer scroll, the nested scroll connection builds up a damped drag distance and
 * spreads it across rows. On release, a chain of springs returns each row to rest. Rows are stored
 * relative to the pulled edge, so slot 0 is the row at that edge, and translationOf maps list rows
 * back into that order. onTouchDown must precede the scroll deltas, which are ignored unless
 * touching, and onTouchUp starts the rebound.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * 可滚动列表边缘拖拽回弹效果的核心状态管理类。
 * 在按住上下拉扯时，持续推算每个 Index 的位移进度 (`trans`)；
 * 当松手时，基于起点创建多个 Spring 物理引擎以相互牵引的方式还原它们的初始位置。
 */
@Stable
class SpringChainState(
    private val scrollableState: ScrollableState,
    private val scope: CoroutineScope,
    private val target: SpringChainTarget
) {
    /**
     * Origami-style values are converted here and again in configure, and the converted numbers
     * feed the spring solver directly.
     */
    private var mainTension = tensionFromOrigami(SpringChainDefaults.mainTension.toDouble())
    private var mainFriction = frictionFromOrigami(SpringChainDefaults.mainFriction.toDouble())
    private var attachmentTension = tensionFromOrigami(SpringChainDefaults.attachmentTension.toDouble())
    private var attachmentFriction = frictionFromOrigami(SpringChainDefaults.attachmentFriction.toDouble())
    private var transCalculator: SpringChainTransCalculator = SpringChainDefaults.transCalculator
    private var accumulate = true
    private var rtl = false

    // 每个 item index 的推拉位移（e.g. y 轴下拉的像素量）
    private var current = FloatArray(SpringChainDefaults.maxRows)
    /**
     * Holds the offset carried over from a rebound; each drag adds its new translation on top, so
     * grabbing the rows mid-rebound continues from where they were.
     */
    private var last = FloatArray(SpringChainDefaults.maxRows)
    /**
     * translationOf reads this counter, and every change bumps it, so readers are invalidated even
     * though the arrays themselves are not observable.
     */
    private var frame by mutableIntStateOf(0)
    var isVertical: Boolean = true
        private set

    // 回弹动画协程是否仍在运行
    val isRunning: Boolean get() = reboundJob?.isActive == true

    // 当前轴向的方向符号：正值维持手势方向，负值表示反向布局或 RTL 水平列表反向布局。
    private var axisSign = 1f
    // 记录最后一次触顶/触底边缘，用于以 0 偏移更新时沿用对应边缘。
    private var lastMoveEdge: SpringChainEdge = SpringChainEdge.End

    /**
     * Holds the damped drag distance, with its sign normalised by the axis direction; rawDistance
     * is the undamped sum of deltas that formalDistance damps into it.
     */
    private var curDistance = 0f
    private var rawDistance = 0f
    private var touching = false
    private var pulling = false
    /**
     * Holds the last row index captured while pulling the end edge; translationOf subtracts the
     * row from it so that slot 0 is the last row.
     */
    private var arrayLastRow = 0

    /**
     * While this is non-null, spring updates copy positions into current and last; releaseSpring
     * clears it so that frozen springs stop writing.
     */
    private var appliedEdge: SpringChainEdge? = null
    /**
     * Names the edge that current is indexed from; it is null before the first pull and after
     * resize, which makes every translation 0.
     */
    private var arrayEdge: SpringChainEdge? = null
    /**
     * Becomes non-null once a rebound has started, which lets an edgeless rebound after an
     * interrupted spring proceed.
     */
    private var lastReboundEdge: SpringChainEdge? = null
    /**
     * Counts the valid slots, at most capacity; rows beyond it get no translation.
     */
    private var rows = 0

    private var capacity = SpringChainDefaults.maxRows

    /**
     * Per-row spring state: position and velocity are the shown values, previous* holds the state
     * one solver step back for interpolation, temp* carries solver intermediates between frames,
     * and endValue is each row's current target.
     */
    private var position = DoubleArray(SpringChainDefaults.maxRows)
    private var velocity = DoubleArray(SpringChainDefaults.maxRows)
    private var previousPosition = DoubleArray(SpringChainDefaults.maxRows)
    private var previousVelocity = DoubleArray(SpringChainDefaults.maxRows)
    private var tempPosition = DoubleArray(SpringChainDefaults.maxRows)
    private var tempVelocity = DoubleArray(SpringChainDefaults.maxRows)
    private var endValue = DoubleArray(SpringChainDefaults.maxRows)

    private var reboundJob: Job? = null

    /**
     * 主弹簧所在的行，其余行作为附属弹簧依次跟随。
     */
    private var controlIndex = -1

    /**
     * 提供给 Compose 列表各个子 Item 的取值。
     */
    fun translationOf(row: Int): Float {
        // Reading the counter subscribes the caller to every update.
        frame
        val edge = arrayEdge ?: return 0f
        // Example: at the end edge with arrayLastRow 9, row 9 reads slot 0 and row 7 reads slot 2.
        val offset = if (edge != SpringChainEdge.Start) arrayLastRow - row else row
        if (offset !in 0 until rows) return 0f
        // axisSign turns the stored distance back into screen direction for reversed or RTL
        // horizontal lists.
        return current[offset] * axisSign
    }

    internal fun configure(
        mainTension: Float,
        mainFriction: Float,
        attachmentTension: Float,
        attachmentFriction: Float,
        maxRows: Int,
        transCalculator: SpringChainTransCalculator,
        accumulate: Boolean,
        layoutDirection: LayoutDirection
    ) {
        this.mainTension = tensionFromOrigami(mainTension.toDouble())
        this.mainFriction = frictionFromOrigami(mainFriction.toDouble())
        this.attachmentTension = tensionFromOrigami(attachmentTension.toDouble())
        this.attachmentFriction = frictionFromOrigami(attachmentFriction.toDouble())
        this.transCalculator = transCalculator
        this.accumulate = accumulate
        this.rtl = layoutDirection == LayoutDirection.Rtl
        isVertical = target.isVertical()
        // Arrays are reallocated only while no rebound runs, because the spring loop indexes them;
        // a new maxRows passed during a rebound is applied by a later configure call.
        val requestedCapacity = maxRows.coerceAtLeast(1)
        if (requestedCapacity != capacity && !isRunning) {
            resize(requestedCapacity)
        }
    }

    /**
     * Replaces every per-row array and drops any stretch; clearing rows and arrayEdge makes
     * translationOf return 0 until the next pull.
     */
    private fun resize(newCapacity: Int) {
        capacity = newCapacity
        current = FloatArray(capacity)
        last = FloatArray(capacity)
        position = DoubleArray(capacity)
        velocity = DoubleArray(capacity)
        previousPosition = DoubleArray(capacity)
        previousVelocity = DoubleArray(capacity)
        tempPosition = DoubleArray(capacity)
        tempVelocity = DoubleArray(capacity)
        endValue = DoubleArray(capacity)
        startValue = DoubleArray(capacity)
        accumulator = DoubleArray(capacity)
        wasAtRest = BooleanArray(capacity)
        active = BooleanArray(capacity)
        rows = 0
        arrayEdge = null
        frame++
    }

    /**
     * 监听 Nested Scroll 触摸吸附下拉时的数据累加。
     */
    internal val nestedScrollConnection: NestedScrollConnection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            // Only finger drags during a touch are handled; other sources pass through unconsumed.
            if (!touching || source != NestedScrollSource.UserInput) return Offset.Zero
            val vertical = target.isVertical()
            isVertical = vertical
            val leading = if (vertical) available.y else available.x
            if (leading == 0f) return Offset.Zero
            // The direction is -1 when exactly one of reverse layout and RTL horizontal holds, so
            // a positive distance always means pulling past the start edge.
            val direction = if (target.isReverseLayout() != (!vertical && rtl)) -1f else 1f
            rawDistance += leading * direction
            curDistance = formalDistance(rawDistance, curDistance)

            // 通过 ScrollableState 的 canScroll 判定是否已到边缘
            // 如果不能滚动并且被扯动，就按拉伸效果移动各行
            if (curDistance > 0f && !scrollableState.canScrollBackward) {
                axisSign = direction
                updateMoveTranslation(curDistance, SpringChainEdge.Start)
                pulling = true
            } else if (curDistance < 0f && !scrollableState.canScrollForward) {
                axisSign = direction
                updateMoveTranslation(curDistance, SpringChainEdge.End)
                pulling = true
            } else {
                // Back inside the scrollable range, the raw sum restarts and rows are recomputed
                // with zero distance at the previous edge, collapsing the stretch onto the
                // carried-over offset.
                rawDistance = 0f
                if (hasReleasedSpring || pulling) updateMoveTranslation(0f, null)
                // The delta that ends a pull is still consumed, so the list does not jump by it;
                // otherwise nothing is consumed and normal scrolling continues.
                return if (pulling) {
                    pulling = false
                    available
                } else {
                    pulling = false
                    Offset.Zero
                }
            }
            // 返回 available 阻止内部外层滑动
            return available
        }

        override suspend fun onPreFling(available: Velocity): Velocity = super.onPreFling(available)
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            super.onPostScroll(consumed, available, source)

        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
            super.onPostFling(consumed, available)
    }

    internal fun onTouchDown() {
        touching = true
        rawDistance = 0f
        curDistance = 0f
        pulling = false
        // A still-running rebound is frozen in place and remembered, so onTouchUp resumes it even
        // if this touch never pulls.
        hasReleasedSpring = isRunning
        if (hasReleasedSpring) releaseSpring()
    }

    internal fun onPointerCountChanged() {
        // Rebasing the raw sum onto the damped distance keeps the stretch from jumping when
        // fingers are added or lifted.
        rawDistance = curDistance
    }

    internal fun onTouchUp() {
        if (!touching) return
        touching = false
        curDistance = formalDistance(rawDistance, curDistance)
        // A rebound toward an edge requires the drag to still be past that edge while pulling;
        // otherwise only springs frozen at touch down are resumed.
        if (curDistance > 0f && !scrollableState.canScrollBackward && pulling) {
            startRebound(SpringChainEdge.Start)
        } else if (curDistance < 0f && !scrollableState.canScrollForward && pulling) {
            startRebound(SpringChainEdge.End)
        } else if (hasReleasedSpring) {
            startRebound(null)
        }
        pulling = false
    }

    /**
     * A sign change or a start from zero passes the distance through unchanged. Otherwise the
     * increment is scaled by 1 - |lastDistance| / factor, where factor is four times the room left
     * in half the viewport after the first row's carried-over offset. Example: a viewport of 1000
     * with nothing carried over gives a factor of 2000, so going from 200 to 210 keeps 90% of the
     * step and yields 209. With no room left, the factor is 0, the ratio clamps to 0, and the
     * distance stops growing.
     */
    private fun formalDistance(distance: Float, lastDistance: Float): Float {
        if (lastDistance * distance <= 0f) return distance
        val viewport = target.viewportLength()
        val maxDistance = viewport * MAX_DISTANCE_RATIO
        val remain = maxDistance - if (rows > 0) abs(last[0]) else 0f
        val factor = (remain / MAX_DISTANCE_FACTOR).coerceAtLeast(0f).coerceAtMost(maxDistance / MAX_DISTANCE_FACTOR)
        val ratio = abs(lastDistance / factor).let { 1f - it }.coerceIn(0f, 1f)
        return lastDistance + (distance - lastDistance) * ratio
    }

    private fun updateMoveTranslation(distance: Float, edge: SpringChainEdge?) {
        // A null edge keeps the current indexing, or else the last edge pulled, which is how the
        // collapse to zero distance reuses the previous edge.
        val currentEdge = edge ?: arrayEdge ?: lastMoveEdge
        if (edge != null) lastMoveEdge = edge
        // Switching edges discards the carried-over offset, because its slots were indexed from
        // the other edge.
        if (arrayEdge != currentEdge) {
            arrayEdge = currentEdge
            last.fill(0f)
        }
        val lastIndex = target.lastRowIndex()
        if (currentEdge == SpringChainEdge.End) arrayLastRow = lastIndex
        rows = (lastIndex + 1).coerceIn(0, capacity)
        appliedEdge = currentEdge
        // At the end edge the calculator index is shifted by one, so slot i asks for index i + 1.
        val edgeOffset = if (currentEdge == SpringChainEdge.End) 1 else 0
        var accumulated = 0f
        var accumulatorIndex = 0
        for (i in 0 until rows) {
            val calculatorIndex = i + edgeOffset
            // With accumulate, a row gets the running sum of calculator values up to its index,
            // and each index is queried only once. Example: if getTrans gave 10, 6 and 3 for
            // indices 0 to 2 at the start edge, slots 0 to 2 would get 10, 16 and 19.
            val trans = if (accumulate) {
                while (accumulatorIndex <= calculatorIndex) {
                    accumulated += transCalculator.getTrans(accumulatorIndex, distance, currentEdge)
                    accumulatorIndex++
                }
                accumulated
            } else {
                transCalculator.getTrans(calculatorIndex, distance, currentEdge)
            }
            current[i] = last[i] + trans
        }
        frame++
    }

    // ------- 物理与回弹系统 -------

    private var hasReleasedSpring = false
    /**
     * startValue records where the current target was set, accumulator keeps leftover time below
     * one solver step, wasAtRest marks rows that rested on their previous step, and active marks
     * rows advanceSystem still steps.
     */
    private var startValue = DoubleArray(SpringChainDefaults.maxRows)
    private var accumulator = DoubleArray(SpringChainDefaults.maxRows)
    private var wasAtRest = BooleanArray(SpringChainDefaults.maxRows)
    private var active = BooleanArray(SpringChainDefaults.maxRows)

    /**
     * Freezes every spring where it is: the loop is cancelled, and each position becomes its own
     * target with zero velocity. onSpringUpdate first publishes the position to current and last
     * while appliedEdge is still set. Clearing appliedEdge then stops further writes until the
     * next rebound.
     */
    private fun releaseSpring() {
        reboundJob?.cancel(); reboundJob = null
        for (i in 0 until rows) {
            val value = position[i]
            onSpringUpdate(i)
            endValue[i] = value; tempPosition[i] = value
            velocity[i] = 0.0; startValue[i] = value
            active[i] = false
        }
        appliedEdge = null
        frame++
    }

    private fun startRebound(edge: SpringChainEdge?) {
        val currentEdge = arrayEdge ?: return
        // An edgeless call proceeds only if a rebound has started before.
        if (edge == null && lastReboundEdge == null) return
        lastReboundEdge = currentEdge
        appliedEdge = currentEdge
        val count = rows
        if (count == 0) return
        for (i in 0 until count) {
            val start = current[i].toDouble()
            position[i] = start; startValue[i] = start; velocity[i] = 0.0
            tempPosition[i] = start; tempVelocity[i] = 0.0
            accumulator[i] = 0.0; wasAtRest[i] = false; active[i] = true
            last[i] = current[i] // 给下一次 onPreScroll 使用
        }
        // The main spring is the first row from the pulled edge whose position is not negative at
        // the start edge, or not positive at the end edge, falling back to the far row. It targets
        // 0, and every other row targets its neighbour toward it. Example at the start edge with
        // positions 30, 20 and 10: row 0 targets 0, row 1 targets 30, and row 2 targets 20.
        controlIndex = if (currentEdge == SpringChainEdge.Start) {
            IntArray(count) { it }.firstOrNull { position[it] >= 0.0 } ?: (count - 1)
        } else {
            IntArray(count) { it }.firstOrNull { position[it] <= 0.0 } ?: (count - 1)
        }

        for (i in 0 until count) {
            endValue[i] = when { i == controlIndex -> 0.0; i < controlIndex -> position[i + 1]; else -> position[i - 1] }
        }
        frame++
        reboundJob?.cancel()
        reboundJob = scope.launch {
            // Two frame waits give a real first interval instead of a zero delta; the loop then
            // advances once per frame until nothing moves.
            var previous = withFrameNanos { it }
            var now = withFrameNanos { it }
            while (advanceSystem((now - previous).toDouble() / 1_000_000.0)) {
                previous = now
                now = withFrameNanos { it }
            }
        }
    }

    /**
     * Visits rows starting from the pulled edge and deactivates rows found at rest. The result
     * also counts rows reactivated by setEndValue in this pass, so animation continues until the
     * whole chain settles.
     */
    private fun advanceSystem(deltaMillis: Double): Boolean {
        val fromStart = arrayEdge != SpringChainEdge.End
        var running = false
        for (step in 0 until rows) {
            val i = if (fromStart) step else rows - 1 - step
            if (!active[i]) continue
            if (isAtRest(i)) { active[i] = false; continue }
            running = true
            advanceSpring(i, deltaMillis / 1000.0)
        }
        frame++
        return running || hasActiveSpring()
    }

    private fun hasActiveSpring(): Boolean = (0 until rows).any { active[it] && !isAtRest(it) }
    private fun tension(i: Int): Double = if (i == controlIndex) mainTension else attachmentTension
    private fun friction(i: Int): Double = if (i == controlIndex) mainFriction else attachmentFriction
    /**
     * A zero-tension spring has no pull toward its target, so it rests as soon as its speed drops
     * below the threshold.
     */
    private fun isAtRest(i: Int): Boolean = abs(velocity[i]) <= REST_THRESHOLD && (abs(endValue[i] - position[i]) <= REST_THRESHOLD || tension(i) == 0.0)

    /**
     * Integrates one row with fixed 1 ms fourth-order Runge-Kutta steps. Frame time is capped at
     * 64 ms, so a long stall advances at most 64 steps, and time below one step stays in the
     * accumulator for the next frame.
     */
    private fun advanceSpring(i: Int, deltaSeconds: Double) {
        var rested = isAtRest(i)
        if (rested && wasAtRest[i]) return
        accumulator[i] += deltaSeconds.coerceAtMost(MAX_DELTA_TIME_SEC)
        val tension = tension(i)
        val friction = friction(i)
        var pos = position[i]; var vel = velocity[i]
        var past = tempPosition[i]; var pastVel = tempVelocity[i]
        while (accumulator[i] >= SOLVER_TIMESTEP_SEC) {
            accumulator[i] -= SOLVER_TIMESTEP_SEC
            // Saves the state before the frame's final step for the interpolation below.
            if (accumulator[i] < SOLVER_TIMESTEP_SEC) { previousPosition[i] = pos; previousVelocity[i] = vel }
            val value = endValue[i]
            val first = (value - past) * tension - friction * vel
            val first1 = vel + first * SOLVER_TIMESTEP_SEC * 0.5
            val second = (value - (vel * SOLVER_TIMESTEP_SEC * 0.5 + pos)) * tension - friction * first1
            val second1 = vel + second * SOLVER_TIMESTEP_SEC * 0.5
            val third = (value - (pos + first1 * SOLVER_TIMESTEP_SEC * 0.5)) * tension - friction * second1
            past = pos + second1 * SOLVER_TIMESTEP_SEC
            val third1 = vel + third * SOLVER_TIMESTEP_SEC
            pastVel = third1
            val fourth = (value - past) * tension - friction * third1
            pos += (vel + (first1 + second1) * 2.0 + third1) * ONE_SIXTH * SOLVER_TIMESTEP_SEC
            vel += (first + (second + third) * 2.0 + fourth) * ONE_SIXTH * SOLVER_TIMESTEP_SEC
        }
        tempPosition[i] = past; tempVelocity[i] = pastVel
        position[i] = pos; velocity[i] = vel

        // Leftover time blends the states before and after the last step. Example: 16.5 ms gives
        // 16 steps and about 0.5 ms left over, so alpha is about 0.5 and the row shows roughly
        // their midpoint.
        if (accumulator[i] > 0.0) {
            val alpha = accumulator[i] / SOLVER_TIMESTEP_SEC
            position[i] = position[i] * alpha + previousPosition[i] * (1.0 - alpha)
            velocity[i] = velocity[i] * alpha + previousVelocity[i] * (1.0 - alpha)
        }

        if (isAtRest(i)) {
            // With tension the row snaps exactly onto its target; with zero tension the target
            // moves to where the row stopped.
            if (tension > 0.0) { startValue[i] = endValue[i]; position[i] = endValue[i] } else { endValue[i] = position[i]; startValue[i] = position[i] }
            velocity[i] = 0.0; rested = true
        }
        // wasAtRest ends up true only when this call rested, so a row resting on two calls in a
        // row returns early.
        if (wasAtRest[i]) wasAtRest[i] = false
        if (rested) wasAtRest[i] = true
        onSpringUpdate(i)
    }

    /**
     * Drives the chain: the main spring sends its position as the target of both neighbours. Rows
     * before it pass theirs to the previous row, and rows after it pass theirs to the next row, so
     * targets flow outward.
     */
    private fun onSpringUpdate(i: Int) {
        val controlIndex = controlIndex
        val position = position[i]
        if (controlIndex >= 0) {
            val followUp = when { i == controlIndex -> i - 1; i < controlIndex -> i - 1; else -> -1 }
            val followDown = when { i == controlIndex -> i + 1; i < controlIndex -> -1; else -> i + 1 }
            if (followDown in 0 until rows) setEndValue(followDown, position)
            if (followUp in 0 until rows) setEndValue(followUp, position)
        }
        // Copying into last keeps the animated offset as the base for a drag that grabs
        // mid-rebound.
        if (appliedEdge != null) {
            current[i] = position.toFloat(); last[i] = current[i]
        }
    }

    private fun setEndValue(i: Int, value: Double) {
        // Skips a row already resting on this exact target; otherwise the row is re-armed from its
        // current position.
        if (endValue[i] == value && isAtRest(i)) return
        startValue[i] = position[i]
        endValue[i] = value
        active[i] = true
    }

    private companion object {
        const val ONE_SIXTH = 1.0 / 6.0
        const val REST_THRESHOLD = 0.1
        const val SOLVER_TIMESTEP_SEC = 0.001
        const val MAX_DELTA_TIME_SEC = 0.064
        const val MAX_DISTANCE_RATIO = 0.5f
        const val MAX_DISTANCE_FACTOR = 0.25f

        /**
         * Zero stays zero, so 0 still means no friction; otherwise the mapping is linear, for
         * example 7 becomes 22.
         */
        fun frictionFromOrigami(value: Double): Double {
            if (value == 0.0) return 0.0
            return (value - 8.0) * 3.0 + 25.0
        }

        /**
         * Zero stays zero, and a zero tension makes isAtRest ignore distance; for example 40
         * becomes 230.2.
         */
        fun tensionFromOrigami(value: Double): Double {
            if (value == 0.0) return 0.0
            return (value - 30.0) * 3.62 + 194.0
        }
    }
}
