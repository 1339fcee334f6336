/*
 * Where a list popup opens against its anchor. Align picks the edge it lines up with: Start (the
 * anchor's start edge) or End (its end edge); it opens below the anchor when it fits there and
 * above it otherwise, kept inside the window.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

interface PopupPositionProvider {
    fun calculatePosition(
        anchorBounds: IntRect,
        windowBounds: IntRect,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
        alignment: Align,
    ): IntOffset

    enum class Align { Start, End }
}

/** Opens below the anchor (above when there is no room), lined up with the aligned edge. */
internal object DropdownPopupPositionProvider : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowBounds: IntRect,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
        alignment: PopupPositionProvider.Align,
    ): IntOffset {
        val alignsLeft = (alignment == PopupPositionProvider.Align.Start) == (layoutDirection == LayoutDirection.Ltr)
        val x = if (alignsLeft) anchorBounds.left else anchorBounds.right - popupContentSize.width
        val below = anchorBounds.bottom
        val y = if (below + popupContentSize.height <= windowBounds.bottom) below else anchorBounds.top - popupContentSize.height
        return IntOffset(
            x.coerceIn(windowBounds.left, maxOf(windowBounds.left, windowBounds.right - popupContentSize.width)),
            y.coerceIn(windowBounds.top, maxOf(windowBounds.top, windowBounds.bottom - popupContentSize.height)),
        )
    }
}
