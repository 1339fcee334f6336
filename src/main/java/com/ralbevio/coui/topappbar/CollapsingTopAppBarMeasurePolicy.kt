/*
 * Measures and places the title and optional search bar for CollapsingTopAppBar from pixel values
 * fixed at construction, so a new instance is needed whenever those values change. The container
 * shrinks with the offset, and the title is interpolated from its expanded spot to the centre of
 * the collapsed strip. The search bar sits directly below the container.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

internal class CollapsingTopAppBarMeasurePolicy(
    private val start: Float,
    private val titleHeight: Float,
    private val offset: Float,
    private val hasSearchBar: Boolean,
    private val collapsedHeight: Float,
    private val titleBottom: Float,
    private val descent: Float,
    private val density: Density,
    private val collapsedScale: Float,
    private val titleAnimatedValue: Float,
    private val collapseProgress: Float,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The title must be the first child; a second child, when present, is the search bar.
        val titleMeasurable = measurables[0]
        val contentMeasurable = measurables.getOrNull(1)
        // Title width leaves the start inset on both sides and is clamped at zero for very narrow
        // bars.
        val titlePlaceable =
            titleMeasurable.measure(
                constraints.copy(
                    minWidth = 0,
                    maxWidth = (constraints.maxWidth - start.roundToInt() * 2).coerceAtLeast(0),
                    minHeight = 0,
                ),
            )
        val contentPlaceable =
            contentMeasurable?.measure(
                constraints.copy(
                    minWidth = constraints.maxWidth,
                    minHeight = 0,
                ),
            )
        // The container shrinks by the offset, down to zero with a search bar or to the collapsed
        // height without one.
        val containerHeight =
            (titleHeight - offset).coerceAtLeast(
                if (hasSearchBar) {
                    0f
                } else {
                    collapsedHeight
                },
            )
        val totalHeight = containerHeight + (contentPlaceable?.height ?: 0)

        return layout(constraints.maxWidth, totalHeight.roundToInt()) {
            // Search mode places the title so its bottom minus the descent sits titleBottom above
            // the full title height, putting the baseline there. Title-only mode uses a fixed top
            // instead.
            val top =
                if (hasSearchBar) {
                    titleHeight - titleBottom - titlePlaceable.height + descent
                } else {
                    with(density) { CouiCollapsingAppBarDefaults.titleOnlyTop.toPx() }
                }
            // Interpolate from the expanded top to the vertically centered collapsed position
            val bottom =
                top +
                    (
                        titleHeight -
                            collapsedHeight +
                            (collapsedHeight - titlePlaceable.height * (if (hasSearchBar) 1f else collapsedScale)) / 2f -
                            top
                    ) *
                    titleAnimatedValue -
                    offset
            // The title shifts toward the start by up to 8 dp when fully collapsed, and
            // placeRelative mirrors the shift in RTL.
            val moveLeftPx = if (hasSearchBar) 8f * density * collapseProgress else 0f
            // Y moves toward titleHeight minus collapsedHeight plus half the space left around the
            // scaled title, then subtracts the offset. For example, titleHeight 200, collapsed
            // 100, height 60 and scale 0.5, fully collapsed at offset 100, give 35. This centres
            // the 30 px scaled title in the 100 px strip.
            titlePlaceable.placeRelative(
                x = (start - moveLeftPx).roundToInt(),
                y = bottom.roundToInt(),
            )
            // The search bar starts at the container's bottom edge, so it rises as the container
            // shrinks.
            contentPlaceable?.placeRelative(0, containerHeight.roundToInt())
        }
    }
}
