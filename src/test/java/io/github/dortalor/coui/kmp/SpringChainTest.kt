package io.github.dortalor.coui.kmp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.basic.Text
import io.github.dortalor.coui.kmp.effect.SpringChainState
import io.github.dortalor.coui.kmp.effect.rememberSpringChainState
import io.github.dortalor.coui.kmp.effect.springChain
import io.github.dortalor.coui.kmp.effect.springChainItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpringChainTest {
    @Test
    fun pullingPastTheTopStretchesTheRowsAndReleaseSpringsThemBack() {
        lateinit var chain: SpringChainState
        val ui = ComposeHarness {
            val list = rememberLazyListState()
            chain = rememberSpringChainState(list)
            LazyColumn(Modifier.fillMaxSize().springChain(chain), state = list) {
                items(40) { Text("Row $it", Modifier.springChainItem(chain, it).height(48.dp)) }
            }
        }
        var near = 0f
        var far = 0f
        ui.drag("Row 1", dy = 400f, steps = 10) { near = chain.translationOf(0); far = chain.translationOf(5) }
        assertTrue("row 0 moved $near", near > 0f)
        assertTrue("row 5 moved $far, row 0 $near", far > near)
        ui.advance(3_000)
        assertEquals(0f, chain.translationOf(0), 0.5f)
        assertEquals(0f, chain.translationOf(5), 0.5f)
    }
}
