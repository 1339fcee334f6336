package io.github.dortalor.coui.kmp

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import io.github.dortalor.coui.kmp.basic.DropdownImpl
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
