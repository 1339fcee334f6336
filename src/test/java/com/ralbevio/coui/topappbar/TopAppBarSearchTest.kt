/*
 * Composes a TopAppBarSearch inside a TopAppBarSurface over a backdrop source, with expanded,
 * query and a focusPending flag held in snapshot state owned by the test. The bar's content is a
 * title row with a search button that sets expanded and asks for focus. After the tap, the field
 * must be shown and focused and must pass SetText input to onQueryChange, and the Cancel action
 * must close it again.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.find
import com.ralbevio.coui.frames
import com.ralbevio.coui.shown
import com.ralbevio.coui.tap
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.Text
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopAppBarSearchTest {
    @Test
    fun theSearchButtonOpensTheFieldTypingReachesTheQueryAndCancelClosesIt() {
        var expanded by mutableStateOf(false)
        var query by mutableStateOf("")
        // Set by the search button and cleared only by onFocused, so reading false after the
        // expand shows the field took focus.
        var focusPending by mutableStateOf(false)
        val queries = mutableListOf<String>()
        val activity = compose {
            CouiTheme(darkTheme = false) {
                val backdrop = rememberCouiBackdrop()
                Box(Modifier.fillMaxSize()) {
                    Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                    TopAppBarSurface(backdrop = backdrop) {
                        // The search state is remembered with the current expanded flag; the
                        // search button and the field share this one state.
                        val state = rememberCouiTopAppBarSearchState(expanded)
                        TopAppBarSearch(
                            state = state,
                            query = query,
                            onQueryChange = { queries += it; query = it },
                            onSearch = {},
                            placeholder = "Search notes",
                            focusPending = focusPending,
                            onFocused = { focusPending = false },
                            action = { Text(text = "Cancel", kind = CouiTextKind.TopBar) },
                            onActionClick = { expanded = false },
                        ) {
                            Row {
                                Text(text = "Notes", kind = CouiTextKind.TopBar)
                                TopAppBarSearchButton(
                                    state = state,
                                    onClick = { expanded = true; focusPending = true },
                                    contentDescription = "Search",
                                )
                            }
                        }
                    }
                }
            }
        }
        assertFalse(shown("Search notes"))
        activity.tap("Search")
        frames(2000)
        assertTrue(expanded)
        assertFalse(focusPending)
        // find returns a pair whose second part is the semantics node, and checkNotNull fails the
        // test when the placeholder is not found.
        val field = checkNotNull(find("Search notes")).second
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("milk"))
        // frames(0) lets the set text recompose before the recorded queries are read.
        frames(0)
        // Only the one SetText call reached onQueryChange.
        assertEquals(listOf("milk"), queries)
        // Cancel is the action content; its click runs onActionClick, which clears expanded.
        activity.tap("Cancel")
        frames(2000)
        assertFalse(expanded)
        // After 2000 ms of frames the field is no longer shown.
        assertFalse(shown("Search notes"))
    }
}
