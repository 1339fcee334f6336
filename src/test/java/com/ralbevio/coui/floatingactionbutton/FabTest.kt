/*
 * Tests that a Fab placed over a backdrop calls onClick once for a single tap. The full-size box
 * behind it is registered as the backdrop source, and the same backdrop object goes to the Fab.
 * The Fab's content is an icon described as "Add", and that description is the label the tap looks
 * up.
 */
package com.ralbevio.coui.floatingactionbutton

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.squareIcon
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiIcon
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FabTest {
    @Test
    fun tapCallsOnClick() {
        // Counter captured by the onClick lambda; exactly 1 shows that one tap gives one click.
        var clicks = 0
        val activity = compose {
            CouiTheme(false) {
                val backdrop = rememberCouiBackdrop()
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // Source box matches the parent's size and sits behind the Fab, which is
                    // centered in the same Box.
                    Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                    Fab(backdrop = backdrop, onClick = { clicks++ }) {
                        CouiIcon(Modifier, squareIcon, "Add", CouiFabDefaults.contentColor)
                    }
                }
            }
        }
        activity.tap("Add")
        assertEquals(1, clicks)
    }
}
