/*
 * Renders a full-page statement with a title, a body and two buttons, checks that the title and
 * body are shown, then taps Agree and Exit and expects each button to report once, in that order.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.ui.text.AnnotatedString
import io.github.dortalor.coui.kmp.basic.FullPageStatement
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullPageStatementTest {
    @Test
    fun bothButtonsCallBack() {
        val clicks = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme {
                FullPageStatement(
                    title = "Privacy",
                    content = AnnotatedString("We keep your reading list on this device."),
                    primaryButtonText = "Agree",
                    onPrimaryButtonClick = { clicks += "agree" },
                    secondaryButtonText = "Exit",
                    onSecondaryButtonClick = { clicks += "exit" },
                )
            }
        }
        // The body is passed as an AnnotatedString, yet its plain text must appear as one whole
        // entry among the texts.
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("Privacy", "We keep your reading list on this device.")))
        ui.drag("Agree")
        ui.drag("Exit")
        // Two entries in tap order show the buttons have separate callbacks and that neither fired
        // twice.
        assertEquals(listOf("agree", "exit"), clicks)
    }
}
