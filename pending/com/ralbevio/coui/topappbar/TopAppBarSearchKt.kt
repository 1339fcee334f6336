/*
 * Lays out a top app bar whose toolbar content sits under a search bar that grows from a 40 dp
 * pill to the full available width as motion progress goes from 0 to 1. A blur layer behind it is
 * strongest halfway through that change. Everything runs through one CouiTopAppBarSearchState. Its
 * motion values drive sizes and alphas, and callbacks in the layout write measured positions and
 * visibility flags back into it. The SideEffect must capture expandedWidth first, because the
 * overlay is composed only once that width is above zero.
 */
package com.ralbevio.coui.topappbar

import android.graphics.Shader
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LayerOutsets
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/*
 * Content shown inside the search bar's BoxWithConstraints: the expanded width
 * sync, the toolbar content with its alpha layer and the search bar overlay.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun BoxWithConstraintsScope.topAppBarSearchContent(
    state: CouiTopAppBarSearchState,
    isExpanded: Boolean,
    endPadding: Dp,
    content: @Composable () -> Unit,
    navIconSlot: @Composable () -> Unit,
    trailingIcon: @Composable () -> Unit,
    showSearch: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    hint: String,
    requester: FocusRequester,
    enabled: Boolean,
    onClose: () -> Unit,
    onFocus: () -> Unit,
) {
    val density = LocalDensity.current
    // Available width minus the end padding, in pixels, clamped so it never goes below zero. For
    // example, maxWidth 1080 and endPadding 16 dp at density 3 gives 1080 - 48 = 1032.
    val maxWidthPx = (constraints.maxWidth - density.roundToPx(endPadding)).coerceAtLeast(0).toFloat()

    // Keep the expanded width in sync with the available width.
    SideEffect {
        // && binds tighter than ||, so the width is rewritten only when both the parameter and the
        // motion say expanded, or when no width has been captured yet. In the middle of the morph
        // it keeps its earlier value.
        if (isExpanded && state.motion.expanded || state.expandedWidth == 0f) {
            state.expandedWidth = maxWidthPx
        }
    }

    // ── Toolbar content — hidden from accessibility while expanded and faded by the toolbar alpha.
    TopAppBarActionVisibility(
        isExpanded = isExpanded,
        clipContent = false,
    ) {
        Box(
            modifier = Modifier
                .then(if (state.motion.expanded) Modifier.clearAndSetSemantics {} else Modifier)
                .graphicsLayer {
                    // toolbarAlpha is read inside the graphicsLayer block, so a change in alpha
                    // updates the layer without recomposing content().
                    alpha = state.motion.toolbarAlpha
                },
        ) {
            content()
        }
    }

    // ── Search bar overlay ────────────────────────────────────────────────────
    // Rendered in the shared-transition overlay above the toolbar while the
    // search bar is present.
    val renderer = checkNotNull(state.renderer)
    // On a pass where expandedWidth is still 0, nothing is drawn here. The SideEffect above fills
    // in the width after composition.
    if (state.motion.present && state.expandedWidth > 0f) {
        // checkNotNull throws IllegalStateException if no overlay scope is provided above this
        // composable.
        val overlayScope = checkNotNull(LocalCouiToolbarOverlay.current)
        // Only used to pick which end of the search background fades.
        val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

        // expandedWidth was pre-captured by SideEffect before the animation starts.
        val eWidth = state.expandedWidth
        val collapsedWidth = density.roundToPx(40.dp).toFloat()
        // Worked example with collapsedWidth 120 px and eWidth 1032: progress 0.5 gives a bar
        // width of 120 + 912 × 0.5 = 576. The max() keeps the width at least 120 even if progress
        // drops below 0.
        val progress = state.motion.progress

        // Immediate bar width morph
        val searchBarWidth = max(collapsedWidth, collapsedWidth + (eWidth - collapsedWidth) * progress)
        // Blur strength peaks mid-way and is zero at both ends of the morph
        val fadeBeyond = max(0f, 1f - abs(1f - progress - 0.5f) * 2f)
        // fadeBeyond is 1 at progress 0.5, giving 30 px. At progress 0.25 it is 1 - 0.25 × 2 =
        // 0.5, giving 15 px. At 0 or 1 it is 0.
        val blurRadiusPx = fadeBeyond * 30f

        val blurStartAlpha = remember { mutableStateOf<Float?>(null) }

        // Blur effect for the toolbar behind the growing bar; null when no blur is needed.
        val blurRenderEffect = remember(blurRadiusPx) {
            // The effect is keyed on the radius, so it is rebuilt for every new radius. It is null
            // at both ends of the morph, which removes the blur sheet entirely. DECAL treats
            // pixels outside the layer as transparent, so the edges do not smear.
            if (blurRadiusPx > 0f) {
                android.graphics.RenderEffect
                    .createBlurEffect(blurRadiusPx, blurRadiusPx, Shader.TileMode.DECAL)
                    .asComposeRenderEffect()
            } else null
        }

        // Dividing by density makes this equal to 120 physical pixels whatever the screen density,
        // for example 40 dp at density 3. It is recomputed only when density changes.
        val outsets = remember(density) {
            LayerOutsets(Dp(120f / density.density))
        }

        // This end padding matches the one subtracted in maxWidthPx, so a fully grown bar ends
        // exactly where the measured width ends. The overlay is always drawn above the toolbar at
        // z-index 1.
        TopAppBarActionVisibility(
            modifier = with(overlayScope) {
                Modifier
                    .padding(end = endPadding)
                    .renderInSharedTransitionScopeOverlay(zIndexInOverlay = 1f, renderInOverlay = { true })
            },
            isExpanded = isExpanded,
            clipContent = false,
        ) {
            // The outer element receives the same morphing width and the small animation corner
            // radius from the renderer, so its bounds follow the inner bar.
            TopAppBarSearchContentElement(
                maxWidth = searchBarWidth,
                isExpanded = isExpanded,
                hasVisibleSearchBar = state.motion.present,
                cornerRadiusPx = renderer.measurements.smallAnimationCornerRadius
            ) {
                // The background fade applies once the morph has started or the motion is
                // expanded. It is ELongEnd in right-to-left layouts and ELongStart otherwise, and
                // None while fully collapsed.
                TopAppBarSearchContentElement(
                    maxWidth = searchBarWidth,
                    contentSlot = content@{
                        // The visibility flag is the inverse of motion.expanded. Once progress is
                        // above 0 the element keeps a single state, and its cold-state callback
                        // sets the flag that later drives the alpha in onBackgroundColorChanged.
                        TopAppBarActionVisibility(
                            isExpanded = !state.motion.expanded,
                            modifier = Modifier.fillMaxWidth(),
                            topAppBarElementState = TopAppBarElementState(
                                keepSingleState = progress > 0,
                                onColdStateKept = {
                                    state.searchBarColdStateKept = true
                                }
                            )
                        ) {
                            SearchBarLayout(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .onGloballyPositioned { coords ->
                                        if (!isExpanded && !state.motion.expanded)
                                            // Records the right edge of the field in root
                                            // coordinates, but only while collapsed in both the
                                            // parameter and the motion. A mid-morph layout
                                            // therefore never overwrites it.
                                            state.collapsedFieldTrailingPaddingOffsetPx =
                                                coords.boundsInRoot().right
                                    }
                                    .onPlaced { coords ->
                                        if (isExpanded)
                                            // Records the field's start x in root coordinates,
                                            // rounded to whole pixels, only while expanded.
                                            state.searchBarContentStartPaddingPx = coords.positionInRoot().x.roundToInt()
                                    },
                                isExpanded = isExpanded,
                                navIcon = navIconSlot,
                                titleSoftWrap = false,
                                title = {
                                    TopAppBarSearchInputField(
                                        query = query,
                                        onQueryChange = onQueryChange,
                                        onSearch = onSearch,
                                        hint = hint,
                                        isExpanded = isExpanded,
                                        state = state,
                                        focusRequester = requester,
                                        isActionHandling = enabled,
                                        onFocus = onFocus,
                                    )
                                },
                                searchBarEndSlot = if (!isExpanded) ({ ClearSearchBarGroup(onClose, query, isExpanded) }) else null,
                            )
                        }
                    },
                    cornerRadius = renderer.measurements.smallAnimationCornerRadius,
                    maxHeight = InputFiledHeight,
                    backgroundFade = if (state.motion.expanded || progress > 0f) if (isRtl) AppBarSearchBackgroundFade.ELongEnd else AppBarSearchBackgroundFade.ELongStart else AppBarSearchBackgroundFade.None,
                    renderer = renderer,
                    outSets = outsets,
                    onBackgroundColorChanged = { color ->

                        val alpha = if (state.searchBarColdStateKept) 0f else 1f
                        if (!isExpanded && !state.motion.expanded) {
                            // This callback returns the colour unchanged and only updates state.
                            // Alpha becomes 0 once the cold state has been kept, otherwise 1. For
                            // example, with isExpanded false, progress 0.3 and the cold state
                            // kept, progressBackground is true, so showListContent becomes false
                            // until the morph ends.
                            state.collapseSearchAlpha = alpha
                        }
                        val progressBackground = progress > 0f && !isExpanded
                        state.showListContent = isExpanded || (state.searchBarColdStateKept && !progressBackground)
                        state.updateFieldBackgroundAlpha(
                            isExpanded,
                            progress,
                            alpha
                        )
                        color
                    },
                )
            }

            // ── Blur sheet — GPU-blurs toolbar icons, sized to the morphing width ──
            if (blurRenderEffect != null) {
                // Composed only while the blur radius is above zero, which means only while the
                // morph is in progress.
                TopAppBarElement(
                    sharedTransitionScope = overlayScope,
                    renderer = renderer,
                    modifier = Modifier
                        .graphicsLayer { renderEffect = blurRenderEffect }

                ) {
                    // Aligned to the end and sized to searchBarWidth converted back to dp, so the
                    // blurred area grows toward the start in step with the search bar.
                    Box(
                        contentAlignment = Alignment.CenterEnd,
                        modifier = Modifier
                            .width(with(LocalDensity.current) { searchBarWidth.toDp() })
                            .fillMaxHeight()
                            .align(Alignment.CenterEnd)
                            .background(
                                brush = Brush.horizontalGradient(
                                    colorStops = *arrayOf(
                                        0.4f to Color.Transparent, 1f to Color.Transparent,
                                    )
                                )
                            )
                    )
                }
            }
        }
    }
}
