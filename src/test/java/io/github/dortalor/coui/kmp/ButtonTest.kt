/*
 * Taps two TextButtons, one of them disabled, and checks that only the enabled one's onClick runs.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.foundation.layout.Column
import io.github.dortalor.coui.kmp.basic.ButtonDefaults
import io.github.dortalor.coui.kmp.basic.TextButton
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ButtonTest {
    @Test
    fun tapCallsOnClickAndADisabledButtonIgnoresIt() {
        val clicks = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme {
                Column {
                    TextButton(text = "Save", onClick = { clicks += "Save" }, colors = ButtonDefaults.textButtonColorsPrimary())
                    TextButton(text = "Delete", onClick = { clicks += "Delete" }, enabled = false)
                }
            }
        }
        // drag with no offset and no steps is a plain tap: a down and an up at the node's centre.
        ui.drag("Save")
        ui.drag("Delete")
        // Runs half a second of main-looper work so anything the taps queued has run before the
        // check.
        ui.advance(500)
        assertEquals(listOf("Save"), clicks)
    }
}
