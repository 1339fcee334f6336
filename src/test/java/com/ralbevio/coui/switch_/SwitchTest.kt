/*
 * Composes a Switch labelled Wi-Fi whose checked state starts off and whose every change is
 * recorded. It checks that a tap and then a drag each report one change, and that a loading switch
 * reports none.
 */
package com.ralbevio.coui.switch_

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.ralbevio.coui.compose
import com.ralbevio.coui.drag
import com.ralbevio.coui.idle
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwitchTest {
    /**
     * JUnit makes a new test instance for each test, so each one starts with an empty list.
     */
    private val changes = mutableListOf<Boolean>()

    /**
     * loading is passed straight to the Switch, and checked lives in remembered state written by
     * the callback.
     */
    private fun switch(loading: Boolean = false) = compose {
        CouiTheme(darkTheme = false) {
            var checked by remember { mutableStateOf(false) }
            Switch(
                modifier = Modifier.semantics { contentDescription = "Wi-Fi" },
                checked = checked,
                onCheckedChange = { checked = it; changes += it },
                loading = loading,
            )
        }
    }

    @Test
    fun tapTogglesAndADragAcrossCommitsTheFarSide() {
        val activity = switch()
        activity.tap("Wi-Fi")
        assertEquals(listOf(true), changes)
        // A thumb still springing takes no drag, so the toggle settles first.
        idle(1000)
        // Dragged back past the middle of its travel, the thumb settles off and that is reported once.
        activity.drag("Wi-Fi", dx = -40f)
        // The 40 px drag to the left adds only false after the earlier true.
        assertEquals(listOf(true, false), changes)
    }

    @Test
    fun aLoadingSwitchTakesNoInput() {
        val activity = switch(loading = true)
        activity.tap("Wi-Fi")
        // Neither the tap nor the drag reaches onCheckedChange while loading.
        activity.drag("Wi-Fi", dx = 40f)
        assertEquals(emptyList<Boolean>(), changes)
    }
}
