/*
 * Two COUI top bars that draw their content over a backdrop-blurred surface: TopAppBar has a fixed
 * height, while LargeTopAppBar folds between an expanded and a collapsed height. Both wrap the
 * private AppBarLayout in TopAppBarSurface and provide the dark flag through LocalCouiDarkTheme.
 * AppBarLayout measures three slots in a fixed order (navigation, actions, title). It reads the
 * collapse fraction from the optional CouiCollapsingAppBarState to interpolate height, title
 * position and title scale. withTitleOverrides merges caller title styles onto the default styles,
 * so that a font-size change also scales the line height.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.LoadedFontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.util.lerp
import kotlin.math.roundToInt

import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.LocalCouiBackdrop
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.LocalCouiDarkTheme
import com.ralbevio.coui.theme.ProvideCouiContent

/**
 * COUI 标准顶栏。
 */
@Composable
fun TopAppBar(
    modifier: Modifier = Modifier,
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    dark: Boolean = CouiTheme.isDark,
    colors: CouiTopAppBarColors = CouiTopAppBarDefaults.colors(dark = dark),
    windowInsets: WindowInsets = CouiTopAppBarDefaults.windowInsets,
    backdrop: CouiBackdrop = LocalCouiBackdrop.current
        ?: error("顶栏需要显式 backdrop 或 ProvideCouiBackdrop 作用域"),
    useCouiBlur: Boolean = LocalUseCouiTopAppBarBlur.current,
) {
    // Density converts the 30px blur radius below into Dp, so the radius stays the same in
    // pixels on every screen.
    val density = LocalDensity.current

    // The surface gets no height lambda here, unlike LargeTopAppBar.
    TopAppBarSurface(
        modifier = modifier.fillMaxWidth(),
        backdrop = backdrop,
        referenceBlurRadius = with(density) { CouiTopAppBarDefaults.systemBlurRadiusPx.toDp() },
        gradientSpeed = CouiTopAppBarDefaults.systemGradientSpeed,
        gradientColor = colors.backgroundColor,
        dark = dark,
        useCouiBlur = useCouiBlur,
    ) {
        CompositionLocalProvider(LocalCouiDarkTheme provides dark) {
            // Passing equal expanded and collapsed heights makes isCollapsing false in
            // AppBarLayout, so the measure policy uses a fraction of 1 and never scales the title.
            AppBarLayout(
                title = title,
                navigationIcon = navigationIcon,
                actions = actions,
                colors = colors,
                windowInsets = windowInsets,
                expandedHeight = CouiTopAppBarDefaults.height,
                collapsedHeight = CouiTopAppBarDefaults.height,
                state = null,
            )
        }
    }
}

/**
 * COUI 大标题顶栏，可随滚动在展开高度与收起高度之间折叠。
 */
@Composable
fun LargeTopAppBar(
    modifier: Modifier = Modifier,
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    scrollBehavior: CouiTopAppBarScrollBehavior? = null,
    dark: Boolean = CouiTheme.isDark,
    colors: CouiTopAppBarColors = CouiTopAppBarDefaults.colors(dark = dark),
    windowInsets: WindowInsets = CouiTopAppBarDefaults.windowInsets,
    expandedHeight: Dp = CouiTopAppBarDefaults.expandedHeight,
    collapsedHeight: Dp = CouiTopAppBarDefaults.collapsedHeight,
    backdrop: CouiBackdrop = LocalCouiBackdrop.current
        ?: error("顶栏需要显式 backdrop 或 ProvideCouiBackdrop 作用域"),
    expandedTitleStyle: TextStyle = TextStyle.Default,
    collapsedTitleStyle: TextStyle = TextStyle.Default,
    useCouiBlur: Boolean = LocalUseCouiTopAppBarBlur.current,
) {
    // The heights must be finite, collapsed must be positive, and expanded must be strictly
    // greater. Otherwise the collapse distance could be zero or negative, and the interpolation
    // below would be meaningless.
    require(
        expandedHeight.value.isFinite() && collapsedHeight.value.isFinite() &&
        collapsedHeight > 0.dp && expandedHeight > collapsedHeight
    ) { "展开高度必须大于收起高度，且高度必须是有限正数" }
    // Only sp sizes are accepted, because the scale ratio and the line-height rescaling in
    // withTitleOverrides convert both sizes with toPx. Unspecified means no size override.
    require(
        expandedTitleStyle.fontSize.isUnspecified ||
            (expandedTitleStyle.fontSize.isSp && expandedTitleStyle.fontSize.value.isFinite() && expandedTitleStyle.fontSize.value > 0f)
    ) { "展开字号必须为 Unspecified 或有限正数 sp" }
    require(
        collapsedTitleStyle.fontSize.isUnspecified ||
            (collapsedTitleStyle.fontSize.isSp && collapsedTitleStyle.fontSize.value.isFinite() && collapsedTitleStyle.fontSize.value > 0f)
    ) { "收起字号必须为 Unspecified 或有限正数 sp" }
    val density = LocalDensity.current

    // 将参数同步到 state 的折叠范围上
    val state = scrollBehavior?.state
    // SideEffect runs after every successful composition, so the state's range always matches the
    // latest heights before the next scroll updates the offset.
    SideEffect {
        state?.updateRange(density, false, expandedHeight, collapsedHeight)
        state?.updateSearch(false, false)
    }

    // 当前折叠偏移（限制在展开与收起高度之差内），随 offset 变化
    val appBarHeightDp = remember(density, expandedHeight, collapsedHeight, state) {
        {
            // Each height is rounded to whole pixels before subtracting, the same rounding the
            // measure policy uses. The clamp range therefore matches the laid-out height
            // difference. For example, at density 2 with 100dp and 56dp, the range is 200 − 112 =
            // 88px.
            val collapseDistancePx = with(density) {
                expandedHeight.roundToPx() - collapsedHeight.roundToPx()
            }
            // With no scroll behavior the offset is 0, so the lambda always yields 0dp.
            val offsetPx = state?.offsetPx ?: 0f
            // The offset is clamped to [0, range] and then returned in Dp. An offset of 120px with
            // an 88px range gives 88px, which is 44dp at density 2. Because this is a lambda, the
            // surface reads the offset when it calls it, not at composition time.
            with(density) {
                collapseDistancePx.toFloat().let { range ->
                    offsetPx.coerceIn(0f, range.coerceAtLeast(0f)).toDp()
                }
            }
        }
    }

    // bottomExtension is set only for this collapsing variant.
    TopAppBarSurface(
        modifier = modifier.fillMaxWidth(),
        backdrop = backdrop,
        referenceBlurRadius = with(density) { CouiTopAppBarDefaults.systemBlurRadiusPx.toDp() },
        bottomExtension = CouiCollapsingAppBarDefaults.titleOnlyBlurExtension,
        gradientSpeed = CouiTopAppBarDefaults.systemGradientSpeed,
        gradientColor = colors.backgroundColor,
        dark = dark,
        topExtension = appBarHeightDp,
        useCouiBlur = useCouiBlur,
    ) {
        CompositionLocalProvider(LocalCouiDarkTheme provides dark) {
            AppBarLayout(
                title = title,
                navigationIcon = navigationIcon,
                actions = actions,
                colors = colors,
                windowInsets = windowInsets,
                expandedHeight = expandedHeight,
                collapsedHeight = collapsedHeight,
                state = state,
                expandedTitleStyle = expandedTitleStyle,
                collapsedTitleStyle = collapsedTitleStyle,
            )
        }
    }
}

// ---- 布局 ----

@Composable
private fun AppBarLayout(
    title: @Composable () -> Unit,
    navigationIcon: @Composable () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    colors: CouiTopAppBarColors,
    windowInsets: WindowInsets,
    expandedHeight: Dp,
    collapsedHeight: Dp,
    state: CouiCollapsingAppBarState?,
    expandedTitleStyle: TextStyle = TextStyle.Default,
    collapsedTitleStyle: TextStyle = TextStyle.Default,
) {
    // Only LargeTopAppBar with valid heights makes this true. A fixed bar lays out directly in the
    // collapsed state.
    val isCollapsing = expandedHeight > collapsedHeight
    val density = LocalDensity.current
    val defaultTitleTextStyle = CouiTopAppBarDefaults.titleTextStyle()
    val expandedBaseTitleTextStyle = if (isCollapsing) {
        CouiTopAppBarDefaults.expandedTitleTextStyle()
    } else defaultTitleTextStyle
    // Captured before overrides are applied. withTitleOverrides compares against it to decide
    // whether a missing weight should default to Bold.
    val defaultFamily = expandedBaseTitleTextStyle.fontFamily

    // The theme title color is applied first, so a color in expandedTitleStyle still wins in the
    // merge.
    val expandedTitleTextStyle = expandedBaseTitleTextStyle.copy(color = colors.titleColor).withTitleOverrides(
        overrides = expandedTitleStyle,
        density = density,
        defaultFamily = defaultFamily,
    )
    val collapsedFontSize = collapsedTitleStyle.fontSize
    // The collapsed size is handled by scaling during the fold. Stripping it here shows whether
    // any other collapsed override exists.
    val collapsedStyleWithoutSize = if (collapsedFontSize.isUnspecified) {
        collapsedTitleStyle
    } else collapsedTitleStyle.copy(fontSize = TextUnit.Unspecified)
    // 仅在存在收起样式覆盖时才追踪是否已完全收起
    val reachedCollapsed = if (collapsedStyleWithoutSize != TextStyle.Default) {
        // derivedStateOf makes this composable recompose only when the bar crosses into or out of
        // full collapse, not on every offset change.
        val collapsedState = remember(state) {
            derivedStateOf { state?.collapsedFraction == 1f }
        }
        collapsedState.value
    } else false
    // Once fully collapsed, the collapsed overrides are layered onto the expanded style. Any
    // collapsed font size then replaces the scaled rendering with a real size change.
    val currentTitleStyle = if (reachedCollapsed) {
        expandedTitleTextStyle.withTitleOverrides(
            overrides = if (collapsedFontSize.isUnspecified && defaultTitleTextStyle.fontSize.isSp &&
                expandedTitleTextStyle.fontSize.isSp
            ) {
                collapsedTitleStyle.copy(fontSize = defaultTitleTextStyle.fontSize)
            } else collapsedTitleStyle,
            density = density,
            defaultFamily = defaultFamily,
        )
    } else expandedTitleTextStyle

    // The policy is rebuilt whenever the title style or the reachedCollapsed flag changes, because
    // both feed the scale computation.
    val measurePolicy = remember(
        expandedHeight, collapsedHeight, state, isCollapsing, collapsedFontSize,
        defaultTitleTextStyle, density, currentTitleStyle, reachedCollapsed,
    ) {
        MeasurePolicy { measurables, constraints ->
            val slotConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            // The indices depend on the child order in the Layout content below: navigation first,
            // actions second, title third.
            val navigationPlaceable = measurables[0].measure(slotConstraints)
            val actionsPlaceable = measurables[1].measure(slotConstraints)
            // The title gets whatever width the two icon slots leave, never below 0.
            val titlePlaceable = measurables[2].measure(
                slotConstraints.copy(
                    maxWidth = (constraints.maxWidth - navigationPlaceable.width - actionsPlaceable.width)
                        .coerceAtLeast(0),
                ),
            )

            val collapsedHeightPx = collapsedHeight.roundToPx()
            val expandedHeightPx = expandedHeight.roundToPx()
            // 不可折叠时始终按收起状态布局
            val fraction = if (isCollapsing) (state?.collapsedFraction ?: 0f).coerceIn(0f, 1f) else 1f
            // lerp goes from the expanded height at fraction 0 to the collapsed height at fraction
            // 1. With 200px and 112px at fraction 0.5, the height is 156px.
            val layoutHeight = lerp(expandedHeightPx, collapsedHeightPx, fraction)

            // 尚未切换到收起样式时，标题按字号比例缩放过渡到收起尺寸
            val titleScale = if (isCollapsing && !reachedCollapsed) {
                // If no collapsed size is given, the plain default title size is the scaling
                // target.
                val targetFontSize = if (collapsedFontSize.isSpecified) {
                    collapsedFontSize
                } else defaultTitleTextStyle.fontSize
                val currentFontSize = currentTitleStyle.fontSize
                // Scaling needs both sizes in sp and a positive current size. Otherwise the title
                // keeps scale 1.
                if (targetFontSize.isSp && currentFontSize.isSp && currentFontSize.value > 0f) {
                    // Example: current 30sp, target 20sp, fraction 0.5 gives lerp(1, 0.667, 0.5) ≈
                    // 0.833.
                    lerp(1f, with(density) { targetFontSize.toPx() / currentFontSize.toPx() }, fraction)
                } else 1f
            } else 1f

            // The title always starts right after the navigation slot, in both states.
            val titleX = navigationPlaceable.width
            // The scaled title height is centered in the collapsed band. With 112px and a 40px
            // title at scale 0.833, the y position is (112 − 33.3) / 2 ≈ 39.
            val collapsedTitleY = ((collapsedHeightPx - titlePlaceable.height * titleScale) / 2f).roundToInt()
            // When expanded, the title sits below the collapsed band, centered in the extra space.
            // With 200px and 112px and a 40px title, the y position is 112 + (88 − 40) / 2 = 136.
            // A title taller than the gap is pinned to 112.
            val expandedTitleY = collapsedHeightPx +
                ((expandedHeightPx - collapsedHeightPx - titlePlaceable.height) / 2).coerceAtLeast(0)
            val titleY = lerp(expandedTitleY, collapsedTitleY, fraction)

            layout(constraints.maxWidth, layoutHeight) {
                // The navigation and actions slots are always centered in the top collapsed band,
                // so they stay put while the bar folds.
                navigationPlaceable.placeRelative(0, (collapsedHeightPx - navigationPlaceable.height) / 2)
                actionsPlaceable.placeRelative(
                    constraints.maxWidth - actionsPlaceable.width,
                    (collapsedHeightPx - actionsPlaceable.height) / 2,
                )
                // Scaling happens in a graphics layer, so the title is measured once at full size
                // and only its drawing shrinks.
                titlePlaceable.placeRelativeWithLayer(titleX, titleY) {
                    scaleX = titleScale
                    scaleY = titleScale
                    // A top-left origin keeps the scaled title anchored at (titleX, titleY)
                    // instead of drifting toward its center.
                    transformOrigin = TransformOrigin(0f, 0f)
                }
            }
        }
    }

    // The insets padding shrinks the constraints, so the measure policy works inside the inset
    // area.
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart) {
                CompositionLocalProvider(
                    LocalCouiToolbarContentColor provides colors.navigationIconColor
                ) {
                    ProvideCouiContent(colors.navigationIconColor, content = navigationIcon)
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                CompositionLocalProvider(
                    LocalCouiToolbarContentColor provides colors.actionIconColor
                ) {
                    ProvideCouiContent(colors.actionIconColor) {
                        actions()
                    }
                }
            }

            Box(
                modifier = Modifier.semantics { heading() },
                contentAlignment = Alignment.TopStart,
            ) {
                // An explicit color in the title style takes priority; otherwise the theme title
                // color is used.
                ProvideCouiContent(
                    if (currentTitleStyle.color == Color.Unspecified) colors.titleColor
                    else currentTitleStyle.color,
                    currentTitleStyle,
                    false,
                    title,
                )
            }
        },
        modifier = Modifier.windowInsetsPadding(windowInsets),
        measurePolicy = measurePolicy,
    )
}

/** 按 overrides 调整字号（行高同比缩放），并合并其余样式。 */
private fun TextStyle.withTitleOverrides(
    overrides: TextStyle,
    density: Density,
    defaultFamily: FontFamily?,
): TextStyle {
    // The line height is scaled by the same ratio as the font size. For example, 30sp with a 36sp
    // line height changed to 20sp gives a 24sp line height.
    val withScale = if (!overrides.fontSize.isUnspecified && overrides.fontSize != fontSize) {
        copy(
            fontSize = overrides.fontSize,
            lineHeight = if (lineHeight.isSp) with(density) {
                (lineHeight.toPx() * overrides.fontSize.toPx() / fontSize.toPx()).toSp()
            } else lineHeight,
        )
    } else this

    // A style with no overrides only needs the size adjustment, so the family and weight logic is
    // skipped.
    if (overrides == TextStyle.Default) return withScale

    // A family in the overrides always wins.
    val family = when {
        overrides.fontFamily != null -> overrides.fontFamily
        // If the current family is a LoadedFontFamily and only weight or style is overridden, the
        // family switches to SansSerif.
        fontFamily is LoadedFontFamily && (overrides.fontWeight != null || overrides.fontStyle != null) -> {
            FontFamily.SansSerif
        }
        else -> overrides.fontFamily
    }
    // When no weight is given, Bold is applied only if a family was picked above and the receiver
    // still uses the default family.
    val weight = overrides.fontWeight ?: if (family != null && fontFamily == defaultFamily) {
        FontWeight.Bold
    } else null

    // The size is cleared here because withScale already holds it. Null family and weight in the
    // override leave the receiver's values in place during the merge.
    return withScale.merge(
        overrides.copy(
            fontSize = TextUnit.Unspecified,
            fontWeight = weight,
            fontFamily = family,
        )
    )
}
