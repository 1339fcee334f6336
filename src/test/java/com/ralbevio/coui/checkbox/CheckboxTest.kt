/*
 * Tests that a Checkbox driven by a toggleable modifier reports a tap through the modifier's
 * callback and then paints its box in the light theme's checkbox accent. The checked flag lives in
 * remembered state inside the composition, and only the toggle lambda writes it, so the Checkbox
 * only shows what that lambda stored. The test samples one pixel of the "Agree" node before and
 * after a tap and compares it with the accent. NATIVE graphics mode is set so that the sampled
 * pixels come from real drawing.
 */
package com.ralbevio.coui.checkbox

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.pixel
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiPresets
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckboxTest {
    @Test
    fun tapTogglesThroughTheCallbackAndFillsTheBoxWithTheAccent() {
        // Holds every value the toggleable hands back, so the test can check that one tap gives
        // exactly one change, to true.
        val changes = mutableListOf<Boolean>()
        val activity = compose {
            CouiTheme(darkTheme = false) {
                // Checkbox only receives `checked`; without the write-back in the toggle lambda,
                // the box would stay unchecked after the tap.
                var checked by remember { mutableStateOf(false) }
                // The content description "Agree" is the label that both tap and pixel use to find
                // this node.
                Checkbox(
                    modifier = Modifier
                        .size(48.dp)
                        .semantics { contentDescription = "Agree" }
                        .toggleable(checked, role = Role.Checkbox) { checked = it; changes += it },
                    checked = checked,
                )
            }
        }
        // Taken from the Light preset to match darkTheme = false, and turned into an ARGB Int so
        // it compares directly with a sampled pixel.
        val accent = CouiPresets.Light.checkboxAccent.toArgb()
        // (8, 8) of the 24-unit box lies inside the fill and off the check mark.
        assertNotEquals(accent, activity.pixel("Agree", 8 / 24f, 8 / 24f))
        // One tap on the 48dp node goes through toggleable, which passes `!checked` (true) to the
        // lambda.
        activity.tap("Agree")
        assertEquals(listOf(true), changes)
        // The same sample point that differed before the tap must now be exactly the accent.
        assertEquals(accent, activity.pixel("Agree", 8 / 24f, 8 / 24f))
    }
}
