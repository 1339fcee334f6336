/*
 * Composes a SearchBar over a full-size backdrop source, with expanded and query held in snapshot
 * state outside the composition so the test can read what the callbacks wrote. It walks through
 * one session. A tap on the placeholder expands the bar, and text set through the field's SetText
 * action reaches onQueryChange. The clear button reports an empty query, and Cancel collapses the
 * bar and hides the clear button.
 */
package com.ralbevio.coui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.ralbevio.coui.allNodes
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.frames
import com.ralbevio.coui.shown
import com.ralbevio.coui.tap
import com.ralbevio.coui.theme.CouiTheme
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchBarTest {
    @Test
    fun aTapExpandsTheBarTypingReachesTheQueryClearEmptiesItAndCancelCollapses() {
        var expanded by mutableStateOf(false)
        var query by mutableStateOf("")
        val queries = mutableListOf<String>()
        lateinit var state: CouiSearchBarState
        val activity = compose {
            CouiTheme(darkTheme = false) {
                val backdrop = rememberCouiBackdrop()
                Box(Modifier.fillMaxSize()) {
                    Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                    // The bar state is remembered with the current expanded flag and captured here
                    // for the assertions.
                    state = rememberCouiSearchBarState(expanded)
                    SearchBar(
                        state = state,
                        query = query,
                        onQueryChange = { queries += it; query = it },
                        onExpandedChange = { expanded = it },
                        placeholder = "Search",
                        cancelText = "Cancel",
                        clearDescription = "Clear",
                        backdrop = backdrop,
                    )
                }
            }
        }
        activity.tap("Search")
        // frames(2000) runs frames long enough for the expand to finish before the flags are read.
        frames(2000)
        assertTrue(expanded && state.expanded && state.active)
        // The editable field is taken as the first node that offers a SetText action.
        val field = allNodes().first { (_, node) -> node.config.getOrNull(SemanticsActions.SetText) != null }.second
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("tea"))
        frames(0)
        activity.tap("Clear")
        // Clearing reports an empty query after the typed one, so each edit reaches the callback
        // once.
        assertEquals(listOf("tea", ""), queries)
        activity.tap("Cancel")
        frames(2000)
        assertFalse(expanded)
        // Cancel must reset both the caller's flag, through onExpandedChange, and the bar's own
        // active state.
        assertFalse(state.active)
        assertFalse(shown("Clear"))
    }
}
