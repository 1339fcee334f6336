/*
 * Drives three overlay menus through open, pick and dismiss, recording each callback as a tag so
 * the asserted list shows the order of events. The list popup and the dropdown are shown through a
 * mutable flag that their dismiss callbacks reset. The context menu opens from a long press on its
 * anchor. That test pauses the Choreographer so frames wait for the test clock, and the @After
 * method unpauses it and drains the pending frame.
 */
package io.github.dortalor.coui.kmp

import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.DropdownDefaults
import io.github.dortalor.coui.kmp.basic.DropdownEntry
import io.github.dortalor.coui.kmp.basic.DropdownItem
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.menu.WindowContextMenu
import io.github.dortalor.coui.kmp.overlay.OverlayListPopup
import io.github.dortalor.coui.kmp.popup.OverlayDropdownPopup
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
class PopupTest {
    /**
     * JUnit makes a new instance for each test, so the list starts empty every time.
     */
    private val events = mutableListOf<String>()
    /**
     * Snapshot state read in composition; writing it from the test or from a dismiss callback
     * shows or hides the popup.
     */
    private var show by mutableStateOf(false)

    @Test
    fun listPopupOpensBelowItsAnchorAndOnlyAnOutsideTapAsksToDismiss() {
        val ui = ComposeHarness {
            COUITheme {
                Box(Modifier.padding(top = 40.dp)) {
                    Text("Anchor")
                    OverlayListPopup(show = show, onDismissRequest = { events += "dismiss"; show = false }, onDismissFinished = { events += "gone" }) {
                        Text("Copy")
                    }
                }
            }
        }
        assertTrue("Copy" !in ui.texts())
        // Opening takes effect through recomposition once the clock advances.
        show = true
        ui.advance(500)
        // A layout pass runs before the popup's bounds are compared.
        ui.layOut()
        // The popup opens below its anchor: its top is at or under the anchor's bottom.
        assertTrue(ui.bounds("Copy").top >= ui.bounds("Anchor").bottom)
        ui.drag("Copy")
        // A tap inside the popup requests nothing, neither dismiss nor finished.
        assertEquals(emptyList<String>(), events)
        // The tap lands 300 px below Copy, outside the popup.
        ui.tapBeside("Copy", dx = 0f, dy = 300f)
        ui.advance(500)
        // dismiss comes from the request, then gone once the popup has finished closing, in that
        // order.
        assertEquals(listOf("dismiss", "gone"), events)
        assertTrue("Copy" !in ui.texts())
    }

    @Test
    fun dropdownPopupRunsThePickedItemAndCloses() {
        // show is set before composition, so the dropdown is open from the first frame.
        show = true
        val ui = ComposeHarness {
            COUITheme {
                Box {
                    Text("Edit")
                    OverlayDropdownPopup(
                        entry = DropdownEntry(listOf("Cut", "Copy", "Paste").mapIndexed { i, action -> DropdownItem(action, onClick = { events += "pick $i" }) }),
                        show = show, onDismiss = { events += "dismiss"; show = false }, onDismissFinished = {}, maxHeight = null,
                        dropdownColors = DropdownDefaults.dropdownColors(), renderInRootScaffold = true,
                    )
                }
            }
        }
        ui.advance(500)
        ui.layOut()
        // Paste is index 2 of Cut, Copy, Paste.
        ui.drag("Paste")
        ui.advance(500)
        // The picked item runs first, then the dropdown asks to dismiss, and that callback resets
        // show.
        assertEquals(listOf("pick 2", "dismiss"), events)
        assertTrue("Cut" !in ui.texts())
    }

    @Test
    fun contextMenuOpensOnALongPressAndItsItemFires() {
        // The menu's popup follows its anchor on every frame: frames must wait for the clock, or idling never ends.
        ShadowChoreographer.setPaused(true)
        val ui = ComposeHarness {
            COUITheme {
                WindowContextMenu(
                    entries = listOf(DropdownEntry(listOf(DropdownItem("Pin", onClick = { events += "pin" }), DropdownItem("Delete", alert = true, onClick = { events += "delete" })))),
                    onExpandedChange = { events += "expanded $it" },
                ) { Text("Note") }
            }
        }
        // Lets the first frames run before the anchor is touched.
        ui.advance(100)
        ui.drag("Note")
        ui.advance(500)
        // A short tap does not open the menu.
        assertTrue("Delete" !in ui.texts())
        // Holding for 800 ms before release makes a long press, which opens the menu and reports
        // expanded true.
        ui.drag("Note", beforeUp = { ui.advanceReal(800) })
        ui.advance(500)
        ui.drag("Delete")
        ui.advance(500)
        // The item runs before the menu reports that it has collapsed.
        assertEquals(listOf("expanded true", "delete", "expanded false"), events)
        assertTrue("Delete" !in ui.texts())
    }

    /** Frames run freely again, and the one still waiting for the clock runs now, so the next test's frames aren't held up. */
    @After
    fun framesRunFreelyAgain() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
