/*
 * Measures a chip group with two slots, the chips and an optional toggle, and places them in
 * wrapping rows. It first counts the natural rows with flowRows to decide whether the toggle
 * shows. It then walks the chips row by row, stopping early when collapsed, and appends the toggle
 * to the last row or a new one. Chips left without an offset are measured but never placed.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

internal class ChipGroupMeasurePolicy(
    private val horizontalSpacing: Dp,
    private val verticalSpacing: Dp,
    private val singleLine: Boolean,
    private val canCollapse: Boolean,
    private val collapsedMaxRows: Int,
    private val collapsed: Boolean,
) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val chipMeasurables = measurables[0]
        val collapseMeasurables = measurables[1]
        val horizontalSpacingPx = horizontalSpacing.roundToPx()
        val verticalSpacingPx = verticalSpacing.roundToPx()
        var maxLineWidth = 0

        // Only the width is bounded and the minimum is zero, so every child takes its natural
        // size.
        val childConstraints = Constraints(maxWidth = constraints.maxWidth)
        val chipPlaceables = chipMeasurables.map {
            it.measure(childConstraints)
        }
        val collapsePlaceable = collapseMeasurables.firstOrNull()?.measure(childConstraints)
        // Nothing wraps in single-line mode, so rowCount is at most 1.
        val effectiveMaxWidth = if (singleLine) Int.MAX_VALUE else constraints.maxWidth
        val rowCount = flowRows(
            chips = chipPlaceables,
            maxWidth = effectiveMaxWidth,
            spacing = horizontalSpacingPx,
        )
        // 仅当芯片自然换行后的行数超过 collapsedMaxRows 时才显示折叠按钮。
        val willCollapse =
            canCollapse && collapsePlaceable != null && rowCount > collapsedMaxRows

        val offsets = arrayOfNulls<IntOffset>(chipPlaceables.size)
        var lineWidth = 0
        var lineCount = 0
        var totalHeight = 0
        var lineHeight = 0

        // Uses the same wrap rule as flowRows. lineCount is the zero-based index of the current
        // row. When collapsed with collapsedMaxRows 2, reaching row index 2 stops the loop, so the
        // remaining chips keep null offsets.
        for (i in chipPlaceables.indices) {
            val p = chipPlaceables[i]
            if (lineWidth > 0 && lineWidth + p.width > effectiveMaxWidth) {
                lineCount++
                if (willCollapse && collapsed && lineCount >= collapsedMaxRows) break
                totalHeight += lineHeight + verticalSpacingPx
                lineWidth = 0
                lineHeight = 0
            }
            // 收起态的最后一行需为折叠按钮留出位置，放不下的芯片不再显示。
            if (willCollapse && collapsed && lineCount == collapsedMaxRows - 1 && collapsePlaceable != null &&
                p.width + lineWidth + horizontalSpacingPx + collapsePlaceable.width > effectiveMaxWidth
            ) {
                // Example: with maxWidth 100, spacing 8, a toggle of 24 and lineWidth 48, a chip
                // of 40 needs 120 > 100. It is hidden, and so is every chip after it.
                break
            }
            offsets[i] = IntOffset(lineWidth, totalHeight)
            lineHeight = maxOf(lineHeight, p.height)
            maxLineWidth = maxOf(maxLineWidth, lineWidth + p.width)
            // lineWidth keeps the trailing gap so the next item starts after it, while
            // maxLineWidth excludes that gap.
            lineWidth += p.width + horizontalSpacingPx
        }

        // The toggle follows the last placed chip, and lineWidth already holds the gap. If the
        // toggle does not fit, it moves to a new row, which can happen when expanded.
        val collapseOffset = if (willCollapse && collapsePlaceable != null) {
            if (lineWidth > 0 && lineWidth + collapsePlaceable.width > effectiveMaxWidth) {
                totalHeight += lineHeight + verticalSpacingPx
                lineWidth = 0
                lineHeight = 0
            }
            val offset = IntOffset(lineWidth, totalHeight)
            lineHeight = maxOf(lineHeight, collapsePlaceable.height)
            maxLineWidth = maxOf(maxLineWidth, lineWidth + collapsePlaceable.width)
            offset
        } else {
            null
        }

        // The width is the widest row, and the height is the finished rows plus the last row, both
        // clamped to the constraints. The height is 0 when there are no chips and no toggle.
        return layout(
            width = constraints.constrainWidth(maxLineWidth),
            height = constraints.constrainHeight(
                if (chipPlaceables.isEmpty() && collapseOffset == null) 0 else totalHeight + lineHeight,
            ),
        ) {
            chipPlaceables.forEachIndexed { index, placeable ->
                val offset = offsets[index]
                if (offset != null) placeable.placeRelative(offset.x, offset.y)
            }
            if (collapsePlaceable != null && collapseOffset != null) {
                collapsePlaceable.placeRelative(collapseOffset.x, collapseOffset.y)
            }
        }
    }
}
