/*
 * Tests two motion helpers. CouiTouchMotion is driven by begin, move and release on a MainScope,
 * and must return to rest after a very fast fling. CouiScaleVisibilityState, taken from a
 * composition, must reach its hidden values when the visible flag goes false and its shown values
 * when it goes back to true. The fling test steps the main looper one task at a time with a cap,
 * so an animation that never ends fails instead of blocking.
 */
package com.ralbevio.coui.motion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.ralbevio.coui.compose
import com.ralbevio.coui.idle
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CouiMotionTest {
    @Test
    fun fastFlingAfterADragSettlesBackAtRest() {
        // Runs the motion's coroutines on the main looper, which Robolectric drives; the scope is
        // cancelled at the end.
        val scope = MainScope()
        val motion = CouiTouchMotion(scope, density = 1f)
        // The press starts at the center of a 100 × 100 area, then moves 350 px to the right.
        motion.begin(Offset(50f, 50f), IntSize(100, 100))
        motion.move(Offset(400f, 50f))
        idle()
        // Read after the move has been processed, to prove that the drag stretched the value (over
        // 5) before release.
        val stretched = motion.translationX.value
        // A fling this fast clamps the normalized velocity at its limit.
        motion.release(Offset(100_000f, 0f))
        // Frame by frame, so a spring that never settles fails here instead of hanging in idle().
        val looper = shadowOf(Looper.getMainLooper())
        var frames = 0
        // An empty queue shows as Duration.ZERO; with the cap, frames ends above 1999 only if
        // tasks were still left.
        while (looper.nextScheduledTaskTime != Duration.ZERO && frames++ < 2000) looper.runOneTask()
        assertTrue("frames $frames", frames < 2000)
        assertTrue("stretched $stretched", stretched > 5f)
        // At rest: translation back to 0 within 0.5 px and scale back to 1 within 0.001.
        assertEquals(0f, motion.translationX.value, 0.5f)
        assertEquals(1f, motion.scaleX.value, 0.001f)
        scope.cancel()
    }

    @Test
    fun hidingEndsPresenceFadedOutAndShowingBringsItBack() {
        var visible by mutableStateOf(true)
        lateinit var state: CouiScaleVisibilityState
        // Captures the state object that the composition creates, so the test can read it after
        // recompositions.
        compose { state = rememberCouiScaleVisibility(visible) }
        visible = false
        idle()
        // Snapshot taken after the hide has settled, before the state is shown again.
        val hidden = listOf(state.isPresent, state.alpha.value, state.scale.value)
        visible = true
        idle()
        // Hidden means not present, alpha 0 and scale 0.8.
        assertEquals(listOf(false, 0f, 0.8f), hidden)
        // Shown again means present, alpha 1 and scale 1.
        assertEquals(listOf(true, 1f, 1f), listOf(state.isPresent, state.alpha.value, state.scale.value))
    }
}
