/*
 * Holds the measured track and segment widths and maps between segment indices and x positions. In
 * RTL, positions are mirrored about the track width.
 */
package com.ralbevio.coui.segmentbutton

internal data class SegmentGeometry(
    val width: Float,
    val height: Float,
    val padding: Float,
    val widths: List<Int>,
    val rtl: Boolean,
    val small: Boolean,
) {
    /**
     * The list has one more entry than widths: padding, then each segment's end. For example,
     * padding 4 and widths [50, 60] give [4, 54, 114].
     */
    private val starts = buildList {
        add(padding)
        var start = padding
        widths.forEach { segmentWidth ->
            start += segmentWidth
            add(start)
        }
    }

    val indicatorHeight: Float get() = (height - padding * 2f).coerceAtLeast(0f)

    /**
     * With the values above, center(1) is 84, or 118 - 84 = 34 in RTL on a track 118 wide.
     */
    fun center(index: Int) = (starts[index] + widths[index] / 2f).let {
        if (rtl) width - it else it
    }

    /**
     * Returns the segment whose span, shrunk by inset on both sides, contains x, or null in the
     * padding, gaps or outside the track.
     */
    fun hit(x: Float, inset: Float = 0f): Int? {
        val target = if (rtl) width - x else x
        return widths.indices.firstOrNull {
            target >= starts[it] + inset && target < starts[it + 1] - inset
        }
    }
}
