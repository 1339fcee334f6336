package com.ralbevio.coui.segmentbutton

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentWidthsTest {
    @Test
    fun narrowSegmentsKeepTheirWidthTheLeftoverGoesToAllButTheWidestAndTheWidthsFillTheSpace() {
        assertEquals(listOf(25, 65, 60), segmentWidths(listOf(10f, 50f, 60f), 150))
        // Wider than an even share: every segment gets the share, rounded so the sum is exact.
        assertEquals(listOf(33, 34, 33), segmentWidths(listOf(80f, 90f, 100f), 100))
    }
}
