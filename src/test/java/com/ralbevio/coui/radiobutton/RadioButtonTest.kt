/*
 * Renders two RadioButtons, Light and Dark, each a 48 dp square labelled by contentDescription and
 * selected through a selectable modifier that writes a remembered index, so index 0 starts
 * selected. It checks both the callback and the drawn pixels. Colours are sampled at a point 20/24
 * across and halfway down, and at the centre, then compared with the light preset's control
 * accent.
 */
package com.ralbevio.coui.radiobutton

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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

/**
 * Native graphics mode makes Robolectric really draw, so the sampled pixels carry the component's
 * colours.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadioButtonTest {
    @Test
    fun tapSelectsThroughTheCallbackAndDrawsTheFilledRingAroundTheDot() {
        val choices = mutableListOf<Int>()
        val activity = compose {
            CouiTheme(darkTheme = false) {
                var choice by remember { mutableIntStateOf(0) }
                Column {
                    listOf("Light", "Dark").forEachIndexed { index, label ->
                        RadioButton(
                            modifier = Modifier
                                .size(48.dp)
                                .semantics { contentDescription = label }
                                .selectable(choice == index, role = Role.RadioButton) { choice = index; choices += index },
                            selected = choice == index,
                        )
                    }
                }
            }
        }
        // The accent is taken as an ARGB int, the same form the pixel reads are compared in.
        val accent = CouiPresets.Light.controlAccent.toArgb()
        // 8 units right of the centre lies between the white dot (radius 6) and the ring edge (10).
        assertNotEquals(accent, activity.pixel("Dark", 20 / 24f, 0.5f))
        // Selecting Dark goes only through the selectable callback, which sets choice to 1 and
        // records it.
        activity.tap("Dark")
        assertEquals(listOf(1), choices)
        assertEquals(accent, activity.pixel("Dark", 20 / 24f, 0.5f))
        // The centre dot covers the fill.
        assertNotEquals(accent, activity.pixel("Dark", 0.5f, 0.5f))
        // Light, now unselected, shows no accent at the same ring point.
        assertNotEquals(accent, activity.pixel("Light", 20 / 24f, 0.5f))
    }
}
