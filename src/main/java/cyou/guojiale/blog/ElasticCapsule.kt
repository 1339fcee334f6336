/*
 * Turns touch events into a clamped translation and scale for a capsule-shaped view by feeding
 * pointer positions to a CouiTouchMotion and press state to a CouiPressMotion, both of which share
 * one main-thread coroutine scope and call back through redraw. The view calls touch for each
 * event and reads x, y, scaleX and scaleY when drawing. Every release schedules a delayed settle
 * that resets both motions, and a new ACTION_DOWN cancels it. close must be called when the owner
 * goes away to drop the pending settle, the tracker and the scope.
 */
package cyou.guojiale.blog

import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.VelocityTracker
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import cyou.guojiale.blog.legacy.motion.CouiPressMotion
import cyou.guojiale.blog.legacy.motion.CouiTouchMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Touch-driven elastic offset and scale for a capsule-shaped view.
 */
internal class ElasticCapsule @JvmOverloads constructor(
    private val density: Float,
    private val redraw: Runnable,
    shortcut: Boolean = false,
) {
    /**
     * Clamp ranges are in dp scaled to pixels; for a shortcut at density 2 the drawing may move at
     * most 20 px sideways and 16 px vertically.
     */
    private val limitX = (if (shortcut) 10f else 16f) * density
    private val limitY = (if (shortcut) 8f else 6f) * density
    private val minScale = if (shortcut) 0.88f else 0.91f
    private val maxScale = if (shortcut) 1.085f else 1.055f
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val motion = CouiTouchMotion(
        scope,
        density
    ) { redraw.run() }
    private val press = CouiPressMotion(scope, density) { redraw.run() }
    private val handler = Handler(Looper.getMainLooper())
    private var pointer = -1
    private var tracker: VelocityTracker? = null
    private var last = Offset.Zero
    private val settle = Runnable(::settleNow)

    val x get() = motion.translationX.value.coerceIn(-limitX, limitX)
    val y get() = motion.translationY.value.coerceIn(-limitY, limitY)
    /**
     * The motion and press scales are combined as deltas around 1, e.g. 1.02 + 0.95 - 1 = 0.97,
     * then clamped to the scale range.
     */
    val scaleX get() = (motion.scaleX.value + press.scale.value - 1f).coerceIn(minScale, maxScale)
    val scaleY get() = (motion.scaleY.value + press.scale.value - 1f).coerceIn(minScale, maxScale)

    fun touch(event: MotionEvent, width: Int, height: Int) {
        // With system animations off or an unmeasured view, touches are ignored and no motion
        // starts.
        if (!ValueAnimator.areAnimatorsEnabled() || width <= 0 || height <= 0) return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Cancelling the pending settle keeps an earlier release from resetting the motion
                // in the middle of this new gesture.
                handler.removeCallbacks(settle)
                tracker?.recycle()
                tracker = VelocityTracker.obtain().also { it.addMovement(event) }
                pointer = event.getPointerId(0)
                last = Offset(event.x, event.y)
                motion.begin(last, IntSize(width, height))
                press.press(IntSize(width, height))
            }
            MotionEvent.ACTION_POINTER_DOWN -> Unit
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointer)
                if (index < 0) return
                tracker?.addMovement(event)
                last = Offset(event.getX(index), event.getY(index))
                motion.move(last)
            }
            // When the tracked finger lifts, tracking moves to the first or second pointer,
            // whichever did not lift; with no other pointer left, the event is ignored.
            MotionEvent.ACTION_POINTER_UP -> if (event.getPointerId(event.actionIndex) == pointer) {
                val replacement = if (event.actionIndex == 0) 1 else 0
                if (replacement >= event.pointerCount) return
                val position = Offset(event.getX(replacement), event.getY(replacement))
                motion.switchPointer(last, position)
                last = position
                pointer = event.getPointerId(replacement)
                // The tracker is restarted so the release velocity reflects only the new finger.
                tracker?.clear()
                tracker?.addMovement(event)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Only a real ACTION_UP with a known pointer produces a fling velocity in pixels
                // per second, capped at 2000 dp/s; a cancel releases with zero velocity.
                val velocity = if (event.actionMasked == MotionEvent.ACTION_UP && pointer != -1) {
                    tracker?.addMovement(event)
                    tracker?.computeCurrentVelocity(1000, density * 2000f)
                    Offset(tracker?.getXVelocity(pointer) ?: 0f, tracker?.getYVelocity(pointer) ?: 0f)
                } else Offset.Zero
                releaseWith(velocity)
            }
        }
    }

    fun release() = releaseWith(Offset.Zero)

    private fun releaseWith(velocity: Offset) {
        motion.release(velocity)
        press.release()
        tracker?.recycle()
        tracker = null
        pointer = -1
        handler.removeCallbacks(settle)
        // After 460 ms the settle runnable resets both motions, whatever state they reached.
        handler.postDelayed(settle, 460L)
    }

    fun close() {
        handler.removeCallbacks(settle)
        tracker?.recycle()
        tracker = null
        // Cancelling the scope stops any work both motion objects launched in it.
        scope.cancel()
    }

    private fun settleNow() {
        motion.reset()
        press.reset()
        redraw.run()
    }
}
