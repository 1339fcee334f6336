/*
 * Tests Menu: picking a row reports its value once and closes the menu, a disabled row does
 * nothing, a tap outside dismisses, a row with children opens a sub-menu, and a long list scrolls
 * under a drag without picking anything. The helper menu() composes a Menu anchored in a 48dp box
 * 40dp from the top-left, then opens it, so every test starts with the menu shown. Opening and
 * closing go through the class's `expanded` state: the test sets it to true, and both onItemClick
 * and onDismissRequest set it back to false. picked and dismissed record the two paths separately.
 */
package com.ralbevio.coui.menu

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.compose
import com.ralbevio.coui.drag
import com.ralbevio.coui.find
import com.ralbevio.coui.idle
import com.ralbevio.coui.node
import com.ralbevio.coui.shown
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    /**
     * Item values in pick order; picks never add to `dismissed`.
     */
    private val picked = mutableListOf<String>()
    /**
     * One Unit per call to onDismissRequest, so its size counts the dismissals.
     */
    private val dismissed = mutableListOf<Unit>()
    /**
     * Snapshot state read by the composition; writes from the test recompose Menu with the new
     * expanded value.
     */
    private var expanded by mutableStateOf(false)

    /**
     * Composes with the menu closed, then the `also` block opens it after the first composition
     * has run.
     */
    private fun menu(items: List<CouiMenuItem<String>>) = compose {
        CouiTheme(darkTheme = false) {
            Box(Modifier.padding(top = 40.dp, start = 40.dp).size(48.dp)) {
                Menu(
                    expanded = expanded,
                    onDismissRequest = { dismissed += Unit; expanded = false },
                    items = items,
                    onItemClick = { item -> picked += item.value; expanded = false },
                )
            }
        }
    }.also {
        expanded = true
        // Waits for the menu to open before the test body looks for rows.
        idle(1000)
    }

    @Test
    fun pickingARowReportsItOnceAndClosesTheMenuAndAnOutsideTapDismisses() {
        val activity = menu(
            listOf(
                CouiMenuItem("copy", "Copy"),
                CouiMenuItem("paste", "Paste", dividerBefore = true),
                CouiMenuItem("cut", "Cut", enabled = false),
            ),
        )
        assertTrue(shown("Copy"))
        activity.tap("Cut")
        // "Cut" is disabled, so tapping it reports nothing.
        assertEquals(emptyList<String>(), picked)
        activity.tap("Paste")
        // The value "paste" is reported; dividerBefore does not change how the row reports.
        assertEquals(listOf("paste"), picked)
        idle(1000)
        assertFalse(shown("Copy"))
        // Closing after a pick comes from onItemClick, not onDismissRequest.
        assertEquals(emptyList<Unit>(), dismissed)
        // Opened again, a tap outside the menu (the popup fills the window) dismisses it.
        expanded = true
        idle(1000)
        // The view that holds the "Copy" row, which per the comment above covers the whole window.
        val popup = checkNotNull(find("Copy")).first.view
        val time = SystemClock.uptimeMillis()
        // The press lands 8 px in from the popup's bottom-right corner, far from the menu's anchor
        // near the top-left.
        popup.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, popup.width - 8f, popup.height - 8f, 0))
        popup.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, popup.width - 8f, popup.height - 8f, 0))
        idle(1000)
        // That one outside tap gives exactly one dismissal.
        assertEquals(listOf(Unit), dismissed)
        assertFalse(shown("Copy"))
    }

    @Test
    fun aRowWithChildrenOpensTheSubMenuWhoseRowIsReported() {
        val activity = menu(
            listOf(
                CouiMenuItem("share", "Share", children = listOf(CouiMenuItem("mail", "Mail"), CouiMenuItem("link", "Copy link"))),
                CouiMenuItem("delete", "Delete"),
            ),
        )
        // The sub-menu rows are hidden until their parent row is tapped.
        assertFalse(shown("Mail"))
        activity.tap("Share")
        idle(1000)
        assertTrue(shown("Mail"))
        // Tapping a row with children opens its sub-menu and reports nothing for the row itself.
        assertEquals(emptyList<String>(), picked)
        activity.tap("Mail")
        // A sub-menu row reports its own value through the same onItemClick.
        assertEquals(listOf("mail"), picked)
    }

    @Test
    fun aLongMenuScrollsUnderADragAndPicksNothing() {
        // Forty rows, enough that the menu must scroll.
        val activity = menu((0 until 40).map { CouiMenuItem("row$it", "Row $it") })
        val top = activity.node("Row 0").positionInRoot.y
        // Drags 300 px upward, starting on "Row 6".
        activity.drag("Row 6", 0f, -300f)
        idle(1000)
        // Row 0 moving up by more than 200 px shows that the drag scrolled the list rather than
        // being lost.
        assertTrue(activity.node("Row 0").positionInRoot.y < top - 200f)
        // A drag that starts on a row picks nothing.
        assertEquals(emptyList<String>(), picked)
        // Closes the menu and waits, so the test ends with no popup still animating.
        expanded = false
        idle(1000)
    }
}
