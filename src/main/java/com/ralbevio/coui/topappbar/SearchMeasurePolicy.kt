/*
 * Places one fixed-size search child inside the full incoming bounds and animates it between a
 * source point and its resting spot. During placement it maps the child's start-edge anchor into
 * the shared transition's lookahead scope, caching that as the expanded center, then lerps from
 * state.sourceCenter toward it by progress. The result becomes a layer translation, so the
 * measured position stays put.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.LayerOutsets
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

@OptIn(ExperimentalSharedTransitionApi::class)
private class SearchMeasurePolicy(
    private val visibleWidth: Float,
    private val height: Float,
    private val rtl: Boolean,
    private val sharedTransitionScope: SharedTransitionScope,
    private val visible: Boolean,
    private val state: CouiTopAppBarSearchState,
    private val progress: Float,
    private val expandedCenter: MutableState<Offset?>,
    private val outsets: LayerOutsets,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // single() throws unless exactly one child is supplied.
        val measurable = measurables.single()
        val placeable = measurable.measure(
            Constraints.fixed(
                visibleWidth.roundToInt(),
                height.roundToInt(),
            ),
        )
        return layout(constraints.maxWidth, constraints.maxHeight) {
            // The anchor is the centre of a height-sized square at the start edge: height 48 and
            // maxHeight 56 give y 4 and an LTR centre of (24, 28).
            val collapsedLeft = if (rtl) {
                constraints.maxWidth - height * 0.5f
            } else {
                height * 0.5f
            }
            val y = (constraints.maxHeight - placeable.height) / 2
            val collapsedCenter = Offset(collapsedLeft, y + height * 0.5f)
            var offset = Offset.Zero
            // Lookahead placement keeps a zero offset, and coordinates are read only in the real
            // pass.
            if (!isLookingAhead) {
                val nodeCoordinates = coordinates
                if (nodeCoordinates != null) {
                    val scopeCoordinates = with(sharedTransitionScope) {
                        this@layout.lookaheadScopeCoordinates
                    }

                    // Capture the expanded position once, and refresh it while the search bar rests expanded
                    if (expandedCenter.value == null ||
                        visible && state.motion.expanded && !state.motion.running
                    ) {
                        expandedCenter.value =
                            scopeCoordinates.localPositionOf(nodeCoordinates, collapsedCenter)
                    }

                    // Never null here, since the block above fills it when empty.
                    val expanded = checkNotNull(expandedCenter.value)
                    val scopeCollapsed = state.sourceCenter ?: expanded
                    // Progress 0 puts the anchor at the source centre and 1 at the cached expanded
                    // centre; with no source the two ends coincide.
                    val scopeCurrent = lerp(scopeCollapsed, expanded, progress)
                    val layoutCurrent = nodeCoordinates.localPositionOf(
                        scopeCoordinates,
                        scopeCurrent,
                    )
                    // Translating back into local space and subtracting the anchor yields how far
                    // the layer must shift.
                    offset = layoutCurrent - collapsedCenter
                }
            }

            placeable.placeWithLayer(
                x = if (rtl) constraints.maxWidth - placeable.width else 0,
                y = y,
                layerBlock = {
                    translationX = offset.x
                    translationY = offset.y
                    outsets = this@SearchMeasurePolicy.outsets
                },
            )
        }
    }
}
