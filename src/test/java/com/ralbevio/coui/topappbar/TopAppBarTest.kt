/*
 * Checks three top bar forms on a shared Page that wraps the light theme and a full-size backdrop
 * source and provides that backdrop to its content. Plain and large bars must show their titles
 * and pass taps to their navigation and action slots. A collapsing bar wired to a scrolling column
 * by nested scroll must collapse on an upward swipe and reopen at the top. A large bar with an em
 * line height in its expanded title style must reach a collapsed fraction of 1 and keep
 * recomposing its title.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.backdrop.ProvideCouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdropSourceOnly
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.compose
import com.ralbevio.coui.idle
import com.ralbevio.coui.shown
import com.ralbevio.coui.swipe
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
class TopAppBarTest {
    /**
     * Filled by IconButton taps; JUnit's instance per test keeps it empty at the start of each
     * test.
     */
    private val clicks = mutableListOf<String>()

    @Composable
    private fun IconButton(label: String) {
        // A 40 dp clickable box, found by its content description, that records its label on each
        // click.
        Box(Modifier.size(40.dp).semantics { contentDescription = label }.clickable { clicks += label })
    }

    @Composable
    private fun Page(content: @Composable () -> Unit) {
        CouiTheme(darkTheme = false) {
            val backdrop = rememberCouiBackdrop()
            Box(Modifier.fillMaxSize()) {
                // The backdrop source fills the page behind the bars.
                Box(Modifier.matchParentSize().couiBackdropSourceOnly(backdrop))
                // Bars in the content get the backdrop from this provider; none of them is passed
                // one directly.
                ProvideCouiBackdrop(backdrop) { content() }
            }
        }
    }

    @Test
    fun barsShowTheirTitlesAndTheirButtonsCallBack() {
        val activity = compose {
            Page {
                Column {
                    TopAppBar(
                        title = { Text(text = "Inbox", kind = CouiTextKind.TopBar) },
                        navigationIcon = { IconButton("Back") },
                        actions = { IconButton("Archive") },
                    )
                    LargeTopAppBar(
                        title = { Text(text = "Settings", kind = CouiTextKind.HomeTitle) },
                        actions = { IconButton("Help") },
                    )
                }
            }
        }
        assertTrue(shown("Inbox") && shown("Settings"))
        activity.tap("Back")
        activity.tap("Archive")
        activity.tap("Help")
        // The taps arrive in order, once each.
        assertEquals(listOf("Back", "Archive", "Help"), clicks)
    }

    @Test
    fun theCollapsingBarCollapsesAsItsContentScrollsAndReopensAtTheTop() {
        lateinit var state: CouiCollapsingAppBarState
        val activity = compose {
            Page {
                state = rememberCouiCollapsingAppBarState()
                Column {
                    CollapsingTopAppBar(state = state, title = "Photos")
                    // nestedScroll sits before verticalScroll in the chain, so the column's scroll
                    // deltas are offered to the bar's connection.
                    Column(Modifier.nestedScroll(state.nestedScrollConnection).verticalScroll(rememberScrollState())) {
                        repeat(40) { Text(Modifier.height(48.dp), text = "Album $it", kind = CouiTextKind.ItemTitle) }
                    }
                }
            }
        }
        assertEquals(0f, state.collapsedFraction)
        // 120 dp upward, turned into pixels, is enough to take collapsedFraction from 0 to 1.
        activity.swipe("Album 3", 0f, -120f * activity.resources.displayMetrics.density)
        idle(2000)
        assertEquals(1f, state.collapsedFraction)
        // A 2000 px downward swipe returns the list to the top, and the bar reopens fully.
        activity.swipe("Album 6", 0f, 2000f)
        idle(2000)
        assertEquals(0f, state.collapsedFraction)
    }

    @Test
    fun aLargeBarWhoseTitleHasAnEmLineHeightCollapsesFully() {
        lateinit var behavior: CouiTopAppBarScrollBehavior
        // Held outside the composition so the test can change the title after collapsing.
        val title = mutableStateOf("Notes")
        val activity = compose {
            Page {
                // The behavior is made inside the composition and captured so its state can be
                // read later.
                behavior = CouiTopAppBarDefaults.exitUntilCollapsedScrollBehavior()
                Column {
                    LargeTopAppBar(
                        title = { Text(text = title.value, kind = CouiTextKind.HomeTitle) },
                        scrollBehavior = behavior,
                        expandedTitleStyle = TextStyle(lineHeight = 1.2.em),
                        collapsedTitleStyle = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Medium),
                    )
                    Column(Modifier.nestedScroll(behavior.nestedScrollConnection).verticalScroll(rememberScrollState())) {
                        repeat(40) { Text(Modifier.height(48.dp), text = "Note $it", kind = CouiTextKind.ItemTitle) }
                    }
                }
            }
        }
        // A 300 dp upward swipe, in pixels, must collapse the bar even though the expanded title's
        // line height is given in em, relative to its font size.
        activity.swipe("Note 3", 0f, -300f * activity.resources.displayMetrics.density)
        idle(2000)
        // The bar collapses fully rather than stopping at a fraction below 1.
        assertEquals(1f, behavior.state.collapsedFraction)
        // The collapsed bar still composes: a new title shows.
        title.value = "Archive"
        idle()
        assertTrue(shown("Archive"))
    }
}
