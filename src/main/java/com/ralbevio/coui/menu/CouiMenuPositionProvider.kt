/*
 * Computes menu positions in window coordinates for three cases: generic placement against an
 * anchor, a horizontal position centered on a touch, and placement beside an editor button inside
 * a frame. Dp offsets and margins are converted to pixels once, at construction. Anchor placement
 * tries ordered candidate positions and falls back to centering or clamping. Right-to-left layouts
 * swap the start and end edges and mirror the horizontal offset.
 */
package com.ralbevio.coui.menu

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.math.max
import kotlin.math.min

internal class CouiMenuPositionProvider(offset: DpOffset, density: Density) : PopupPositionProvider {
    private val offsetX = with(density) { offset.x.roundToPx() }
    private val offsetY = with(density) { offset.y.roundToPx() }
    private val horizontalMargin = with(density) { 8.dp.roundToPx() }
    private val verticalMargin = with(density) { 48.dp.roundToPx() }
    private val editorAnchorGap = with(density) { 8.dp.toPx().toInt() }

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val rtl = layoutDirection == LayoutDirection.Rtl
        val menuWidth = popupContentSize.width
        val menuHeight = popupContentSize.height
        val startX = if (rtl) anchorBounds.right - menuWidth else anchorBounds.left
        val endX = if (rtl) anchorBounds.left else anchorBounds.right - menuWidth
        // Tries alignment to the anchor's start edge, then its end edge, then flush against
        // whichever window side the anchor center is nearer.
        val xCandidates = intArrayOf(
            startX,
            endX,
            if (anchorBounds.center.x < windowSize.width / 2) 0 else windowSize.width - menuWidth,
        )
        // Tries below the anchor, then above it, then centered on the anchor's top edge (align(0,
        // h) gives h/2), then the nearer window edge.
        val yCandidates = intArrayOf(
            anchorBounds.bottom,
            anchorBounds.top - menuHeight,
            anchorBounds.top - Alignment.CenterVertically.align(0, menuHeight),
            if (anchorBounds.center.y < windowSize.height / 2) 0 else windowSize.height - menuHeight,
        )
        val x = position(
            candidates = xCandidates,
            offset = offsetX * if (rtl) -1 else 1,
            size = menuWidth,
            window = windowSize.width,
            margin = horizontalMargin,
        )
        val y = position(
            candidates = yCandidates,
            offset = offsetY,
            size = menuHeight,
            window = windowSize.height,
            margin = verticalMargin,
        )
        return IntOffset(x, y)
    }

    fun calculateTouchX(
        touchX: Int,
        windowWidth: Int,
        visibleBounds: IntRect,
        layoutDirection: LayoutDirection,
        menuWidth: Int,
    ): Int {
        // Example: window 1080, margin 22, visible 0..1080, menu 400 gives minX 22 and maxX 658. A
        // touch at 900 centers to 700 and is clamped to 658. If the range is empty, the menu is
        // centered on the visible bounds, ignoring the margins.
        val minX = max(visibleBounds.left, horizontalMargin)
        val maxX = min(visibleBounds.right, windowWidth - horizontalMargin) - menuWidth
        if (maxX < minX) return visibleBounds.center.x - menuWidth / 2
        val edgeOffset = if (layoutDirection == LayoutDirection.Rtl) -offsetX else offsetX
        val centeredX = touchX - menuWidth / 2 + edgeOffset
        return centeredX.coerceIn(minX, maxX)
    }

    fun calculateEditorButtonPosition(
        anchor: IntRect,
        frame: IntRect,
        menu: IntSize,
    ): IntOffset {
        val safeWidth = frame.width
        // A menu wider than the frame is centered on the frame. Otherwise it is centered on the
        // anchor and clamped inside the frame.
        val x = if (menu.width > safeWidth) {
            frame.center.x - menu.width / 2
        } else {
            (anchor.center.x - menu.width / 2).coerceIn(
                frame.left,
                frame.right - menu.width,
            )
        }
        val belowY = max(frame.top, anchor.bottom + editorAnchorGap)
        val aboveY = min(frame.bottom, anchor.top - editorAnchorGap) - menu.height
        // Prefers below the anchor with the gap, then above it. If neither fits, the menu is
        // pinned to the frame top even though it overflows.
        val y = when {
            belowY + menu.height <= frame.bottom -> belowY
            aboveY >= frame.top -> aboveY
            else -> frame.top
        }
        return IntOffset(x, y)
    }

    // Picks the first candidate that fits inside the margins, otherwise centers or clamps the last one.
    private fun position(
        candidates: IntArray,
        offset: Int,
        size: Int,
        window: Int,
        margin: Int,
    ): Int {
        for (candidate in candidates) {
            // The same offset shifts every candidate before the fit test.
            val start = candidate + offset
            if (start >= margin && start + size <= window - margin) return start
        }
        // When the menu can't fit between the margins, it is centered: (window − size) / 2, which
        // is negative if the menu is larger than the window. Example: window 2000, margin 132,
        // size 1800 gives 100. Otherwise the last candidate is clamped into the margins.
        if (size >= window - margin * 2) return Alignment.CenterVertically.align(size, window)
        return (candidates.last() + offset).coerceIn(margin, window - margin - size)
    }
}
