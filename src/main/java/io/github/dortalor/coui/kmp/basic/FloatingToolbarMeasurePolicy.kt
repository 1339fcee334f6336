/*
 * Lays out toolbar groups in a single row inside horizontal side padding, centred vertically in a
 * band at least the default minimum height, with optional extra bottom space for the navigation
 * and caption bar insets. measureFloatingToolbarGroups measures the groups and
 * floatingToolbarGroupPositions places them, and both get the same available width and spacing, so
 * the positions match the measured sizes.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.max

private class FloatingToolbarMeasurePolicy(
    private val sidePadding: Dp,
    private val defaultWindowInsetsPadding: Boolean,
    private val navigationBars: WindowInsets,
    private val captionBar: WindowInsets,
    private val groupArrangement: FloatingToolbarGroupArrangement
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        val horizontalPadding = sidePadding.roundToPx()
        // Padding is taken off both sides and clamped at zero, so a 20px container with 16px
        // padding gives 0 rather than -12.
        val availableWidth = max(0, constraints.maxWidth - horizontalPadding * 2)
        val groupSpacing = FloatingToolbarDefaults.minGroupSpacing.roundToPx()
        val placeables = measureFloatingToolbarGroups(
            measurables = measurables,
            available = availableWidth,
            groupSpace = groupSpacing,
            minGroupWidth = FloatingToolbarDefaults.minGroupWidth.roundToPx()
        )
        val measuredHeight = max(
            FloatingToolbarDefaults.minHeight.roundToPx(),
            placeables.maxOfOrNull { it.height } ?: 0
        )
        val bottomInset = if (defaultWindowInsetsPadding) {
            navigationBars.getBottom(this) + captionBar.getBottom(this)
        } else {
            0
        }
        val contentHeight = measuredHeight + bottomInset
        val placementX = floatingToolbarGroupPositions(
            widths = placeables.map { it.width },
            start = horizontalPadding,
            available = availableWidth,
            groupSpace = groupSpacing,
            arrangement = groupArrangement
        )
        // Width always fills the incoming max width. Height is the band plus the inset, so a 56px
        // band with a 24px inset gives 80px, and the groups are centred in the top 56px.
        return layout(constraints.maxWidth, contentHeight) {
            placeables.forEachIndexed { index, placeable ->
                placeable.placeRelative(
                    x = placementX[index],
                    y = (measuredHeight - placeable.height) / 2
                )
            }
        }
    }
}
