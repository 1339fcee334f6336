/*
 * Places a toolbar action inside the search top app bar's shared overlay scope. Actions kept while
 * searching animate their bounds through that scope. Other actions go through a custom measure
 * policy: it records where the action sat while collapsed and keeps drawing it there once
 * expanded, while the state's motion alpha and scale fade it out.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.animation.animateBounds
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.LayerOutsets
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

// Lays out a toolbar action either with the toolbar-overlay bounds animation (when it stays
// visible while searching) or with a layout that keeps it at its resting position and fades it out.
@Composable
fun TopAppBarSearchAction(
    modifier: Modifier = Modifier,
    state: CouiTopAppBarSearchState,
    visibleWhileSearching: Boolean = false,
    content: @Composable () -> Unit,
) {
    if (visibleWhileSearching) {
        // checkNotNull throws IllegalStateException when no overlay scope is provided; the scope
        // is both the receiver for animateBounds and its lookahead scope.
        val animatedModifier = checkNotNull(localCouiToolbarOverlay.current).let { scope ->
            with(scope) {
                modifier.animateBounds(
                    lookaheadScope = scope,
                    boundsTransform = state.motion.actionBoundsTransform,
                )
            }
        }
        Box(
            modifier = animatedModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
        // Returns early so actions that stay visible never use the compensated layout below.
        return
    }

    val density = LocalDensity.current.density
    // Outsets equal 120 pixels at any density, e.g. at density 3 they are 40.dp, which is 120 px.
    val outsets = remember(density) { LayerOutsets((120f / density).dp) }
    val sharedTransitionScope = checkNotNull(localCouiToolbarOverlay.current)
    // Null until the first collapsed placement; while it is null, an expanded action is drawn
    // without translation.
    val compensatedExpandedOffset = remember {
        mutableStateOf<Offset?>(null)
    }
    val resolvedModifier = if (state.motion.expanded) {
        // Clears semantics while expanded, so the fading action is not exposed to accessibility
        // services.
        modifier.clearAndSetSemantics { }
    } else {
        modifier
    }
    val compensatedMeasurePolicy = remember(state, sharedTransitionScope, outsets) {
        MeasurePolicy { measurables, constraints ->
            val placeable = measurables.single().measure(
                constraints.copy(minWidth = 0, minHeight = 0),
            )
            // Zero width while expanded, so the action frees its row space but is still drawn.
            val layoutWidth = if (state.motion.expanded) 0 else placeable.width
            layout(layoutWidth, placeable.height) {
                var visibleOffset = Offset.Zero
                // Positions are tracked only in the real pass, and only when coordinates are
                // available.
                if (!isLookingAhead) {
                    coordinates?.let { nodeCoordinates ->
                        val lookaheadCoordinates =
                            with(sharedTransitionScope) { lookaheadScopeCoordinates }
                        if (!state.motion.expanded) {
                            compensatedExpandedOffset.value =
                                lookaheadCoordinates.localPositionOf(nodeCoordinates, Offset.Zero)
                        } else {
                            // Maps the saved point back into the current coordinates, e.g. if the
                            // node has shifted 48 px left, x becomes +48 and drawing stays put.
                            compensatedExpandedOffset.value?.let { expandedOffset ->
                                visibleOffset = nodeCoordinates.localPositionOf(
                                    lookaheadCoordinates,
                                    expandedOffset,
                                )
                            }
                        }
                    }
                }
                // Nothing is placed at zero alpha.
                if (state.motion.toolbarAlpha > 0f) {
                    placeable.placeWithLayer(0, 0, 0f) {
                        translationX = visibleOffset.x
                        translationY = visibleOffset.y
                        alpha = state.motion.toolbarAlpha
                        scaleX = state.motion.toolbarScale
                        scaleY = state.motion.toolbarScale
                        this.outsets = outsets
                    }
                }
            }
        }
    }
    Layout(
        content = {
            Box(
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = true,
                content = { content() },
            )
        },
        modifier = resolvedModifier,
        measurePolicy = compensatedMeasurePolicy,
    )
}
