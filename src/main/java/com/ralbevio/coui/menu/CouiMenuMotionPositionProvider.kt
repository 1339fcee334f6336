/*
 * Places a popup menu at a touch point, beside an editor button, or relative to its anchor, while
 * the popup window itself always sits at zero. calculatePosition needs menuSize and
 * popupOriginInHostWindow to be set first; until then it returns zero and changes nothing. Each
 * call works out the menu position in host-window coordinates and clamps it into the content
 * region. It then gives the motion the vector from the touch point or anchor edge to the menu
 * center, and publishes menuPosition and anchorCenterX relative to the popup origin.
 */
package com.ralbevio.coui.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.PopupPositionProvider

internal class CouiMenuMotionPositionProvider(
    private val delegate: CouiMenuPositionProvider,
    private val motion: CouiMenuMotion,
    private val anchorPosition: () -> Offset?,
    private val visibleWindowBounds: () -> IntRect?,
    private val touchOffsetY: Int,
    private val contentBounds: (() -> IntRect?)? = null,
    private val editorButton: Boolean = false,
) : PopupPositionProvider {
    var menuSize by mutableStateOf<IntSize?>(null)
    /**
     * Where the popup sits in the host window; subtracting it turns host-window coordinates into
     * popup-local ones.
     */
    var popupOriginInHostWindow by mutableStateOf<IntOffset?>(null)
    var menuPosition by mutableStateOf(IntOffset.Zero)
        private set
    var anchorCenterX by mutableStateOf(0f)
        private set

    /**
     * Returns null when either the origin or the content region is unknown.
     */
    fun contentBoundsInPopup(): IntRect? {
        val origin = popupOriginInHostWindow ?: return null
        return contentBounds?.invoke()?.translate(-origin)
    }

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Both early returns leave menuPosition, anchorCenterX and the motion path as they were.
        val size = menuSize ?: return IntOffset.Zero
        val origin = popupOriginInHostWindow ?: return IntOffset.Zero
        val rawTouch = anchorPosition()
        val contentRegion = contentBounds?.invoke()
        val position = when {
            editorButton -> delegate.calculateEditorButtonPosition(
                anchor = anchorBounds,
                frame = contentRegion ?: IntRect(IntOffset.Zero, windowSize),
                menu = size,
            )

            rawTouch != null -> {
                val touch = rawTouch.round()
                // Bounds fall back from the content region, to the visible window bounds, to the
                // whole window.
                val bounds = contentRegion ?: visibleWindowBounds() ?: IntRect(IntOffset.Zero, windowSize)
                val x = delegate.calculateTouchX(
                    touchX = touch.x,
                    windowWidth = windowSize.width,
                    visibleBounds = bounds,
                    layoutDirection = layoutDirection,
                    menuWidth = size.width,
                )
                // Example: touch y 500, touchOffsetY 20, menu height 300, bounds 0..700 gives y
                // 520, and 820 overflows, so it flips to 220. With bounds 0..400 the flipped menu
                // doesn't fit either, so 520 is clamped to maxY 100.
                var y = touch.y + touchOffsetY
                val above = y - size.height
                val maxY = (bounds.bottom - size.height).coerceAtLeast(bounds.top)
                // Flip above the touch point when the menu doesn't fit below it, otherwise clamp.
                if (y < bounds.top || y + size.height > bounds.bottom) {
                    y = if (above >= bounds.top && above + size.height <= bounds.bottom) {
                        above
                    } else {
                        y.coerceIn(bounds.top, maxY)
                    }
                }
                IntOffset(x, y)
            }

            else -> delegate.calculatePosition(anchorBounds, windowSize, layoutDirection, size)
        }
        // Pulls non-editor positions fully inside the content region. If the menu is larger than
        // the region, coerceAtLeast keeps the upper bound valid and the menu is pinned to the left
        // or top edge.
        val safePosition = contentRegion?.takeUnless { editorButton }?.let { bounds ->
            IntOffset(
                x = position.x.coerceIn(bounds.left, (bounds.right - size.width).coerceAtLeast(bounds.left)),
                y = position.y.coerceIn(bounds.top, (bounds.bottom - size.height).coerceAtLeast(bounds.top)),
            )
        } ?: position
        val menuCenter = Offset(
            x = safePosition.x + size.width / 2f,
            y = safePosition.y + size.height / 2f,
        )
        // Without a touch, the motion starts from the anchor's horizontal center. Vertically it
        // starts from the anchor's bottom edge when the menu center lies below the anchor center,
        // otherwise from its top edge.
        val sourceX = rawTouch?.x ?: (anchorBounds.left + anchorBounds.right) / 2f
        anchorCenterX = sourceX - origin.x
        val sourceY = rawTouch?.y
            ?: if (menuCenter.y > (anchorBounds.top + anchorBounds.bottom) / 2f) {
                anchorBounds.bottom.toFloat()
            } else {
                anchorBounds.top.toFloat()
            }
        motion.path = CouiMenuMotionPath.from(
            start = Offset(sourceX, sourceY) - menuCenter,
        )
        // The popup stays at the origin; the menu is placed via menuPosition.
        menuPosition = safePosition - origin
        return IntOffset.Zero
    }
}
