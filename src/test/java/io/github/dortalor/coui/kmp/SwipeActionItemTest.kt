package io.github.dortalor.coui.kmp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.SwipeAction
import io.github.dortalor.coui.kmp.basic.SwipeActionItem
import io.github.dortalor.coui.kmp.basic.SwipeActionItemState
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.rememberSwipeActionItemState
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwipeActionItemTest {
    @Test
    fun swipeRevealsTheActionsAndATapOnOneFiresIt() {
        val fired = mutableListOf<Int>()
        lateinit var state: SwipeActionItemState
        val ui = ComposeHarness {
            COUITheme {
                state = rememberSwipeActionItemState()
                SwipeActionItem(
                    actions = listOf(SwipeAction(label = "Pin"), SwipeAction(label = "Archive")),
                    onActionClick = { fired += it },
                    modifier = Modifier.fillMaxWidth(),
                    state = state,
                ) { Text("Message from Ann", Modifier.fillMaxWidth().height(64.dp)) }
            }
        }
        val row = ui.bounds("Message from Ann")
        ui.drag("Message from Ann", dx = -row.width * 0.6f, steps = 8)
        ui.advance(1_000)
        assertTrue("revealed ${state.revealOffset} of ${state.menuWidth}", state.menuWidth > 0f && state.revealOffset == state.menuWidth)
        assertTrue(ui.bounds("Archive").left >= ui.bounds("Message from Ann").right)
        ui.drag("Archive")
        assertEquals(listOf(1), fired)
    }
}
