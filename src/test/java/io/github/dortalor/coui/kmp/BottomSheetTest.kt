/*
 * Drives OverlayBottomSheet through ComposeHarness with a real drag and a Back press, checking the
 * callbacks it fires and that its content leaves the semantics tree. It also calls
 * resolveSettleTarget directly with fixed numbers. The show flag is Compose state that the dismiss
 * callback clears, so the sheet hides only after it asks to and the test's callback agrees.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.layout.PanelState
import io.github.dortalor.coui.kmp.layout.SheetGeometry
import io.github.dortalor.coui.kmp.layout.resolveSettleTarget
import io.github.dortalor.coui.kmp.overlay.OverlayBottomSheet
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BottomSheetTest {
    /**
     * JUnit builds a new instance for each test, so show starts true and events starts empty every
     * time.
     */
    private var show by mutableStateOf(true)
    private val events = mutableListOf<String>()

    /**
     * The second of advance lets the sheet's opening finish before any test touches it.
     */
    private fun sheet() = ComposeHarness {
        COUITheme {
            OverlayBottomSheet(
                show = show,
                title = "Sort by",
                onDismissRequest = { events += "dismiss"; show = false },
                onDismissCancel = { events += "gone" },
            ) { Text("Newest first") }
        }
    }.apply { advance(1000) }

    @Test
    fun draggedDownTheSheetAsksToDismissAndHides() {
        val ui = sheet()
        assertTrue(ui.texts().toString(), "Newest first" in ui.texts())
        // Ten moves of 30 px, 16 ms apart, pull the title down 300 px before lifting.
        ui.drag("Sort by", dy = 300f, steps = 10)
        ui.advance(1000)
        assertEquals(listOf("dismiss", "gone"), events)
        assertTrue(ui.texts().toString(), "Newest first" !in ui.texts())
    }

    @Test
    fun backAsksToDismiss() {
        val ui = sheet()
        ui.back()
        ui.advance(1000)
        assertEquals(listOf("dismiss", "gone"), events)
        assertTrue(ui.texts().toString(), "Sort by" !in ui.texts())
    }

    @Test
    fun aReleasedSheetHidesWhenFlungOrPastHalfItsHeightAndOnlyWhenItMay() {
        val geometry = SheetGeometry(windowHeightPx = 1000f, maxHeightPx = 900f, peekPx = 82f, pullUpPx = 28f, centered = false, handlePanel = false)
        fun target(offset: Float, velocity: Float, allowDismiss: Boolean = true) =
            resolveSettleTarget(geometry, 600f, offset, velocity, false, 0f, PanelState.expanded, allowDismiss)
        // With 600 as the size argument: 100 px down and slow stays expanded, and a speed of 800
        // hides it. 320 is past half of 600, so it hides at rest, but an upward fling of -800
        // keeps it expanded from there. With allowDismiss false, even 500 px at 800 stays
        // expanded.
        assertEquals(PanelState.expanded, target(offset = 100f, velocity = 100f))
        assertEquals(PanelState.hidden, target(offset = 100f, velocity = 800f))
        assertEquals(PanelState.hidden, target(offset = 320f, velocity = 0f))
        assertEquals(PanelState.expanded, target(offset = 320f, velocity = -800f))
        assertEquals(PanelState.expanded, target(offset = 500f, velocity = 800f, allowDismiss = false))
    }
}
