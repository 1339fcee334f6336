package io.github.dortalor.coui.kmp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import io.github.dortalor.coui.kmp.basic.NavigationRail
import io.github.dortalor.coui.kmp.basic.NavigationRailItem
import io.github.dortalor.coui.kmp.basic.SideNavigationBar
import io.github.dortalor.coui.kmp.basic.SideNavigationBarState
import io.github.dortalor.coui.kmp.basic.SidePaneLayout
import io.github.dortalor.coui.kmp.basic.SidePaneState
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.basic.rememberSideNavigationBarState
import io.github.dortalor.coui.kmp.basic.rememberSidePaneState
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.ArrowRight
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SideNavigationTest {
    @Test
    fun toggleSlidesThePaneInAndATapOnTheMaskClosesIt() {
        lateinit var state: SidePaneState
        val ui = ComposeHarness {
            COUITheme {
                state = rememberSidePaneState(initialOpen = false)
                SidePaneLayout(pane = { Text("Folders") }, state = state, coverStyle = true) {
                    Box(Modifier.fillMaxSize()) { Text("Mail body", Modifier.align(Alignment.CenterEnd)) }
                }
            }
        }
        assertTrue(ui.bounds("Folders").right <= 0f)
        ui.drag("Shrink and expand button")
        ui.advance(1_000)
        assertTrue(state.isOpen)
        assertTrue(ui.bounds("Folders").left >= 0f)
        ui.drag("Mail body")
        ui.advance(1_000)
        assertFalse(state.isOpen)
        assertTrue(ui.bounds("Folders").right <= 0f)
    }

    @Test
    fun railItemTappedInTheDrawerIsSelectedAndTheScrimClosesTheDrawer() {
        lateinit var state: SideNavigationBarState
        var selected by mutableIntStateOf(0)
        val ui = ComposeHarness {
            COUITheme {
                state = rememberSideNavigationBarState(initialOpen = true)
                SideNavigationBar(
                    state = state,
                    drawerContent = {
                        NavigationRail(showDivider = false, defaultWindowInsetsPadding = false) {
                            listOf("Inbox", "Sent").forEachIndexed { i, label ->
                                NavigationRailItem(selected = selected == i, onClick = { selected = i }, icon = COUIIcons.Basic.ArrowRight, label = label)
                            }
                        }
                    },
                ) { Box(Modifier.fillMaxSize()) { Text("Page", Modifier.align(Alignment.CenterEnd)) } }
            }
        }
        ui.drag("Sent")
        assertEquals(1, selected)
        ui.drag("Page")
        ui.advance(1_000)
        assertFalse(state.isOpen())
        assertTrue(ui.bounds("Sent").right <= 0f)
    }
}
