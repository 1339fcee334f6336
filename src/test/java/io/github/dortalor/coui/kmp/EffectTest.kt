/*
 * Checks two press effects by reading a composable's bounds through the test harness. The first is
 * a material panel that trails a drag and springs back. The second is a press scale that shrinks a
 * box and restores it. Each test records the resting bounds, changes input or state, advances the
 * clock and compares the new bounds with the resting ones.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect.materialPanel
import io.github.dortalor.coui.kmp.effect.couiPressScale
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EffectTest {
    @Test
    fun panelIsPulledAfterTheFingerWithARubberBandAndSpringsBack() {
        val ui = ComposeHarness {
            COUITheme {
                val source = remember { MutableInteractionSource() }
                Box(Modifier.size(200.dp, 60.dp).materialPanel(source)) { Text("Panel") }
            }
        }
        // Resting bounds are taken before any input, as the baseline for both later checks.
        val rest = ui.bounds("Panel")
        var pulled = Rect.Zero
        // The trailing callback runs before the pointer is released, so the bounds are read while
        // the panel is still held, after 500 ms of its animation.
        ui.drag("Panel", dy = 300f, steps = 6) { ui.advance(500); pulled = ui.bounds("Panel") }
        val moved = pulled.center.y - rest.center.y
        // A rubber band moves the panel with the finger but less than the full 300 px drag, so the
        // offset must fall strictly between 0 and 300.
        assertTrue("moved $moved", moved > 0f && moved < 300f)
        ui.advance(3_000)
        // Three seconds after release the panel's centre is back at rest, within 1 px.
        assertEquals(rest.center.y, ui.bounds("Panel").center.y, 1f)
    }

    @Test
    fun pressedElementShrinksToItsPressScaleAndReturns() {
        var pressed by mutableStateOf(false)
        val ui = ComposeHarness { Box(Modifier.size(100.dp).couiPressScale(pressed)) { Text("Key") } }
        val rest = ui.bounds("Key")
        pressed = true
        // One second lets the press curve settle at its target scale.
        ui.advance(1_000)
        // The measured bounds include the scaling, so the ratio of widths is the applied scale.
        val scale = ui.bounds("Key").width / rest.width
        // 100 × 100 dp has an area of 10,000, which the press curve maps to about 0.95.
        assertEquals(0.95f, scale, 0.01f)
        pressed = false
        ui.advance(3_000)
        // Once released, the scale springs back to within half a pixel of the resting width.
        assertEquals(rest.width, ui.bounds("Key").width, 0.5f)
    }
}
