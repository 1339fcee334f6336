/*
 * Supplies the top app bar's search button and feeds the shared search state the point the
 * expansion animation starts from. While the motion is not expanded, each placement turns the
 * button's centre into lookahead-scope coordinates and stores it as the state's source centre. The
 * floating surface may replace that point with the centre it reports on click. Both branches end
 * in the same handler, so the motion state and the caller's close callback always change together.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.lookaheadScopeCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.search.CouiSearchBarDefaults
import com.ralbevio.coui.search.CouiSearchIcon
import com.ralbevio.coui.theme.CouiIcon

// Content of the search button: records the button's centre as the expansion
// source and draws either a plain clickable target while the search motion is
// present or the floating search surface.
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalComposeUiApi::class)
@Composable
private fun TopAppBarSearchButtonContent(
    modifier: Modifier,
    state: CouiTopAppBarSearchState,
    onClose: () -> Unit,
    contentDescription: String,
    enabled: Boolean,
) {
    // The overlay scope may be null here, but the placement callback passes it through
    // checkNotNull, so this button must sit inside that overlay provider or placement throws.
    val scope = LocalCouiToolbarOverlay.current
    TopAppBarSearchAction(
        modifier = modifier.onPlaced { coordinates ->
            if (!state.motion.expanded && coordinates.size.width > 0) {
                val sharedScope = checkNotNull(scope)
                // Example: a 48 by 48 button gives the local point (24, 24), which is then mapped
                // into the lookahead scope's space.
                val lookaheadCoordinates = sharedScope.lookaheadScopeCoordinates(coordinates)
                state.sourceCenter = lookaheadCoordinates.localPositionOf(
                    coordinates,
                    Offset(coordinates.size.width * 0.5f, coordinates.size.height * 0.5f),
                )
            }
        },
        state = state,
    ) {
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The motion is collapsed before the caller is told the search closed.
            val onClick = {
                state.motion.finishCollapse()
                onClose()
            }
            // While the motion is present, an invisible 40dp target stands in for the surface,
            // with no ripple, and its clicks turn off once the motion is expanded.
            if (state.motion.present) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .semantics {
                            this.contentDescription = contentDescription
                        }
                        .clickable(
                            interactionSource = null,
                            indication = null,
                            enabled = enabled && !state.motion.expanded,
                            role = Role.Button,
                            onClick = onClick,
                        ),
                )
            } else {
                // checkNotNull means state.renderer must be set whenever the motion is absent, or
                // composition throws.
                SearchSurface(
                    Modifier.size(40.dp),
                    checkNotNull(state.renderer),
                    false,
                    enabled,
                    enabled,
                    enabled,
                    { center ->
                        state.sourceCenter = center
                        // The centre reported by the surface replaces the one stored at placement
                        // before the shared handler runs.
                        onClick()
                    },
                ) {
                    CouiIcon(
                        imageVector = CouiSearchIcon.imageVector,
                        contentDescription = contentDescription,
                        modifier = Modifier.size(CouiSearchBarDefaults.iconSize),
                    )
                }
            }
        }
    }
}
