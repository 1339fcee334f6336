/*
 * Tests Scaffold with a 56dp top bar: content padded by the Scaffold starts below the bar, a Group
 * lays out its title, items and footer from top to bottom, and only an Item given onClick reports
 * taps. The padding from the content lambda is applied to the Column, and that is what moves the
 * Group below the bar. Layout is checked through node bounds in root pixels, and clicks are
 * recorded by label.
 */
package com.ralbevio.coui.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.node
import com.ralbevio.coui.tap
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.Text
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScaffoldTest {
    @Test
    fun contentStartsBelowTheTopBarAndAnItemReportsItsClick() {
        val clicks = mutableListOf<String>()
        val activity = compose {
            CouiTheme(darkTheme = false) {
                Scaffold(
                    topBar = {
                        Box(Modifier.fillMaxWidth().height(56.dp)) { Text(text = "Settings", kind = CouiTextKind.TopBar) }
                    },
                ) { padding ->
                    Column(Modifier.padding(padding)) {
                        // The Group's title and footer become nodes labelled "Account" and "Synced
                        // daily", which the layout checks use.
                        Group(title = "Account", footer = "Synced daily") {
                            // Only this item has onClick; "Storage" has none, so a tap on it
                            // records nothing.
                            Item(title = { Text(text = "Sign in", kind = CouiTextKind.ItemTitle) }, onClick = { clicks += "Sign in" })
                            Divider()
                            // Its summary, "2 GB used", is the item the footer must sit below.
                            Item(
                                title = { Text(text = "Storage", kind = CouiTextKind.ItemTitle) },
                                summary = { Text(text = "2 GB used", kind = CouiTextKind.ItemSummary) },
                            )
                        }
                    }
                }
            }
        }
        // Converts the bar height to pixels to match boundsInRoot; for example, at density 2 it is
        // 112 px.
        val barBottom = 56 * activity.resources.displayMetrics.density
        // The title starting at or below the bar's bottom edge shows that the padding from
        // Scaffold included the bar.
        assertTrue(activity.node("Account").boundsInRoot.top >= barBottom)
        // The footer starts below the bottom of the last item's summary.
        assertTrue(activity.node("Synced daily").boundsInRoot.top > activity.node("2 GB used").boundsInRoot.bottom)
        activity.tap("Storage")
        // Only "Sign in" is recorded, so the earlier tap on "Storage" reported nothing.
        activity.tap("Sign in")
        assertEquals(listOf("Sign in"), clicks)
    }
}
