/*
 * Saved IME settings of one window, plus a count of its users.
 */
package com.ralbevio.coui.layout

internal class ImeWindowAdjustment(
    val originalAdjustment: Int,
    val originalScrollContainer: Boolean,
) {
    var users: Int = 0
}
