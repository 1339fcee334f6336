/*
 * A tooltip anchor container records where a bar sits in the window, so a tooltip shown for one
 * of its items can be placed against the bar rather than over it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

enum class TooltipAnchorType { Navigation }

class TooltipAnchorContainer(val type: TooltipAnchorType) {
    var boundsInWindow by mutableStateOf(Rect.Zero)
        internal set
}

/** The anchor container of the bar around the content, or null outside one. */
val LocalTooltipAnchorContainer = compositionLocalOf<TooltipAnchorContainer?> { null }

@Composable
fun rememberTooltipAnchorContainer(type: TooltipAnchorType): TooltipAnchorContainer = remember(type) { TooltipAnchorContainer(type) }

fun Modifier.tooltipAnchorContainer(container: TooltipAnchorContainer): Modifier =
    onGloballyPositioned { container.boundsInWindow = it.boundsInWindow() }
