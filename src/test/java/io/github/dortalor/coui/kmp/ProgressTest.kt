package io.github.dortalor.coui.kmp

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import io.github.dortalor.coui.kmp.basic.CompProgressIndicator
import io.github.dortalor.coui.kmp.basic.CompProgressIndicatorType
import io.github.dortalor.coui.kmp.basic.InstallLoadProgress
import io.github.dortalor.coui.kmp.basic.InstallLoadState
import io.github.dortalor.coui.kmp.theme.COUITheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProgressTest {
    /** Frames run freely again, and the one still waiting for the clock runs now, so the next test's frames aren't held up. */
    @After
    fun framesRunFreelyAgain() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun spinnerWithLabelAndInstallBarShowTheirProgress() {
        // The spinner never stops turning: frames must wait for the clock, or idling never ends.
        ShadowChoreographer.setPaused(true)
        var taps = 0
        var syncing by mutableStateOf(true)
        val ui = ComposeHarness {
            COUITheme {
                if (syncing) CompProgressIndicator(type = CompProgressIndicatorType.SmallWithTextHorizontal, text = "Syncing")
                InstallLoadProgress(text = "40%", onClick = { taps++ }, state = InstallLoadState.Loading, progress = 0.4f)
            }
        }
        ui.advance(500)
        assertTrue(ui.texts().toString(), ui.texts().containsAll(listOf("Syncing", "40%")))
        val ranges = ui.values(SemanticsProperties.ProgressBarRangeInfo)
        assertEquals(listOf(ProgressBarRangeInfo.Indeterminate, ProgressBarRangeInfo(0.4f, 0f..1f)), ranges)
        ui.drag("40%")
        ui.advance(100)
        assertEquals(1, taps)
        // Stopping the spinner lets the last frames run out before frames run freely again.
        syncing = false
        ui.advance(100)
    }
}
