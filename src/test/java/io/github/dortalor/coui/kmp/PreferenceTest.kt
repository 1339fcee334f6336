/*
 * Checks five preference rows by tapping them and reading their texts and semantics. The rows are
 * an arrow row, two checkboxes of which one is disabled, a text field edited in a dialog, a
 * single-choice list in a sheet, and a category that shows a spinner while loading. Values live in
 * test state written by each row's callback, so assertions on that state check what the row
 * reported. The loading test pauses the Choreographer because the spinner keeps requesting frames,
 * and the @After method unpauses it and lets the pending frame run.
 */
package io.github.dortalor.coui.kmp

import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.preference.ArrowPreference
import io.github.dortalor.coui.kmp.preference.CheckboxPreference
import io.github.dortalor.coui.kmp.preference.EditTextPreference
import io.github.dortalor.coui.kmp.preference.ListPreference
import io.github.dortalor.coui.kmp.preference.ListPreferenceEntry
import io.github.dortalor.coui.kmp.preference.LoadingPreferenceCategory
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {
    /**
     * A new test instance gives each test an empty list of tags.
     */
    private val events = mutableListOf<String>()

    @Test
    fun arrowPreferenceRowTakesTheTap() {
        val ui = ComposeHarness {
            COUITheme { ArrowPreference(title = "Account", summary = "Signed in", onClick = { events += "open" }) }
        }
        // Tapping the summary text still reaches the row's onClick.
        ui.drag("Signed in")
        assertEquals(listOf("open"), events)
    }

    @Test
    fun checkboxPreferenceReportsTheToggledValue() {
        var checked by mutableStateOf(false)
        val ui = ComposeHarness {
            COUITheme {
                Column {
                    CheckboxPreference(title = "Sync", checked = checked, onCheckedChange = { checked = it })
                    // Disabled, with a callback that would record roaming if it ever ran.
                    CheckboxPreference(title = "Roaming", checked = false, onCheckedChange = { events += "roaming" }, enabled = false)
                }
            }
        }
        ui.drag("Sync")
        assertTrue(checked)
        // A second tap on Sync turns it off again.
        ui.drag("Sync")
        ui.drag("Roaming")
        assertEquals(false, checked)
        // The disabled Roaming row ignored its tap.
        assertTrue(events.isEmpty())
    }

    @Test
    fun editTextPreferenceCommitsTheEditedValue() {
        var name by mutableStateOf("Ann")
        val ui = ComposeHarness {
            COUITheme {
                EditTextPreference(value = name, onValueChange = { name = it }, title = "Name", positiveButtonText = "OK", negativeButtonText = "Cancel")
            }
        }
        // Tapping the current value opens the edit dialog.
        ui.drag("Ann")
        ui.advance(500)
        // Enters text through SetText; single() requires the dialog's field to be the only node
        // offering it.
        ui.values(SemanticsActions.SetText).single().action!!.invoke(AnnotatedString("Bob"))
        ui.drag("Cancel")
        ui.advance(500)
        // Cancel drops the edit, so the value stays Ann.
        assertEquals("Ann", name)
        ui.drag("Ann")
        ui.advance(500)
        ui.values(SemanticsActions.SetText).single().action!!.invoke(AnnotatedString("Bob"))
        // OK commits the edited text through onValueChange.
        ui.drag("OK")
        ui.advance(500)
        assertEquals("Bob", name)
        // The dialog has closed and the row now shows the new value.
        assertTrue(ui.texts().toString(), "OK" !in ui.texts() && "Bob" in ui.texts())
    }

    @Test
    fun listPreferencePickReportsTheIndexAndClosesTheSheet() {
        var size by mutableIntStateOf(0)
        val ui = ComposeHarness {
            COUITheme {
                ListPreference(
                    entries = listOf(ListPreferenceEntry("Small"), ListPreferenceEntry("Medium"), ListPreferenceEntry("Large", "For reading")),
                    selectedIndex = size, onSelectedIndexChange = { size = it }, title = "Text size", cancelButtonText = "Cancel",
                )
            }
        }
        // Before the sheet opens, the other entries are not shown.
        assertTrue("Medium" !in ui.texts())
        // Tapping the row's current value, Small, opens the sheet.
        ui.drag("Small")
        ui.advance(1000)
        // Large is found by its summary, For reading; picking it reports index 2.
        ui.drag("For reading")
        ui.advance(1000)
        assertEquals(2, size)
        // Once the sheet closes, only the title and the picked entry's name remain; the summary,
        // the other entries and Cancel are gone.
        assertEquals(listOf("Text size", "Large"), ui.texts())
    }

    @Test
    fun loadingCategoryShowsItsSpinnerWhileLoadingThenItsContent() {
        // The spinner never stops turning: frames must wait for the clock, or idling never ends.
        ShadowChoreographer.setPaused(true)
        // Loading starts true, so the spinner shows on first composition.
        var loading by mutableStateOf(true)
        val ui = ComposeHarness {
            COUITheme {
                LoadingPreferenceCategory(title = "Devices", loading = loading, loadingText = "Searching") { Text("3 found") }
            }
        }
        ui.advance(100)
        // While loading, the loading text replaces the content.
        assertEquals(listOf("Devices", "Searching"), ui.texts())
        // The spinner exposes one indeterminate progress range.
        assertEquals(listOf(ProgressBarRangeInfo.Indeterminate), ui.values(SemanticsProperties.ProgressBarRangeInfo))
        loading = false
        ui.advance(100)
        assertEquals(listOf("Devices", "3 found"), ui.texts())
        // With loading off, the content shows and no progress semantics remain.
        assertTrue(ui.values(SemanticsProperties.ProgressBarRangeInfo).isEmpty())
    }

    /** Frames run freely again, and the one still waiting for the clock runs now, so the next test's frames aren't held up. */
    @After
    fun framesRunFreelyAgain() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
