package io.github.dortalor.coui.kmp

import androidx.compose.ui.graphics.Color
import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.theme.LocalContentColor
import io.github.dortalor.coui.kmp.theme.darkColorScheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    @Config(qualifiers = "night")
    fun systemDarkModeGivesChildrenTheDarkScheme() {
        var dark = false
        var bar = Color.Unspecified
        var content = Color.Unspecified
        ComposeHarness {
            COUITheme {
                dark = COUITheme.colorScheme.isDark()
                bar = COUITheme.colorScheme.bar
                content = LocalContentColor.current
            }
        }
        assertTrue(dark)
        assertEquals(darkColorScheme().bar, bar)
        assertEquals(darkColorScheme().labelPrimary, content)
    }
}
