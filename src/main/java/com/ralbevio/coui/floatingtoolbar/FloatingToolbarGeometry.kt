/*
 * Computes one animation frame for a toolbar change: each item's horizontal position and
 * visibility, plus the total width, at a given progress between the old and target item groups.
 * The frame function compares the two groups' full widths with frameWidth to choose the spacing
 * stretch, and interpolates the side inset from frameEdge. It then walks the items left to right,
 * carrying a running leading edge from one item to the next.
 */
package com.ralbevio.coui.floatingtoolbar

import kotlin.math.roundToInt

/** Builds the current frame for one change group. */
internal fun ToolbarItems.frame(
    widths: Map<Any, Int>,
    spacingPx: Int,
    insetPx: Int,
    progress: Float,
    elongation: Float,
    reversed: Boolean,
): ToolbarFrame {
    if (order.isEmpty()) return ToolbarFrame(0f, emptyMap())
    // Equal widths count as expanding.
    val expanding = frameWidth(spacingPx, widths, insetPx, from) <= frameWidth(spacingPx, widths, insetPx, to)
    // Spacing shrinks while the toolbar grows and stretches while it shrinks.
    val stretch = if (expanding) -elongation else elongation
    // With spacingPx 10 and elongation 0.2, gap is 8 while expanding and 12 while shrinking.
    val gap = (stretch + 1f) * spacingPx
    val traveling = progress.coerceIn(0f, 1f)
    val start = (frameEdge(insetPx, from) + (frameEdge(insetPx, to) - frameEdge(insetPx, from)) * traveling).roundToInt()
    val visualOrder = if (reversed) order.reversed() else order
    val oldVisual = if (reversed) old.reversed() else old
    val targetVisual = if (reversed) target.reversed() else target
    // When the first or last item differs, the outgoing edge item gives its drift to the incoming
    // one as traveling grows.
    val origin = oldVisual.firstOrNull() == targetVisual.firstOrNull()
    val end = oldVisual.lastOrNull() == targetVisual.lastOrNull()
    var leading = start.toFloat() - spacingPx * stretch * (old.size - 1) / 2f
    var offset = 0f
    var width = 0f
    val placement = LinkedHashMap<Any, ToolbarPlacement>(order.size)
    visualOrder.forEachIndexed { index, id ->
        val itemWidth = widths.getValue(id).toFloat()
        val visibility = when {
            // Progress is not clamped here, so overshoot can push visibility below 0 or above 1.
            id !in old -> progress
            id !in target -> 1f - progress
            else -> 1f
        }
        val clamped = visibility.coerceAtLeast(0f)
        val drift = if (visibility < 0f) visibility * 5f * gap else clamped * gap / 2f
        val sourceDrift = when {
            !origin && id == targetVisual.firstOrNull() -> (1f - traveling) * drift
            !origin && id == oldVisual.firstOrNull() -> drift * traveling
            else -> drift
        }
        val targetDrift = when {
            !end && id == targetVisual.lastOrNull() -> (1f - traveling) * drift
            !end && id == oldVisual.lastOrNull() -> drift * traveling
            else -> drift
        }
        var anchor = leading + sourceDrift
        if (index == 0) anchor -= sourceDrift
        // A partly visible item gives up half of its hidden width on each side, so it stays
        // centred.
        val shrink = (1f - clamped) * itemWidth / 2f
        var visiblePosition = anchor - shrink
        if (index == visualOrder.lastIndex) {
            if (visibility < 0f) visiblePosition += targetDrift
            width = (if (clamped <= 0f) visiblePosition + shrink else visiblePosition + itemWidth - shrink) + start
        }
        if (index == 0) offset = visiblePosition + shrink.coerceAtLeast(0f) - start
        placement[id] = ToolbarPlacement(visiblePosition - offset, clamped)
        // For fully visible neighbours, each contributes half a gap, so they sit one full gap
        // apart.
        leading = targetDrift + (clamped * itemWidth + anchor)
    }
    return ToolbarFrame((width - offset).coerceAtLeast(0f), placement)
}

/** Horizontal inset at one side of a group. */
private fun frameEdge(insetPx: Int, group: ToolbarGroup): Int = if (group.hasInset) insetPx else 0

/** Total width needed by one complete group. */
private fun frameWidth(
    spacingPx: Int,
    widths: Map<Any, Int>,
    insetPx: Int,
    group: ToolbarGroup,
): Int = group.ids.sumOf { widths.getValue(it) } +
    (group.ids.size - 1).coerceAtLeast(0) * spacingPx +
    frameEdge(insetPx, group) * 2
