/*
 * Checks that a backdrop region paints what its source recorded while the source stays hidden. The
 * source fills the screen and records red over its top half and blue over its bottom half, and a
 * 100 dp strip at the bottom draws the backdrop behind itself. The decor view is drawn to a bitmap
 * twice with an idle between, then two pixels are sampled: the strip's centre must be blue, and a
 * point near the top must be the window background.
 */
package com.ralbevio.coui.backdrop

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.idle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CouiBackdropTest {
    /** The source records a red top half and a blue bottom half without showing them itself. */
    @Test
    fun regionDrawsTheRecordedSourceBehindIt() {
        // Set by onGloballyPositioned and read in drawBehind, so the strip draws nothing from the
        // backdrop until layout has placed it.
        var region: LayoutCoordinates? = null
        val activity = compose {
            val backdrop = rememberCouiBackdrop(drawSource = {
                drawRect(Color.Red, size = Size(size.width, size.height / 2))
                drawRect(Color.Blue, Offset(0f, size.height / 2))
            })
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                // matchParentSize spans the whole screen, so the blue lower half lies behind the
                // bottom-aligned strip.
                Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                Box(
                    Modifier.fillMaxWidth().height(100.dp)
                        .onGloballyPositioned { region = it }
                        .clipToBounds()
                        .drawBehind { region?.let { backdrop.draw(this, it) } },
                )
            }
        }
        val root = activity.window.decorView
        // The bitmap covers the decor view from its origin, so window coordinates from
        // boundsInWindow index it directly.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // State written by the first draw is applied here, before the second draw fills the bitmap
        // that is checked.
        idle()
        root.draw(Canvas(bitmap))
        // Drawing writes snapshot state; idling hands the apply notice on before the test ends.
        idle()
        val box = checkNotNull(region).boundsInWindow()
        assertEquals(Color.Blue.toArgb(), bitmap.getPixel(box.center.x.toInt(), box.center.y.toInt()))
        // The source itself is not shown: above the region the window background stays.
        assertEquals(0xFFFAFAFA.toInt(), bitmap.getPixel(box.center.x.toInt(), 10))
    }
}
