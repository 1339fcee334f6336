/*
 * Checks that floating bars route taps to the right callbacks. One test uses a toolbar whose items
 * are split into two groups. The other uses a navigation bar with a start accessory beside a
 * capsule of clickable tabs. Each callback appends a tag to a shared list, so the list's order
 * shows both which item took each tap and that no tap reached another item.
 */
package io.github.dortalor.coui.kmp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.FloatingAccessoryNavigationBar
import io.github.dortalor.coui.kmp.basic.FloatingNavigationBarAccessory
import io.github.dortalor.coui.kmp.basic.FloatingToolbar
import io.github.dortalor.coui.kmp.basic.FloatingToolbarItem
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.ArrowRight
import io.github.dortalor.coui.kmp.icon.basic.More
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloatingBarsTest {
    @Test
    fun toolbarActionsInTwoGroupsFire() {
        val fired = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme {
                FloatingToolbar(
                    items = listOf(
                        FloatingToolbarItem(onClick = { fired += "copy" }, title = "Copy"),
                        FloatingToolbarItem(onClick = { fired += "paste" }, title = "Paste"),
                        FloatingToolbarItem(onClick = { fired += "more" }, icon = COUIIcons.Basic.More, contentDescription = "Share", group = 1),
                    ),
                )
            }
        }
        // The taps go in an order unlike the declaration order, so a matching list shows each tap
        // reached its own item rather than items firing by position.
        ui.drag("Paste")
        // The third item, in group 1, has an icon and no title; the harness finds it by its
        // contentDescription, Share, and its callback records more.
        ui.drag("Share")
        ui.drag("Copy")
        assertEquals(listOf("paste", "more", "copy"), fired)
    }

    @Test
    fun barItemsAndTheStartAccessoryTakeTaps() {
        val fired = mutableListOf<String>()
        val ui = ComposeHarness {
            COUITheme {
                FloatingAccessoryNavigationBar(
                    startAccessory = {
                        FloatingNavigationBarAccessory(onClick = { fired += "back" }, icon = COUIIcons.Basic.ArrowRight, contentDescription = "Back")
                    },
                ) {
                    listOf("Home", "Saved").forEach { tab ->
                        Text(tab, Modifier.clickable { fired += tab }.padding(16.dp))
                    }
                }
            }
        }
        // A second of clock time settles layout before any bounds are compared.
        ui.advance(1_000)
        val back = ui.bounds("Back")
        val home = ui.bounds("Home")
        // The accessory must lie wholly before the capsule: its right edge at or left of Home's
        // left edge.
        assertTrue("accessory $back before the capsule's $home", back.right <= home.left)
        ui.drag("Saved")
        ui.drag("Back")
        // The tab records its own name, Saved, and the accessory records back, in the order
        // tapped.
        assertEquals(listOf("Saved", "back"), fired)
    }
}
