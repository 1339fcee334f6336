/*
 * Tests that NavigationBar reports a tapped item's index through onSelection and that its two side
 * actions call their own onClick. dock() builds the bar over a full-size backdrop source with
 * three items, a Profile action on the left and a Search action on the right in the colored style;
 * `dark` is passed to the theme, the bar and that style together. Selections and action clicks go
 * into separate lists, so a tap on one kind must not show up in the other.
 */
package com.ralbevio.coui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.squareIcon
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationBarTest {
    /**
     * Indices passed to onSelection.
     */
    private val selections = mutableListOf<Int>()
    /**
     * Labels of the side actions, in the order they were clicked.
     */
    private val clicks = mutableListOf<String>()

    /**
     * Builds the same bar for either theme, so the same checks can run light or dark.
     */
    private fun dock(dark: Boolean) = compose {
        CouiTheme(dark) {
            val backdrop = rememberCouiBackdrop()
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                NavigationBar(
                    backdrop = backdrop,
                    items = listOf("Home", "Library", "Projects").map { CouiNavigationItem(it, squareIcon) },
                    selectedIndex = 0,
                    dark = dark,
                    leftAction = CouiNavigationBarAction(squareIcon, "Profile", { clicks += "Profile" }),
                    rightAction = CouiNavigationBarAction(
                        squareIcon,
                        "Search",
                        { clicks += "Search" },
                        style = CouiNavigationBarDefaults.coloredActionStyle(dark = dark),
                    ),
                    onSelection = { selections += it },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    @Test
    fun tappedItemReachesOnSelectionAndActionsFireOnClick() {
        val activity = dock(dark = false)
        activity.tap("Library")
        activity.tap("Search")
        activity.tap("Profile")
        // "Library" is index 1; the two action taps add nothing here.
        assertEquals(listOf(1), selections)
        // The actions fire in tap order: Search, then Profile.
        assertEquals(listOf("Search", "Profile"), clicks)
    }
}
