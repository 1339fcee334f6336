/*
 * Tests four dialog composables: Dialog with two action buttons and back dismissal, InputDialog
 * with a clear button and placeholder, SingleChoiceDialog with a disabled row, and LoadingDialog
 * shown and hidden by a flag. Each test composes one dialog under the light theme, waits for its
 * window, then drives it by tapping labels, invoking semantics actions or pressing back. The
 * shared `calls` list records callbacks in the order they fire, and the assertions compare whole
 * lists so that missing or extra calls fail.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ralbevio.coui.compose
import com.ralbevio.coui.allNodes
import com.ralbevio.coui.labelled
import com.ralbevio.coui.idle
import com.ralbevio.coui.shown
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    /**
     * JUnit 4 creates a new test-class instance for each test method, so every test starts with an
     * empty list.
     */
    private val calls = mutableListOf<String>()

    @Test
    fun buttonsCallBackAndBackDismisses() {
        val activity = compose {
            CouiTheme(darkTheme = false) {
                // Gates the Dialog in composition; onDismissRequest sets it to false, which
                // removes the dialog.
                var open by remember { mutableStateOf(true) }
                if (open) {
                    Dialog(
                        onDismissRequest = { calls += "dismiss"; open = false },
                        confirmAction = CouiDialogAction("Delete", { calls += "Delete" }, style = CouiDialogActionStyle.Primary),
                        dismissAction = CouiDialogAction("Keep", { calls += "Keep" }),
                        title = "Delete draft?",
                        message = "The draft cannot be restored.",
                    )
                }
            }
        }
        // Waits so the dialog's window is up before its title is looked for.
        idle(1000)
        assertTrue(shown("Delete draft?"))
        activity.tap("Delete")
        activity.tap("Keep")
        // Both buttons fired and no "dismiss" was recorded, so neither action called
        // onDismissRequest, and the dialog stayed up for the second tap.
        assertEquals(listOf("Delete", "Keep"), calls)
        // Sends back to the dialog window Robolectric last saw, which goes to onDismissRequest and
        // then, through `open`, out of composition.
        ShadowDialog.getLatestDialog().onBackPressed()
        idle(1000)
        assertEquals(listOf("Delete", "Keep", "dismiss"), calls)
        assertFalse(shown("Delete draft?"))
    }

    @Test
    fun typedTextReachesConfirmAndClearEmptiesTheField() {
        // Created outside the composition so the test can read its text directly, and the Save
        // lambda reads it at tap time rather than at composition.
        val state = TextFieldState()
        val activity = compose {
            CouiTheme(darkTheme = false) {
                InputDialog(
                    state = state,
                    onDismissRequest = {},
                    confirmAction = CouiDialogAction("Save", { calls += state.text.toString() }),
                    clearContentDescription = "Clear",
                    title = "Rename",
                    placeholder = "Name",
                )
            }
        }
        idle(1000)
        // The text field is the first node that offers SetText.
        val field = allNodes().first { (_, node) -> node.config.getOrNull(SemanticsActions.SetText) != null }.second
        // Focus is requested before SetText is invoked.
        field.config[SemanticsActions.RequestFocus].action?.invoke()
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("Notes"))
        idle(500)
        // The "Name" placeholder is gone once the field holds text; after Clear it shows again.
        assertFalse(shown("Name"))
        activity.tap("Save")
        assertEquals(listOf("Notes"), calls)
        // The clear button is found by its clearContentDescription, "Clear".
        activity.tap("Clear")
        assertEquals("", state.text.toString())
        assertTrue(shown("Name"))
        // Saving an empty field still calls the action, which records "".
        activity.tap("Save")
        assertEquals(listOf("Notes", ""), calls)
    }

    @Test
    fun singleChoiceReportsTheTappedChoice() {
        val activity = compose {
            CouiTheme(darkTheme = false) {
                var mode by remember { mutableStateOf("light") }
                SingleChoiceDialog(
                    visible = true,
                    title = "Appearance",
                    items = listOf(
                        CouiSingleChoiceItem("light", "Light"),
                        CouiSingleChoiceItem("dark", "Dark"),
                        CouiSingleChoiceItem("system", "System", enabled = false),
                    ),
                    selectedValue = mode,
                    onItemSelected = { calls += it; mode = it },
                    onDismissRequest = {},
                )
            }
        }
        idle(1000)
        // "System" is disabled, so this tap adds nothing to calls.
        activity.tap("System")
        activity.tap("Dark")
        // The callback gets the item's value ("dark"), not its label ("Dark").
        assertEquals(listOf("dark"), calls)
        // Merged tree, so that the row's label and its Selected flag are on one node.
        val dark = allNodes(merged = true).first { (_, node) -> node.labelled("Dark") }.second
        assertEquals(true, dark.config.getOrNull(SemanticsProperties.Selected))
    }

    @Test
    fun loadingDialogShowsItsMessageAndGoesAwayWhenHidden() {
        // Snapshot state outside the composition, so flipping it recomposes LoadingDialog with
        // visible = false while it stays in composition.
        var visible by mutableStateOf(true)
        compose {
            CouiTheme(darkTheme = false) {
                LoadingDialog(visible = visible, message = "Syncing")
            }
        }
        idle(1000)
        assertTrue(shown("Syncing"))
        visible = false
        idle(1000)
        assertFalse(shown("Syncing"))
    }
}
