/*
 * Tests FloatingToolbar with nine actions: a visible action reports its key, items that do not fit
 * the window are only reachable through "More", and picking one of those items reports its key and
 * closes the menu. All items share one onItemClick, which appends the item's Int key, so a tap
 * from the bar and a tap from the overflow menu end up in the same list. The toolbar sits at the
 * bottom center over a full-size backdrop source, and the same backdrop object is passed to it.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.frames
import com.ralbevio.coui.idle
import com.ralbevio.coui.shown
import com.ralbevio.coui.squareIcon
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FloatingToolbarTest {
    @Test
    fun actionsCallBackAndMoreOpensTheItemsThatDoNotFit() {
        // Keys in click order; listOf(1, 9) at the end shows one click from the bar, then one from
        // the menu.
        val clicked = mutableListOf<Int>()
        val activity = compose {
            CouiTheme(false) {
                val backdrop = rememberCouiBackdrop()
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                    Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                    FloatingToolbar(
                        items = (1..9).map { CouiFloatingToolbarItem(it, "Action $it", squareIcon) },
                        onItemClick = { clicked += it },
                        backdrop = backdrop,
                    )
                }
            }
        }
        activity.tap("Action 1")
        assertEquals(listOf(1), clicked)
        // Only the items that fit the window show as buttons; the rest wait behind "More".
        assertFalse(shown("Action 9"))
        activity.tap("More")
        // Waits so that the menu opened by "More" has time to appear.
        idle(1000)
        // The menu's popup is placed once the toolbar's window lays out the button it hangs from.
        frames(0)
        idle(1000)
        assertTrue(shown("Action 9"))
        activity.tap("Action 9")
        idle(1000)
        // The overflow item reports its own key through the same onItemClick as the bar's buttons.
        assertEquals(listOf(1, 9), clicked)
        // After the pick, the overflow item is no longer shown.
        assertFalse(shown("Action 9"))
    }
}
