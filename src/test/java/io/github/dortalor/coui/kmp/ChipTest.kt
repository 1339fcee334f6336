/*
 * Taps chips in a single-selection ChipGroup whose selection is required, and checks where the
 * selection moves.
 */
package io.github.dortalor.coui.kmp

import io.github.dortalor.coui.kmp.basic.Chip
import io.github.dortalor.coui.kmp.basic.ChipGroup
import io.github.dortalor.coui.kmp.basic.ChipGroupState
import io.github.dortalor.coui.kmp.basic.rememberChipGroupState
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChipTest {
    @Test
    fun tappingChipsOfASingleSelectionGroupMovesTheSelection() {
        // state is assigned during composition, which ComposeHarness runs before it returns, so
        // the test can read it right after construction.
        lateinit var state: ChipGroupState
        val ui = ComposeHarness {
            COUITheme {
                // Index 0, All, starts selected.
                state = rememberChipGroupState(singleSelection = true, selectionRequired = true, initialSelection = setOf(0))
                ChipGroup(state = state) {
                    listOf("All", "News", "Sport").forEachIndexed { i, label ->
                        Chip(selected = state.isSelected(i), onClick = { state.toggle(i) }, label = label)
                    }
                }
            }
        }
        ui.drag("Sport")
        assertEquals(setOf(2), state.selection)
        // Tapping the only selected chip again leaves it selected, as the group was built with
        // selectionRequired.
        ui.drag("Sport")
        assertEquals(setOf(2), state.selection)
        ui.drag("News")
        assertEquals(setOf(1), state.selection)
    }
}
