/*
 * Groups one measurement of window, parent, panel and IME heights.
 */
package com.ralbevio.coui.sheet

internal data class SheetMeasurement(
    val windowHeight: Int,
    val parentHeight: Int,
    val panelHeight: Int,
    val imeHeight: Float,
)
