/*
 * Draws a collapsible top bar whose large title shrinks and moves into a collapsed strip as the
 * shared collapse state's offset grows, with an optional search bar placed under the title. Each
 * composition reads state.offsetPx and derives a clamped offset, a progress, a scale and an alpha
 * from it. A SideEffect pushes the current mode back into the state, and the derived numbers go to
 * a custom measure policy that sizes and places the title and search bar inside TopAppBarSurface.
 * The backdrop parameter defaults to the provided local and throws IllegalStateException when none
 * is provided. Whether a search bar is present switches nearly every constant and the easing.
 */
package com.ralbevio.coui.topappbar

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.search.CouiSearchBarState
import com.ralbevio.coui.search.rememberCouiSearchBarState
import com.ralbevio.coui.text.couiTextStyle
import com.ralbevio.coui.theme.CouiTheme

/**
 * 可折叠的顶栏，支持平滑过渡到搜索框，使用 [BasicText] 绘制标题，磨砂效果由 [CouiBackdrop] 提供
 */
@Composable
fun CollapsingTopAppBar(
    modifier: Modifier = Modifier,
    /**
     * 折叠状态
     *
     * @see CouiCollapsingAppBarState
     */
    state: CouiCollapsingAppBarState,
    /**
     * 搜索状态
     *
     * @see CouiSearchBarState
     * @see rememberCouiSearchBarState
     */
    searchState: CouiSearchBarState = rememberCouiSearchBarState(false),
    /** 标题文本 */
    title: String,
    /**
     * 标题颜色，为 [Color.Unspecified] 时使用 [CouiTheme.colorSchemeFor] 的 onSurface
     */
    color: Color = Color.Unspecified,
    /**
     * 磨砂背景，默认取 [LocalCouiBackdrop]
     *
     * @see CouiBackdrop
     * @see ProvideCouiBackdrop
     */
    backdrop: CouiBackdrop =
        LocalCouiBackdrop.current
            ?: throw IllegalStateException("顶栏需要显式 backdrop 或 ProvideCouiBackdrop 作用域"),
    /** 背景颜色，磨砂效果受 [backdrop] 控制 */
    backgroundColor: Color = Color.Unspecified,
    /**
     * 是否强制暗色 或根据主题自动适配
     *
     * @see CouiTheme.isDark
     * @see CouiTheme.colorSchemeFor
     */
    dark: Boolean = CouiTheme.isDark,
    /**
     * 是否使用 [CouiBackdrop] 获取的磨砂材质，默认取 [LocalUseCouiTopAppBarBlur]
     */
    useCouiBlur: Boolean = LocalUseCouiTopAppBarBlur.current,
    /** 可选的搜索框内容 */
    searchBar: @Composable (() -> Unit)? = null,
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val hasSearchBar = searchBar != null
    // Search only counts as active when a search bar is supplied, so an active flag left in
    // searchState has no effect without one.
    val isSearchActive = hasSearchBar && searchState.active
    // An unspecified color falls back to onSurface of the scheme chosen by dark, so forcing dark
    // also flips the default title color.
    val resolvedColor = if (color == Color.Unspecified) {
        CouiTheme.colorSchemeFor(dark).onSurface
    } else {
        color
    }

    val expandedTextStyle =
        if (hasSearchBar) {
            CouiTopAppBarDefaults.expandedTitleTextStyle()
        } else {
            // Without a search bar the expanded style is built here from a semibold typeface at
            // weight 700 and the expanded title size in pixels. It is remembered per density, so
            // it is rebuilt only when density changes.
            remember(density) {
                couiTextStyle(
                    typeface = Typeface.create(Typeface.create("sans-serif-semibold", Typeface.NORMAL), 700, false),
                    weight = 700,
                    pixels = with(density) { CouiCollapsingAppBarDefaults.expandedTitleSize.toPx() },
                    lineSpacing = 1f,
                    includeFontPadding = false,
                    density = density,
                )
            }
        }

    val fontBottomRate =
        remember(expandedTextStyle, density) {
            // A throwaway Paint with the same typeface, weight and pixel size is used only to read
            // the font's descent, the distance below the baseline in pixels. The measure policy
            // adds this value when it aligns the title in search-bar mode.
            Paint()
                .apply {
                    typeface =
                        Typeface.create(
                            Typeface.create("sans-serif-semibold", Typeface.NORMAL),
                            expandedTextStyle.fontWeight?.weight ?: 700,
                            false,
                        )
                    textSize =
                        with(density) { expandedTextStyle.fontSize.toPx() }
                }.fontMetrics
                .descent
        }

    // Heights are rounded to whole pixels so the offset range and the container height in the
    // measure policy fall on pixel boundaries.
    val titleHeight =
        with(density) {
            (if (hasSearchBar) {
                CouiCollapsingAppBarDefaults.titleHeight
            } else {
                CouiCollapsingAppBarDefaults.titleOnlyHeight
            }).roundToPx()
        }
            .toFloat()
    val collapsedTopPadding =
        with(density) { CouiCollapsingAppBarDefaults.collapsedTitleHeight.roundToPx() }.toFloat()
    val titleViewerBottom =
        with(density) {
            CouiCollapsingAppBarDefaults.titleBottom
                .toPx()
                .toInt()
                .toFloat()
        }
    // The start inset also depends on the mode. It is truncated to whole pixels, and the measure
    // policy uses it as the title's margin on both sides.
    val titleViewerStart =
        with(density) {
            (if (hasSearchBar) {
                CouiCollapsingAppBarDefaults.titleStart
            } else {
                CouiCollapsingAppBarDefaults.titleOnlyStart
            }).toPx()
        }
            .toInt()
            .toFloat()

    // With a search bar the offset may run the full title height, so the container can shrink to
    // zero. Without one it stops once only the collapsed strip is left.
    val maxOffset =
        if (hasSearchBar) {
            titleHeight
        } else {
            titleHeight - collapsedTopPadding
        }
    val currentOffset = state.offsetPx.coerceIn(0f, maxOffset)
    // Progress is measured against the span from full to collapsed height. For example,
    // titleHeight 200 and collapsed 120 give a span of 80, so offset 40 gives 0.5. In search mode,
    // offsets beyond the span push it above 1, hence the clamp below.
    val currentProgress = currentOffset / (titleHeight - collapsedTopPadding)
    val coercedProgress = currentProgress.coerceIn(0f, 1f)
    val titleAnimatedValue =
        if (hasSearchBar) {
            coercedProgress
        } else {
            // Only the title-only mode applies the easing curve; search mode follows the clamped
            // progress linearly.
            CouiCollapsingAppBarDefaults.titleEasing.transform(coercedProgress)
        }
    val collapsedScale =
        if (hasSearchBar) {
            0.7f
        } else {
            // Title-only mode shrinks the title by the ratio of the collapsed to the expanded
            // title size, so fully collapsed glyphs render at the collapsed size.
            CouiCollapsingAppBarDefaults.collapsedTitleSize /
                CouiCollapsingAppBarDefaults.expandedTitleSize
        }
    val searchPageProgress =
        if (hasSearchBar) {
            // Clamping the search page progress to 0..1 limits the title's upward translation
            // below to between 0 and 200 px.
            searchState.pageProgress.coerceIn(0f, 1f)
        } else {
            0f
        }

    // Runs after each committed composition to push the current mode and search lock into the
    // shared state. This way, later offset updates use the range for the layout that was just
    // composed.
    SideEffect {
        state.updateRange(
            density = density,
            hasSearchBar = hasSearchBar,
            expandedHeight = CouiCollapsingAppBarDefaults.titleOnlyHeight,
            collapsedHeight = CouiCollapsingAppBarDefaults.collapsedTitleHeight,
        )
        state.updateSearch(
            expanded = hasSearchBar && searchState.expanded,
            active = isSearchActive,
        )
    }

    val referenceBlurRadius = with(density) { CouiTopAppBarDefaults.systemBlurRadiusPx.toDp() }
    TopAppBarSurface(
        modifier = modifier.fillMaxWidth(),
        backdrop = backdrop,
        gradientColor = backgroundColor,
        referenceBlurRadius = referenceBlurRadius,
        bottomExtension =
            if (hasSearchBar) {
                CouiCollapsingAppBarDefaults.searchBlurExtension
            } else {
                CouiCollapsingAppBarDefaults.titleOnlyBlurExtension
            },
        backgroundAlpha =
            if (!hasSearchBar || isSearchActive) {
                1f
            } else {
                (state.contentOffsetPx / (30f * density.density)).coerceIn(0f, 1f)
            },
        gradientSpeed = CouiTopAppBarDefaults.systemGradientSpeed,
        dark = dark,
        topExtension = {
            with(density) { currentOffset.toDp() }
        },
        useCouiBlur = useCouiBlur,
        content = {
            val measurePolicy =
                remember(
                    titleViewerStart,
                    titleHeight,
                    currentOffset,
                    hasSearchBar,
                    collapsedTopPadding,
                    titleViewerBottom,
                    fontBottomRate,
                    density,
                    collapsedScale,
                    titleAnimatedValue,
                    coercedProgress,
                ) {
                    // The policy is recreated whenever any key changes, including every offset
                    // step, so the Layout re-measures with fresh numbers as the bar scrolls.
                    CollapsingTopAppBarMeasurePolicy(
                        start = titleViewerStart,
                        titleHeight = titleHeight,
                        offset = currentOffset,
                        hasSearchBar = hasSearchBar,
                        collapsedHeight = collapsedTopPadding,
                        titleBottom = titleViewerBottom,
                        descent = fontBottomRate,
                        density = density,
                        collapsedScale = collapsedScale,
                        titleAnimatedValue = titleAnimatedValue,
                        collapseProgress = coercedProgress,
                    )
                }

            Layout(
                modifier = Modifier.statusBarsPadding(),
                measurePolicy = measurePolicy,
                content = {
                    BasicText(
                        text = title,
                        modifier =
                            Modifier
                                .semantics { heading() }
                                .graphicsLayer {
                                    // In search mode the title fades with both collapse and search
                                    // content. For example, progress 0.5 and contentAlpha 1 give
                                    // alpha 0.5.
                                    this.alpha =
                                        if (hasSearchBar) {
                                            (1f - coercedProgress) * searchState.contentAlpha
                                        } else {
                                            1f
                                        }
                                    // Scale runs from 1 down to collapsedScale along the animated
                                    // value; with 0.7 at halfway it gives 0.85. Search mode
                                    // multiplies this by a factor between 0.8 and 1 that follows
                                    // contentAlpha.
                                    val titleScale = 1f - (1f - collapsedScale) * titleAnimatedValue
                                    val scale = if (hasSearchBar) searchState.contentAlpha * 0.2f + 0.8f else 1f
                                    this.scaleX = titleScale * scale
                                    // Y copies X so the title always scales uniformly.
                                    this.scaleY = this.scaleX
                                    this.translationY = searchPageProgress * -200f
                                    // The pivot sits at the top start edge, mirrored in RTL, so
                                    // the shrinking title stays anchored at its start inset
                                    // instead of drifting toward the centre.
                                    this.transformOrigin =
                                        TransformOrigin(
                                            pivotFractionX = if (layoutDirection == LayoutDirection.Rtl) 1f else 0f,
                                            pivotFractionY = 0f,
                                        )
                                },
                        style = expandedTextStyle.copy(color = resolvedColor),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )

                    if (searchBar != null) {
                        // propagateMinConstraints passes the policy's full-width minimum on to the
                        // search bar content.
                        Box(
                            contentAlignment = Alignment.TopStart,
                            propagateMinConstraints = true,
                        ) {
                            searchBar()
                        }
                    }
                },
            )
        },
    )
}
