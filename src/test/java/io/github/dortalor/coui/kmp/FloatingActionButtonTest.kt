/*
 * Drives an expandable floating action button through one cycle: the root button, found by its
 * "Add" description, opens the menu, the Share item fires its own callback, and a second tap on
 * the root closes it. The expanded flag lives in test state and changes only through
 * onExpandedChange. Each assertion on it therefore checks what the button reported.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.basic.ExpandableFloatingActionButton
import io.github.dortalor.coui.kmp.basic.FloatingActionButtonItem
import io.github.dortalor.coui.kmp.basic.Icon
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.ArrowRight
import io.github.dortalor.coui.kmp.icon.basic.More
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloatingActionButtonTest {
    @Test
    fun rootButtonExpandsTheMenuAndAnItemFires() {
        var expanded by mutableStateOf(false)
        val fired = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme {
                ExpandableFloatingActionButton(
                    expanded = expanded,
                    onExpandedChange = { expanded = it },
                    items = listOf(
                        FloatingActionButtonItem(icon = { Icon(COUIIcons.Basic.ArrowRight, null) }, onClick = { fired += "share" }, label = "Share"),
                        FloatingActionButtonItem(icon = { Icon(COUIIcons.Basic.More, null) }, onClick = { fired += "more" }, label = "More"),
                    ),
                ) { Icon(COUIIcons.Basic.More, contentDescription = "Add") }
            }
        }
        // While collapsed, the item labels are not among the composed texts.
        assertFalse("Share" in ui.texts())
        ui.drag("Add")
        // Lets 800 ms pass so the expansion has settled before the labels are read.
        ui.advanceReal(800)
        assertTrue(expanded)
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("Share", "More")))
        ui.drag("Share")
        // Exactly one entry: tapping Share did not also trigger More.
        assertEquals(listOf("share"), fired)
        ui.drag("Add")
        // A second tap on the root reports false, which collapses the menu.
        assertFalse(expanded)
    }
}
