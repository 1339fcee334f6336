/*
 * Checks that dragging an intent slider moves its value by the dragged share of the track, less
 * the touch slop. The track length is the slider's width minus its end padding. The expected value
 * is computed from that length and the platform slop, starting from 0.2.
 */
package io.github.dortalor.coui.kmp

import android.view.ViewConfiguration
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import io.github.dortalor.coui.kmp.basic.IntentSlider
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IntentSliderTest {
    @Test
    fun draggingAlongTheTrackMovesTheValueByTheDraggedShare() {
        var value by mutableFloatStateOf(0.2f)
        var finished = false
        val ui = ComposeHarness {
            COUITheme {
                IntentSlider(
                    value = value,
                    onValueChange = { value = it },
                    onValueChangeFinished = { finished = true },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Volume" },
                )
            }
        }
        val slider = ui.describedBounds("Volume")
        // 14 dp of padding at each end (1 px per dp here); half the track, slowly enough not to
        // fling. The value follows the drag once it has passed the touch slop.
        val track = slider.width - 28f
        // The distance the pointer travels before a drag is recognised; that stretch does not move
        // the value.
        val slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).scaledTouchSlop
        // The drag starts at the slider's centre rather than at the thumb, and the value still
        // moves by the relative distance from 0.2.
        ui.dragAt(slider.center, dx = track / 2f, steps = 120)
        ui.advance(1_000)
        // For example, with a 300 px track and an 8 px slop, the 150 px drag moves the value by
        // 142 / 300, about 0.473, to about 0.673.
        assertEquals(0.2f + (track / 2f - slop) / track, value, 0.01f)
        // Lifting the finger reports the end of the change.
        assertTrue(finished)
    }
}
