/*
 * Turns a touch position into a window-space anchor point for a menu, and works out the window
 * area the menu may use. The pointer modifier writes pendingTouchPosition, open() copies it into
 * the observable clickPosition, and layout callbacks keep coordinates current. getPositionInWindow
 * combines clickPosition and coordinates into a window offset. getVisibleWindowBounds reads the
 * view's visible display frame and shifts it into window coordinates. When a margin is given, it
 * also shrinks that frame by the side margins, the cutout insets and fixed top and bottom spacing.
 */
package com.ralbevio.coui.menu

import android.graphics.Rect
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntRect
import kotlin.math.max
import kotlin.math.min

class CouiMenuAnchor(private val view: View, internal val editorButtonMarginPx: Int?) {
    constructor(view: View) : this(view, null)

    internal var pendingTouchPosition: Offset? = null

    /**
     * The policy treats every write as a change, even when the same LayoutCoordinates instance is
     * assigned again after relayout, so readers pick up moved positions.
     */
    internal var coordinates: LayoutCoordinates? by mutableStateOf(null, neverEqualPolicy())

    private var clickPosition: Offset? by mutableStateOf(null)

    internal fun getPositionInWindow(): Offset? {
        val clickPosition = clickPosition ?: return null
        val coordinates = coordinates
        // Detached coordinates cannot map to the window, so there is no anchor point until layout
        // reattaches.
        if (coordinates == null || !coordinates.isAttached) return null
        return coordinates.localToWindow(clickPosition)
            .takeIf { it.isSpecified && it.x.isFinite() && it.y.isFinite() }
    }

    fun open(onOpen: () -> Unit) {
        // Freeze the last touch position as the menu's anchor point
        clickPosition = pendingTouchPosition
        // Cleared so a later open() with no fresh touch leaves clickPosition null, not a stale
        // point.
        pendingTouchPosition = null
        onOpen()
    }

    internal fun getVisibleWindowBounds(): IntRect? {
        if (!view.isAttachedToWindow) return null
        val visibleWindowBounds = Rect()
        // An empty visible frame means there is no usable area, so the whole method returns null.
        view.getWindowVisibleDisplayFrame(visibleWindowBounds).let {
            if (visibleWindowBounds.isEmpty) return null
        }
        val viewScreenPosition = intArrayOf(0, 0)
        val viewWindowPosition = intArrayOf(0, 0)
        view.getLocationOnScreen(viewScreenPosition)
        // Example: the window sits at screen (0, 80) and the view is at window (10, 20), screen
        // (10, 100). The frame is then shifted by (0, -80).
        view.getLocationInWindow(viewWindowPosition)
        // Convert the visible frame from screen to window coordinates
        visibleWindowBounds.offset(
            viewWindowPosition[0] - viewScreenPosition[0],
            viewWindowPosition[1] - viewScreenPosition[1]
        )
        // With no margin configured, the visible frame in window coordinates is returned
        // unchanged.
        editorButtonMarginPx ?: return IntRect(
            visibleWindowBounds.left,
            visibleWindowBounds.top,
            visibleWindowBounds.right,
            visibleWindowBounds.bottom
        )
        val rootView = view.rootView
        val cutout = rootView.rootWindowInsets?.displayCutout
        // The 16 and 32 below are dp. At density 2.75 they become 44 px added to the top and 88 px
        // taken from the bottom.
        val density = view.resources.displayMetrics.density
        // Keep clear of the side margins, display cutout and extra top/bottom spacing
        return IntRect(
            left = max(
                visibleWindowBounds.left,
                max(editorButtonMarginPx, cutout?.safeInsetLeft ?: 0)
            ),
            top = max(visibleWindowBounds.top + (density * 16).toInt(), cutout?.safeInsetTop ?: 0),
            right = min(
                visibleWindowBounds.right,
                rootView.width - max(editorButtonMarginPx, cutout?.safeInsetRight ?: 0)
            ),
            bottom = min(
                visibleWindowBounds.bottom - (density * 32).toInt(),
                rootView.height - (cutout?.safeInsetBottom ?: 0)
            )
        )
    }
}
