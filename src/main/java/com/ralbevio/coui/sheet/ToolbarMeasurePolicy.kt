/*
 * Lays out the three toolbar children so the title stays truly centered whatever the two button
 * widths are: each side gets the width of the wider button plus a gap, and the title may only use
 * what remains between the two sides. Height is the larger of the toolbar's minimum height and the
 * tallest child, and every child is centered vertically.
 */
package com.ralbevio.coui.sheet

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight

// Places the leading button at the start, the trailing button at the end and the title centered between them.
internal object ToolbarMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val reservedWidth = CouiSheetDefaults.toolbarTitleGap.roundToPx()
        // Each button may take at most half the width minus the gap; with 400px and a 16px gap
        // that is 184px.
        val sideConstraints =
            Constraints(
                maxWidth = (width / 2 - reservedWidth).coerceAtLeast(0),
                maxHeight = constraints.maxHeight,
            )
        val leadingButton = measurables[0].measure(sideConstraints)
        val trailingButton = measurables[1].measure(sideConstraints)
        // Reserving the wider side on both ends keeps the title centered: buttons of 40px and 60px
        // give 76px per side, leaving the title 400 - 152 = 248px.
        val sideWidth = maxOf(leadingButton.width, trailingButton.width) + reservedWidth
        val title =
            measurables[2].measure(
                Constraints(
                    maxWidth = (width - sideWidth * 2).coerceAtLeast(0),
                    maxHeight = constraints.maxHeight,
                ),
            )
        // Clamped to the incoming constraints, so a tight parent can cut below the toolbar's
        // minimum height.
        val height =
            constraints.constrainHeight(
                maxOf(
                    CouiSheetDefaults.toolbarHeight.roundToPx(),
                    leadingButton.height,
                    trailingButton.height,
                    title.height,
                ),
            )
        return layout(width, height) {
            // placeRelative mirrors x in right-to-left layouts, so the leading button moves to the
            // right edge there.
            leadingButton.placeRelative(0, (height - leadingButton.height) / 2)
            trailingButton.placeRelative(
                width - trailingButton.width,
                (height - trailingButton.height) / 2,
            )
            title.placeRelative((width - title.width) / 2, (height - title.height) / 2)
        }
    }
}
