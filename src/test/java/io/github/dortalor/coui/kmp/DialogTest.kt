/*
 * Drives the dialog building blocks in ComposeHarness: the button bar, the list and choice
 * dialogs, two statement dialogs and the dropdown dialog. Each test taps by visible text and
 * records what its callbacks see, in events or in a list of its own, then compares the order of
 * those records. Content layouts that take a popupHost get inPlace, so their bodies are composed
 * into the activity's own tree. OverlayDropdownDialog is hidden through the show state that its
 * onDismiss clears.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.layout.ChoiceDialogContentLayout
import io.github.dortalor.coui.kmp.layout.DialogButtonBar
import io.github.dortalor.coui.kmp.layout.DialogButtonBarAction
import io.github.dortalor.coui.kmp.layout.IndividualStatementDialogContent
import io.github.dortalor.coui.kmp.layout.ListDialogContentLayout
import io.github.dortalor.coui.kmp.layout.ListDialogItem
import io.github.dortalor.coui.kmp.layout.StatementPrivacyItem
import io.github.dortalor.coui.kmp.layout.UserStatementDialogContent
import io.github.dortalor.coui.kmp.popup.OverlayDropdownDialog
import io.github.dortalor.coui.kmp.theme.COUITheme
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogTest {
    /**
     * A new test-class instance per test gives each test an empty list.
     */
    private val events = mutableListOf<String>()

    /** A host that shows the dialog's body in place while it is open. */
    private val inPlace: @Composable (Boolean, @Composable () -> Unit) -> Unit = { show, content -> if (show) content() }

    @Test
    fun buttonBarActionsCallBackAndADisabledOneDoesNot() {
        val ui = ComposeHarness {
            COUITheme {
                DialogButtonBar(
                    negative = DialogButtonBarAction("Cancel") { events += "Cancel" },
                    positive = DialogButtonBarAction("Save", recommended = true) { events += "Save" },
                    neutral = DialogButtonBarAction("Delete", enabled = false) { events += "Delete" },
                )
            }
        }
        // Delete is disabled, so its tap adds nothing; the other two taps are recorded in tap
        // order.
        ui.drag("Delete")
        ui.drag("Save")
        ui.drag("Cancel")
        assertEquals(listOf("Save", "Cancel"), events)
    }

    @Test
    fun listDialogReportsTheTappedItemAndATapOnThePanelDoesNotDismiss() {
        val ui = ComposeHarness {
            COUITheme {
                ListDialogContentLayout(
                    show = true,
                    items = listOf(ListDialogItem("Share"), ListDialogItem("Rename", summary = "Keeps the file")),
                    onItemClick = { events += "item $it" },
                    popupHost = inPlace,
                    title = "File",
                    negative = DialogButtonBarAction("Close") { events += "Close" },
                    onDismissRequest = { events += "dismiss" },
                )
            }
        }
        // Half a second lets the dialog finish opening before the taps.
        ui.advance(500)
        // A tap on the panel's title stays on the panel.
        ui.drag("File")
        // Rename is the second item, so onItemClick receives index 1; onDismissRequest is never
        // recorded.
        ui.drag("Rename")
        ui.drag("Close")
        assertEquals(listOf("item 1", "Close"), events)
    }

    @Test
    fun choiceDialogReportsThePickAndShowsItSelected() {
        // picked is Compose state, so checked reads it and the rows recompose when onItemClick
        // changes it.
        var picked by mutableIntStateOf(0)
        val ui = ComposeHarness {
            COUITheme {
                ChoiceDialogContentLayout(
                    show = true,
                    items = listOf(ListDialogItem("Light"), ListDialogItem("Dark"), ListDialogItem("Auto", enabled = false)),
                    checked = { it == picked },
                    multiChoice = false,
                    onItemClick = { picked = it },
                    popupHost = inPlace,
                    title = "Theme",
                )
            }
        }
        ui.advance(500)
        // Auto is disabled, so this tap leaves picked at 0.
        ui.drag("Auto")
        ui.drag("Dark")
        ui.advance(500)
        assertEquals(1, picked)
        // The rows' Selected values, in drawing order, show Dark alone selected after the pick.
        assertEquals(listOf(false, true, false), ui.values(SemanticsProperties.Selected))
    }

    @Test
    fun userStatementButtonsCallBack() {
        val ui = ComposeHarness {
            COUITheme {
                UserStatementDialogContent(
                    onConfirm = { events += "agree" }, onExit = { events += "exit" }, logo = null, title = "Welcome",
                    appName = "Reader", appMessage = "Reads the blog", listItems = emptyList(), onListItemClick = null,
                    statement = AnnotatedString("We store nothing."), protocolText = null, confirmText = "Agree",
                    exitText = "Exit", customContent = null,
                )
            }
        }
        // With the optional parts null, each button's callback is recorded in tap order.
        ui.drag("Agree")
        ui.drag("Exit")
        assertEquals(listOf("agree", "exit"), events)
    }

    @Test
    fun individualStatementConfirmsOnlyTheCheckedItems() {
        val items = listOf(StatementPrivacyItem("Location"), StatementPrivacyItem("Contacts", "To find friends"))
        val confirmed = mutableListOf<List<StatementPrivacyItem>>()
        val ui = ComposeHarness {
            COUITheme {
                IndividualStatementDialogContent(
                    show = true, onConfirm = { confirmed += it }, onExit = { events += "exit" }, title = "Permissions",
                    statement = AnnotatedString("Pick what you share."), privacyItems = items, confirmText = "OK", exitText = "Not now",
                )
            }
        }
        // Nothing is checked yet, so OK does not call onConfirm.
        ui.drag("OK")
        assertTrue(confirmed.isEmpty())
        // Tapping the Contacts row checks it; show stays true, so the panel is still there for the
        // next taps.
        ui.drag("Contacts")
        ui.drag("OK")
        ui.drag("Not now")
        // onConfirm ran once, with Contacts alone, and Not now called onExit.
        assertEquals(listOf(listOf(items[1])), confirmed)
        assertEquals(listOf("exit"), events)
    }

    @Test
    fun dropdownDialogRunsThePickedItemAndCloses() {
        var show by mutableStateOf(true)
        val ui = ComposeHarness {
            COUITheme {
                OverlayDropdownDialog(
                    entry = DropdownEntry(listOf("Small", "Medium", "Large").mapIndexed { i, size -> DropdownItem(size, onClick = { events += "pick $i" }) }),
                    title = "Text size", dialogButtonString = "Cancel", show = show,
                    onDismiss = { events += "dismiss"; show = false }, onDismissFinished = { events += "gone" },
                    dropdownColors = io.github.dortalor.coui.kmp.basic.DropdownDefaults.dropdownColors(),
                )
            }
        }
        ui.advance(500)
        // Large is index 2, so its onClick fires first. Then onDismiss clears show, and the second
        // of advance lets the hide finish and call onDismissFinished.
        ui.drag("Large")
        ui.advance(1000)
        assertEquals(listOf("pick 2", "dismiss", "gone"), events)
        // Medium, one of the entries, is gone from the semantics tree once the dialog has hidden.
        assertTrue(ui.texts().toString(), "Medium" !in ui.texts())
    }
}
