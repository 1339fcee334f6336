/*
 * Composes a Slider whose value lives in remembered state and drags its thumb to the right. It
 * checks that the value tracks the finger and that onValueChangeFinished runs once for the whole
 * gesture.
 */
package com.ralbevio.coui.slider

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.drag
import com.ralbevio.coui.idle
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SliderTest {
    @Test
    fun dragMovesTheValueUnderTheFingerAndFinishesOnce() {
        val values = mutableListOf<Float>()
        var finished = 0
        val activity = compose {
            CouiTheme(darkTheme = false) {
                var volume by remember { mutableFloatStateOf(0.5f) }
                Slider(
                    // 28 dp of padding leave a 200 dp track.
                    modifier = Modifier.width(228.dp).semantics { contentDescription = "Volume" },
                    value = volume,
                    onValueChange = { volume = it; values += it },
                    onValueChangeFinished = { finished++ },
                )
            }
        }
        // drag takes pixels, so dp distances are scaled by the display density.
        val density = activity.resources.displayMetrics.density
        // From the middle, half a track's quarter to the right: the value follows to about 0.75.
        activity.drag("Volume", dx = 50f * density)
        idle(1000)
        val last = values.last()
        // 50 dp is a quarter of the 200 dp track, so from 0.5 the value should reach 0.5 + 50 /
        // 200 = 0.75; the band allows for touch slop, and the message lists every reported value
        // on failure.
        assertTrue("values: $values", last in 0.7f..0.8f)
        // One drag gives exactly one finished call.
        assertEquals(1, finished)
    }
}
