/*
 * Exposes padding as one long-lived PaddingValues whose contents can be swapped.
 */
package com.ralbevio.coui.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Dp

/** Padding handle backed by observable state; all sides delegate to [value]. */
internal class ScaffoldPadding : PaddingValues {
    /**
     * Held in snapshot state, so layouts that read any side update when value is replaced. They
     * need no new padding object. The default is zero padding on every side.
     */
    var value by mutableStateOf(PaddingValues())

    override fun calculateLeftPadding(layoutDirection: LayoutDirection): Dp =
        value.calculateLeftPadding(layoutDirection)

    override fun calculateTopPadding(): Dp = value.calculateTopPadding()

    override fun calculateRightPadding(layoutDirection: LayoutDirection): Dp =
        value.calculateRightPadding(layoutDirection)

    override fun calculateBottomPadding(): Dp = value.calculateBottomPadding()
}
