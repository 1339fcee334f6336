package io.github.dortalor.coui.kmp

import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.basic.DropdownImpl
import io.github.dortalor.coui.kmp.basic.FloatingToolbar
import io.github.dortalor.coui.kmp.basic.FloatingToolbarItem
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DropdownTest {
    @Test
    fun pickedRowReportsItsIndex() {
        val options = listOf("Apple", "Banana", "Cherry")
        var selected by mutableIntStateOf(0)
        val picks = mutableListOf<Int>()
        val ui = ComposeHarness {
            COUITheme {
                Column {
                    options.forEachIndexed { i, option ->
                        DropdownImpl(text = option, optionSize = options.size, isSelected = selected == i, index = i, onSelectedIndexChange = { picks += it; selected = it })
                    }
                }
            }
        }
        ui.drag("Cherry")
        ui.drag("Banana")
        assertEquals(listOf(2, 1), picks)
        assertEquals(1, selected)
    }

    @Test
    fun toolbarOverflowOpensItsDropdownAndAPickedEntryFiresAndCloses() {
        // The popup follows its anchor on every frame: frames must wait for the clock, or idling never ends.
        ShadowChoreographer.setPaused(true)
        val fired = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme { FloatingToolbar(items = (1..9).map { n -> FloatingToolbarItem(onClick = { fired += "I$n" }, title = "I$n") }) }
        }
        ui.advance(500)
        // I9 doesn't fit: the toolbar keeps it composed but unplaced, and the popup isn't open.
        assertEquals(1, ui.texts().count { it == "I9" })
        ui.drag("More")
        ui.advance(500)
        assertEquals(2, ui.texts().count { it == "I9" })
        ui.drag("I9")
        ui.advance(500)
        assertEquals(listOf("I9"), fired)
        assertEquals(1, ui.texts().count { it == "I9" })
    }

    /** Frames run freely again, and the one still waiting for the clock runs now, so the next test's frames aren't held up. */
    @After
    fun framesRunFreelyAgain() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
