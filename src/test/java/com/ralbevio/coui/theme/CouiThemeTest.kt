/*
 * Composes CouiTheme in dark mode with a custom scheme: the dark preset with onSurface swapped for
 * magenta. It checks what the subtree reads, namely the dark flag, the custom scheme, the plain
 * light preset for the opposite mode, and magenta as content colour, which a CouiText then draws
 * in.
 */
package com.ralbevio.coui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import com.ralbevio.coui.compose
import com.ralbevio.coui.node
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CouiThemeTest {
    @Test
    fun themeHandsItsColoursToTheSubtreeAndTheOppositeModeGetsThePreset() {
        val custom = CouiPresets.Dark.copy(onSurface = Color.Magenta)
        var seen = emptyList<Any>()
        val activity = compose {
            CouiTheme(true, colorScheme = custom) {
                // Captured during composition, where the CouiTheme accessors can be read.
                seen = listOf(
                    CouiTheme.isDark,
                    CouiTheme.colorScheme,
                    CouiTheme.colorSchemeFor(false),
                    CouiTheme.contentColor,
                )
                CouiText(text = "Body")
            }
        }
        assertEquals(listOf(true, custom, CouiPresets.Light, Color.Magenta), seen)
        val layouts = mutableListOf<TextLayoutResult>()
        activity.node("Body").config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(Color.Magenta, layouts.single().layoutInput.style.color)
    }
}
