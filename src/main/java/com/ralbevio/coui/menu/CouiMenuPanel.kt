/*
 * Holds the layout state a menu needs for hit testing: items, their tops, item and header heights,
 * a vertical clip band and the surface and content coordinates. Positions arrive in root
 * coordinates and are converted into surface or content space before being checked, so itemTops
 * must stay index-aligned with items.
 */
package com.ralbevio.coui.menu

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.min

internal class CouiMenuPanel<T>(val scroll: ScrollState) {
    val scrollBar = CouiMenuScrollBar(scroll)
    val selection = CouiMenuSelection()
    var items = listOf<CouiMenuItem<T>>()
    var itemTops = listOf<Int>()
    var surfaceCoordinates: LayoutCoordinates? = null
    var contentCoordinates: LayoutCoordinates? = null
    var itemHeight = 0
    var headerHeight = 0
    var clipTop = 0f
    var clipHeight = Float.POSITIVE_INFINITY

    /**
     * A point is inside only within the surface width and the band from clipTop to clipTop +
     * clipHeight, capped at the surface height. A missing or detached surface gives false.
     */
    fun contains(root: LayoutCoordinates, position: Offset): Boolean {
        val surface = surfaceCoordinates?.takeIf { it.isAttached } ?: return false
        val point = surface.localPositionOf(root, position)
        return point.x >= 0f && point.x < surface.size.width &&
            point.y >= clipTop &&
            point.y < min(surface.size.height.toFloat(), clipTop + clipHeight)
    }

    fun indexAt(root: LayoutCoordinates, position: Offset): Int? {
        if (!contains(root, position)) return null
        val content = contentCoordinates?.takeIf { it.isAttached } ?: return null
        val y = content.localPositionOf(root, position).y - headerHeight
        val index = itemTops.indexOfFirst { top -> y >= top && y < top + itemHeight }
        // Example: itemHeight 48 and tops 0, 48, 104. A y of 100 falls in the gap between 96 and
        // 104 and gives null. A disabled item also gives null.
        return index.takeIf { it >= 0 && items[it].enabled }
    }

    fun isNonSelectableContentAt(root: LayoutCoordinates, position: Offset): Boolean {
        if (!contains(root, position)) return false
        val content = contentCoordinates?.takeIf { it.isAttached } ?: return false
        val y = content.localPositionOf(root, position).y
        if (y >= 0f && y < headerHeight) return true
        val local = y - headerHeight
        // A divider gap runs from the previous item's bottom (0 for the first item) to this item's
        // top. It counts only when the item has dividerBefore.
        return items.indices.any { index ->
            val dividerTop = if (index == 0) 0 else itemTops[index - 1] + itemHeight
            items[index].dividerBefore && local >= dividerTop && local < itemTops[index]
        }
    }
}
