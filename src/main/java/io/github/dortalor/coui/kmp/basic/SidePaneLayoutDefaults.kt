/*
 * Side pane defaults: its width, the mask over the content, the toggle button's size and place,
 * and the split-mode rule: a layout at least 600 dp wide and wider than the window is tall shares
 * its width between pane and content instead of covering the content.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object SidePaneLayoutDefaults {
    val paneWidth: Dp = 280.dp
    val maskColor: Color = Color(0x33000000)
    val toggleIconSize: Dp = 40.dp
    val toggleIconGlyphSize: Dp = 24.dp
    val toggleIconMarginStart: Dp = 16.dp
    val toggleIconMarginTop: Dp = 8.dp
    const val AnimationDurationMillis = 300
    private val SplitMinWidth = 600.dp

    fun isSplitMode(width: Dp, height: Dp): Boolean = width >= SplitMinWidth && width > height
}
