/*
 * Reads rendered pixel colours to check two press indications on white boxes. COUIIndication with
 * a white tint must darken the pressed surface and then return it to pure white.
 * CircularPressIndication with radius 24 dp on a 48 dp box must cover the centre in black only
 * while pressed. White text in each box serves both as the press target and as the point whose
 * pixel is sampled.
 */
package io.github.dortalor.coui.kmp

import android.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.CircularPressIndication
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.utils.COUIIndication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.graphics.Color as ComposeColor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IndicationTest {
    @Test
    fun aPressDarkensALightSurfaceUntilReleased() {
        val ui = ComposeHarness {
            val source = remember { MutableInteractionSource() }
            // Both the background and the indication are white, so any drop in the sampled red
            // comes from how the indication treats a press.
            Box(
                Modifier.size(120.dp).background(ComposeColor.White)
                    .clickable(source, COUIIndication(color = ComposeColor.White)) {},
                contentAlignment = Alignment.BottomEnd,
            ) { Text("x", color = ComposeColor.White) }
        }
        var pressed = 0
        // The pixel is sampled while the pointer is still down, after 1 s for the indication to
        // reach full strength.
        ui.drag("x") { ui.advance(1_000); pressed = ui.pixelAt("x") }
        // Even a white indication darkens white: red must land in 200..235, below 255 but far from
        // black.
        assertTrue("pressed ${Integer.toHexString(pressed)}", Color.red(pressed) in 200..235)
        ui.advance(2_000)
        // Two seconds after release the overlay is gone and red is back at 255.
        assertEquals(255, Color.red(ui.pixelAt("x")))
    }

    @Test
    fun circularPressIndicationDrawsACircleWhilePressedAndFadesAfter() {
        val ui = ComposeHarness {
            val source = remember { MutableInteractionSource() }
            // Centred white text over a white box, so a black pixel at the text can only come from
            // the circle.
            Box(
                Modifier.size(48.dp).background(ComposeColor.White)
                    .clickable(source, CircularPressIndication(radius = 24.dp, color = ComposeColor.Black)) {},
                contentAlignment = Alignment.Center,
            ) { Text("o", color = ComposeColor.White) }
        }
        var pressed = 0
        ui.drag("o") { ui.advance(500); pressed = ui.pixelAt("o") }
        // Red 0 means the black circle fully covers the centre while pressed.
        assertEquals(0, Color.red(pressed))
        ui.advance(1_000)
        // Within a second of release the circle has faded and the white background shows again.
        assertEquals(255, Color.red(ui.pixelAt("o")))
    }
}
