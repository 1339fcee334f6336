/*
 * Builds a three-item navigation bar whose selection lives in test state, with a badge of 7 on the
 * last item only. It checks that every label and the badge text are shown. It then taps Library
 * and expects the bar to report index 1 once, with the selection moving there through the
 * callback.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.basic.NavigationBar
import io.github.dortalor.coui.kmp.basic.NavigationBarItem
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.ArrowRight
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationBarTest {
    @Test
    fun tappedItemIsReportedAndLabelsAndBadgeShow() {
        val taps = mutableListOf<Int>()
        var selected by mutableIntStateOf(0)
        val labels = listOf("Home", "Library", "Profile")
        val ui = ComposeHarness {
            COUITheme {
                NavigationBar(color = Color.White, showDivider = false) {
                    labels.forEachIndexed { index, label ->
                        NavigationBarItem(
                            selected = selected == index,
                            onClick = { taps += index; selected = index },
                            icon = COUIIcons.Basic.ArrowRight,
                            label = label,
                            badge = if (index == 2) 7 else null,
                        )
                    }
                }
            }
        }
        // The badge count is rendered as the text 7, so it is looked up together with the labels.
        assertTrue(ui.texts().toString(), ui.texts().containsAll(labels + "7"))
        ui.drag("Library")
        // One entry: the tap reached only Library's callback, carrying its index from
        // forEachIndexed.
        assertEquals(listOf(1), taps)
        // selected is written only by onClick, so this shows the tap went through the callback.
        assertEquals(1, selected)
    }
}
