/*
 * Composes an ItemTitle and a TopBar Text in the light theme and reads back the style each was
 * laid out with. It checks that both take the theme's onSurface colour, while ItemTitle aligns to
 * the start and TopBar to the centre.
 */
package com.ralbevio.coui.text

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import com.ralbevio.coui.compose
import com.ralbevio.coui.node
import com.ralbevio.coui.theme.CouiPresets
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextTest {
    @Test
    fun kindsTakeTheThemeColourAndTheirOwnAlignment() {
        val activity = compose {
            CouiTheme(false) {
                Column {
                    Text(text = "Item", kind = CouiTextKind.ItemTitle)
                    Text(text = "Bar", kind = CouiTextKind.TopBar)
                }
            }
        }
        val styles = listOf("Item", "Bar").map { label ->
            val layouts = mutableListOf<TextLayoutResult>()
            // GetTextLayoutResult fills the given list with the node's layout, whose input carries
            // the style actually used.
            activity.node(label).config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            // single() fails if the node reported more or fewer than one layout.
            layouts.single().layoutInput.style
        }
        assertEquals(listOf(CouiPresets.Light.onSurface, CouiPresets.Light.onSurface), styles.map { it.color })
        assertEquals(listOf(TextAlign.Start, TextAlign.Center), styles.map { it.textAlign })
    }
}
