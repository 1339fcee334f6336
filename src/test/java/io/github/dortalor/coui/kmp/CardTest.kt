/*
 * Checks three things: a clickable Card reports taps, CardListGroup rows show their titles and
 * summaries and report which one was tapped, and a BadgeBox shows its count above its content.
 */
package io.github.dortalor.coui.kmp

import io.github.dortalor.coui.kmp.basic.BadgeBox
import io.github.dortalor.coui.kmp.basic.Badge
import io.github.dortalor.coui.kmp.basic.BasicComponent
import io.github.dortalor.coui.kmp.basic.Card
import io.github.dortalor.coui.kmp.basic.CardListGroup
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardTest {
    @Test
    fun tappedCardCallsBack() {
        var taps = 0
        // taps is a local var that the click lambda captures, so the assertion sees the increment
        // made during the tap.
        val ui = ComposeHarness { COUITheme { Card(onClick = { taps++ }) { Text("Weather") } } }
        ui.drag("Weather")
        assertEquals(1, taps)
    }

    @Test
    fun rowsOfACardListGroupShowAndReportTheirTaps() {
        val opened = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme {
                Card {
                    CardListGroup {
                        // Each row is keyed by its name and records that name when tapped; both
                        // rows share the summary "On", which containsAll also finds.
                        listOf("Wi-Fi", "Bluetooth").forEach { name ->
                            item(key = name) { BasicComponent(title = name, summary = "On", onClick = { opened += name }) }
                        }
                    }
                }
            }
        }
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("Wi-Fi", "Bluetooth", "On")))
        ui.drag("Bluetooth")
        assertEquals(listOf("Bluetooth"), opened)
    }

    @Test
    fun badgeBoxShowsTheCountOverItsContent() {
        val ui = ComposeHarness { COUITheme { BadgeBox(badge = { Badge(count = 5) }) { Text("Inbox") } } }
        // containsAll ignores order, so the count may come before or after the content in the
        // tree.
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("Inbox", "5")))
        // The badge rides over the content's top edge.
        assertTrue(ui.bounds("5").top < ui.bounds("Inbox").top)
    }
}
