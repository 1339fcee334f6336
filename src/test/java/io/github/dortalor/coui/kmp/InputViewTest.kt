/*
 * Checks that an input view with maxCount 5 cuts typed text before reporting it. Text is entered
 * through the SetText semantics action rather than key events. The callback both records the value
 * and feeds it back as the next value, so the field shows exactly what the callback received.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import io.github.dortalor.coui.kmp.basic.InputView
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InputViewTest {
    @Test
    fun typedTextReachesTheCallbackCutToTheLimit() {
        var text by mutableStateOf("")
        val typed = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme {
                InputView(value = text, onValueChange = { typed += it; text = it }, title = "Nickname", label = "Your name", maxCount = 5)
            }
        }
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("Nickname", "Your name")))
        // single() fails unless the input view is the only node offering SetText.
        ui.values(SemanticsActions.SetText).single().action!!.invoke(AnnotatedString("Dortalor"))
        ui.idle()
        // Dortalor has eight characters; it arrives cut to its first five, Dorta, in a single
        // callback.
        assertEquals(listOf("Dorta"), typed)
        assertEquals(listOf("Dorta"), ui.values(SemanticsProperties.EditableText).map { it.text })
        // Once the field holds text, the label Your name is no longer shown.
        assertTrue(ui.texts().toString(), "Your name" !in ui.texts())
    }
}
