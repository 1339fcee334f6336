/*
 * Tests that ChipTabRow reports a tapped chip's key, marks it selected, ignores a tap on the chip
 * that is already selected, and scrolls when its chips are wider than the screen. The selection is
 * plain snapshot state outside the composition, so the change callback both records the key and
 * writes it back, and the row recomposes with the new selection. A full-size box registered as the
 * backdrop's source sits behind the row, and the same backdrop object is passed to ChipTabRow.
 */
package com.ralbevio.coui.chip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.allNodes
import com.ralbevio.coui.compose
import com.ralbevio.coui.labelled
import com.ralbevio.coui.node
import com.ralbevio.coui.swipe
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChipTabRowTest {
    @Test
    fun aTappedChipIsReportedAndSelectedAndAWideRowScrolls() {
        // Records each key that onSelectedKeyChange receives, in order, so any repeated report
        // would show up.
        val picked = mutableListOf<Any?>()
        // Starts at "all", which is the key of the first item, because keys are the lowercased
        // labels.
        var selected by mutableStateOf<Any?>("all")
        val labels = listOf("All", "Kotlin", "Compose", "Android", "Robolectric", "Gradle", "Maven", "Testing")
        val activity = compose {
            CouiTheme(darkTheme = false) {
                val backdrop = rememberCouiBackdrop()
                Box(Modifier.fillMaxSize()) {
                    Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                    ChipTabRow(
                        modifier = Modifier.fillMaxWidth(),
                        items = labels.map { CouiChipTabItem(it.lowercase(), it) },
                        selectedKey = selected,
                        onSelectedKeyChange = { picked += it; selected = it },
                        backdrop = backdrop,
                    )
                }
            }
        }
        activity.tap("Compose")
        assertEquals(listOf<Any?>("compose"), picked)
        // Uses the merged tree so that the chip's label and its Selected flag sit on one node;
        // `.second` is the node in each pair.
        val chip = allNodes(merged = true).first { it.second.labelled("Compose") }.second
        // Selected becomes true only because the callback wrote `selected`; the row takes it from
        // selectedKey.
        assertEquals(true, chip.config.getOrNull(SemanticsProperties.Selected))
        // Tapping the selected chip again reports nothing.
        activity.tap("Compose")
        assertEquals(listOf<Any?>("compose"), picked)
        // The row is wider than the screen: a drag to the left brings later chips in.
        val before = activity.node("Robolectric").boundsInRoot.left
        // Drags 300 px to the left, starting on the "Android" chip.
        activity.swipe("Android", -300f, 0f)
        // Waits 2000 ms so that the drag, and any motion after it, has finished before bounds are
        // read again.
        idle(2000)
        assertTrue(activity.node("Robolectric").boundsInRoot.left < before)
    }
}
