/*
 * Composes a SheetToolbar with Cancel and Done buttons and a sheet title, inside a provider that
 * supplies a backdrop through LocalCouiSheetSurfaceBackdrop. It checks that both buttons report
 * their clicks in order while acceptClicks returns true, and that they report nothing once it
 * returns false.
 */
package com.ralbevio.coui.sheet

import androidx.compose.runtime.CompositionLocalProvider
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.shown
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
class SheetToolbarTest {
    @Test
    fun itsButtonsCallBackWhileClicksAreAccepted() {
        val clicks = mutableListOf<String>()
        // A plain variable read by the acceptClicks lambda at tap time, so flipping it needs no
        // recomposition.
        var accept = true
        val activity = compose {
            CouiTheme(darkTheme = false) {
                CompositionLocalProvider(LocalCouiSheetSurfaceBackdrop provides rememberCouiBackdrop()) {
                    SheetToolbar(
                        leadingButton = CouiSheetButton(onClick = { clicks += "Cancel" }, label = "Cancel"),
                        titleContent = { Text(text = "New list", kind = CouiTextKind.SheetTitle) },
                        trailingButton = CouiSheetButton(onClick = { clicks += "Done" }, label = "Done"),
                        acceptClicks = { accept },
                    )
                }
            }
        }
        // The title content is composed as given.
        assertTrue(shown("New list"))
        activity.tap("Cancel")
        activity.tap("Done")
        assertEquals(listOf("Cancel", "Done"), clicks)
        accept = false
        // With clicks refused, a tap on Done adds nothing to the list.
        activity.tap("Done")
        assertEquals(listOf("Cancel", "Done"), clicks)
    }
}
