package com.ralbevio.coui.picker

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.drag
import com.ralbevio.coui.node
import com.ralbevio.coui.theme.CouiTheme
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WheelPickerTest {
    @Test
    fun scrollingUpTwoRowsReportsEachValueItPasses() {
        val values = mutableListOf<Int>()
        val activity = compose {
            CouiTheme(darkTheme = false) {
                var hour by remember { mutableIntStateOf(3) }
                WheelPicker(
                    modifier = Modifier.width(80.dp),
                    value = hour,
                    onValueChange = { hour = it; values += it },
                    valueRange = 0..23,
                    label = "Hour",
                )
            }
        }
        // The row pitch is the text plus a third of what three rows leave of the wheel's height.
        val density = activity.resources.displayMetrics.density
        val text = (16 * density).roundToInt()
        val pitch = text + ((135 * density).roundToInt() - 3 * text) / 3
        // A slow drag (no fling) of 2.4 rows, of which the touch slop is spent before the wheel
        // follows, settles on the nearer row.
        activity.drag("Hour", dx = 0f, dy = -2.4f * pitch, steps = 30)
        assertEquals(listOf(4, 5), values)
        assertEquals("5", activity.node("Hour").config[SemanticsProperties.StateDescription])
    }
}
