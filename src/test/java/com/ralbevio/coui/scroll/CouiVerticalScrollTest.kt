package com.ralbevio.coui.scroll

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.frames
import com.ralbevio.coui.idle
import com.ralbevio.coui.node
import com.ralbevio.coui.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CouiVerticalScrollTest {
    @Test
    fun aPullPastTheTopStretchesAndSpringsBackADragScrollsTheContentAndAFlingRunsPastTheEdge() {
        val state = ScrollState(0)
        lateinit var effect: CouiOverscrollEffect
        val activity = compose {
            effect = rememberCouiOverscrollEffect(hapticFeedbackEnabled = false)
            Column(Modifier.size(200.dp, 300.dp).couiVerticalScroll(state, overscrollEffect = effect)) {
                repeat(30) { BasicText("Row $it", Modifier.height(40.dp)) }
            }
        }
        // Pulled down at the top, the content follows the finger by less than the drag and returns.
        val lift = activity.swipe("Row 2", 0f, 200f, lift = false)
        assertEquals(0, state.value)
        assertTrue(effect.offset > 0f && effect.offset < 200f)
        frames(0)
        assertEquals(effect.offset, activity.node("Row 0").boundsInRoot.top, 1f)
        lift()
        frames(2000)
        assertEquals(0f, effect.offset)
        // A drag upward scrolls the content by the distance past the touch slop.
        activity.swipe("Row 4", 0f, -200f)
        assertTrue(state.value > 150)
        assertEquals(0f, effect.offset)
        // A fling that still has speed at an edge carries the content past it and back.
        var furthest = 0f
        val watch = Snapshot.registerApplyObserver { _, _ -> furthest = maxOf(furthest, -effect.offset) }
        assertTrue(effect.absorbFling(-3000f))
        frames(3000)
        watch.dispose()
        idle()
        assertTrue(furthest > 10f)
        assertEquals(0f, effect.offset)
    }
}
