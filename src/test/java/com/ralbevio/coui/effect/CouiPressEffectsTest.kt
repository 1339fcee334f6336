/*
 * Tests three press and focus effects, either by rendering pixels or by recording paints. The
 * press mask from couiButtonFeedback and the focus outline from couiSwitchFocusOutline are driven
 * by emitting interactions straight into a MutableInteractionSource, with no real touch, and are
 * checked by rendering the window and reading single pixels. The spotlight is driven by real touch
 * events on the compose view, and its draw lambda is replayed on a fake hardware canvas that
 * records every drawRect paint. In each test, a state is captured before the change, the test
 * waits, and the new state is compared with it.
 */
package com.ralbevio.coui.effect

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.composeRoot
import com.ralbevio.coui.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Press masks and the spotlight as a button draws them; pixels need NATIVE graphics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CouiPressEffectsTest {
    /**
     * Draws the whole decor view into a new ARGB_8888 bitmap of the view's size and returns one
     * pixel; (50, 50) is in raw pixels, not dp.
     */
    private fun ComponentActivity.pixel(x: Int = 50, y: Int = 50): Int {
        val root = window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(AndroidCanvas(bitmap))
        idle()
        return bitmap.getPixel(x, y)
    }

    @Test
    fun pressMaskFadesInWhilePressedAndOutAfterRelease() {
        val source = MutableInteractionSource()
        val activity = compose {
            Box(Modifier.size(100.dp).background(Color.White).couiButtonFeedback(false, source))
        }
        // Captured before any interaction, as the baseline that the released state must return to.
        val idleColor = activity.pixel()
        val press = PressInteraction.Press(Offset.Zero)
        // tryEmit delivers the press to every collector of the source at once, standing in for a
        // touch.
        source.tryEmit(press)
        idle(600)
        val pressed = activity.pixel()
        source.tryEmit(PressInteraction.Release(press))
        // Waits longer than after the press, so the fade-out has time to finish before the last
        // pixel is read.
        idle(1500)
        assertEquals(0xFFFFFFFF.toInt(), idleColor)
        // The light-mode press tint is 0x1F000000 over white.
        assertEquals(0xFFE0E0E0.toInt(), pressed)
        assertEquals(idleColor, activity.pixel())
    }

    @Test
    fun focusOutlineRingsAnOrdinaryRoundedShapeWhileFocused() {
        val source = MutableInteractionSource()
        val activity = compose {
            Box(
                Modifier.padding(start = 20.dp, top = 52.dp).size(60.dp)
                    .couiSwitchFocusOutline(source, true, Color.Red, RoundedCornerShape(8.dp)),
            )
        }
        // Half of the stroke lies outside the shape: 1.5dp above its top edge is on the ring.
        val density = activity.resources.displayMetrics.density
        // The box spans 20dp to 80dp in x and starts at 52dp in y, so (50dp, 50.5dp) lies
        // mid-width and 1.5dp above the top edge; at density 2 this is pixel (100, 101).
        val ring = { activity.pixel((50 * density).toInt(), (50.5f * density).toInt()) }
        val unfocused = ring()
        source.tryEmit(FocusInteraction.Focus())
        idle(600)
        // Before focus, the ring point is not red, so the red that follows comes from the focus
        // outline.
        assertTrue(unfocused != Color.Red.toArgb())
        assertEquals(Color.Red.toArgb(), ring())
    }

    /** The light is a RuntimeShader, which only hardware canvases take: a recording one stands in. */
    @Test
    fun spotlightLightsWhilePressedAndGoesOutAfterLift() {
        // Captures the light lambda from inside the composition so that painted() can replay it on
        // a test canvas; it is lateinit because it is only assigned during composition.
        lateinit var draw: DrawScope.() -> Unit
        val activity = compose {
            // The pair is a pointer-input modifier, attached to the Box, and a draw lambda that
            // reads the current spotlight state each time it runs.
            val (input, light) = rememberCouiSpotlight(true, SpotlightPreset.OpaqueSmall1, dark = false)
            draw = light
            Box(Modifier.size(100.dp).then(input))
        }
        // Returns the paints used for drawRect while the captured lambda draws; each one is copied
        // with Paint(paint) so that later changes to the passed object leave the record as it was.
        fun painted(): List<Paint> {
            val paints = mutableListOf<Paint>()
            val canvas = object : AndroidCanvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
                // Reports hardware acceleration, so a RuntimeShader paint is accepted by this
                // bitmap canvas.
                override fun isHardwareAccelerated() = true
                override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                    paints += Paint(paint)
                }
            }
            // Runs the lambda at density 1 over a 100 × 100 area, with the fake canvas wrapped as
            // a Compose Canvas.
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(canvas), Size(100f, 100f), draw)
            return paints
        }
        val view = activity.composeRoot().view
        val time = SystemClock.uptimeMillis()
        val before = painted()
        // DOWN and UP share the same downTime; the UP comes 300 ms later at the same point, (50,
        // 50).
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
        idle()
        val pressed = painted()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 50f, 50f, 0))
        idle()
        // Nothing is drawn before the press.
        assertEquals(emptyList<Paint>(), before)
        // While pressed, exactly one rect is drawn, with a RuntimeShader in OVERLAY blend mode;
        // single() fails on zero rects or on more than one.
        assertTrue(pressed.single().shader is RuntimeShader)
        assertEquals(BlendMode.OVERLAY, pressed.single().blendMode)
        assertEquals(emptyList<Paint>(), painted())
    }
}
