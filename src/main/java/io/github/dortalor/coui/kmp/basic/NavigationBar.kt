/*
 * Draws a bottom navigation bar whose height folds away when it is hidden, with space added below
 * it for the system insets. The bar passes its display mode, its tooltip anchor container and a
 * wide-layout flag to its row content through composition locals. NavigationBarItem reads those
 * locals to pick a layout for each mode, and it animates the icon tint and, in one mode, the icon
 * position and label fade. NavigationBarItemIcon is a custom Layout that takes the icon's size and
 * draws an optional badge over its top-right corner, nudged by how many digits the count has.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.captionBar
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.theme.COUITheme
import io.github.dortalor.coui.kmp.utils.Platform
import io.github.dortalor.coui.kmp.utils.platform

import kotlin.math.roundToInt

/**
 * NavigationBar provides its mode parameter here for its content only, so an item used outside a
 * bar sees IconAndText.
 */
val LocalNavigationBarDisplayMode: ProvidableCompositionLocal<NavigationBarDisplayMode> =
    compositionLocalOf { NavigationBarDisplayMode.IconAndText }
/**
 * Private, so only the items here read it, and it is false outside a bar. Because the local is
 * static, a change in value recomposes everything under the provider rather than only the places
 * that read it.
 */
private val LocalNavigationBarWideLayout = staticCompositionLocalOf { false }
/**
 * The show curve starts fast and settles gently; the hide curve starts slowly and speeds up toward
 * the end.
 */
private val NavigationBarShowEasing = CubicBezierEasing(0.0f, 0.0f, 0.1f, 1.0f)
private val NavigationBarHideEasing = CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f)

/**
 * The content runs in a RowScope so that items can use weight to share the width equally.
 */
@Composable
fun NavigationBar(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    color: Color = NavigationBarDefaults.color(),
    showDivider: Boolean = true,
    defaultWindowInsetsPadding: Boolean = true,
    mode: NavigationBarDisplayMode = NavigationBarDisplayMode.IconAndText,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the bottom side of the caption bar inset counts here; it is added to the spacer height
    // further down.
    val captionBarBottomPadding = WindowInsets.captionBar.only(WindowInsetsSides.Bottom).asPaddingValues().calculateBottomPadding()
    // A zero or negative inset animates to 0dp, and any change to the inset slides over 300ms
    // rather than jumping.
    val animateCaptionBarBottomPadding by animateDpAsState(
        targetValue = if (captionBarBottomPadding <= 0.dp) 0.dp else captionBarBottomPadding,
        animationSpec = tween(300)
    )

    // A value of 0 means fully shown and 1 means fully hidden. The starting value matches visible,
    // so the bar does not animate when it first appears.
    val hideTransition = remember { Animatable(if (visible) 0f else 1f) }
    // This effect is keyed on visible, so each toggle cancels a running animation and continues
    // from the current value; reversing halfway resumes from a partial height.
    LaunchedEffect(visible) {
        hideTransition.animateTo(
            targetValue = if (visible) 0f else 1f,
            animationSpec = if (visible) {
                tween(
                    durationMillis = NavigationBarDefaults.ShowDurationMillis,
                    easing = NavigationBarShowEasing,
                )
            } else {
                tween(
                    durationMillis = NavigationBarDefaults.HideDurationMillis,
                    easing = NavigationBarHideEasing,
                )
            },
        )
    }

    // The same container instance goes both to the column modifier and, through
    // LocalTooltipAnchorContainer, to the items.
    val tooltipAnchorContainer = rememberTooltipAnchorContainer(TooltipAnchorType.Navigation)
    val windowInfo = LocalWindowInfo.current
    val containerWidth = windowInfo.containerDpSize.width
    val isWideLayout = containerWidth >= NavigationBarDefaults.WideLayoutBreakpoint
    // The narrow padding applies only when the layout is not wide and the window is portrait or
    // square; a narrow landscape window still gets the wide padding.
    val horizontalPadding = if (!isWideLayout && containerWidth <= windowInfo.containerDpSize.height) {
        NavigationBarDefaults.HorizontalPadding
    } else {
        NavigationBarDefaults.HorizontalPaddingWide
    }

    Column(
        modifier = modifier
            .tooltipAnchorContainer(tooltipAnchorContainer)
            // Collapses the bar's height as the hide transition progresses
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // For example, a measured height of 80px with the transition at 0.25 reports 60px,
                // and at 1 it reports 0. The child keeps its full measured size at the top-left;
                // only the reported height shrinks, so the layout around the bar closes up.
                val animatedHeight = (placeable.height * (1f - hideTransition.value)).roundToInt()
                layout(placeable.width, animatedHeight) {
                    placeable.placeRelative(0, 0)
                }
            }
            .fillMaxWidth()
            .background(color),
    ) {
        if (showDivider) {
            HorizontalDivider()
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // These values are provided only around the row content, so the divider and the inset
            // spacer do not see them.
            CompositionLocalProvider(
                LocalNavigationBarDisplayMode provides mode,
                LocalTooltipAnchorContainer provides tooltipAnchorContainer,
                LocalNavigationBarWideLayout provides isWideLayout,
            ) {
                content()
            }
        }

        if (defaultWindowInsetsPadding) {
            // iOS gets a fixed 20dp; other platforms use the navigation bar inset.
            val systemBarsBottomPadding = if (platform() != Platform.IOS) {
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            } else {
                20.dp
            }
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .layout { measurable, constraints ->
                        val paddingPx = (systemBarsBottomPadding + animateCaptionBarBottomPadding).roundToPx()
                        val newConstraints = constraints.copy(
                            minHeight = paddingPx,
                            maxHeight = paddingPx,
                        )
                        val placeable = measurable.measure(newConstraints)
                        layout(placeable.width, paddingPx) {
                            placeable.placeRelative(0, 0)
                        }
                    }
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { })
                    },
            )
        }
    }
}

/**
 * Each item takes an equal share of the row width through weight(1f) and has a fixed height.
 */
@Composable
fun RowScope.NavigationBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    badge: Int? = null,
) {
    // The same interaction source is passed to selectable, so a press changes the icon tint.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val colorScheme = COUITheme.colorScheme
    
    // The text color switches at once and reacts only to enabled and selected; only the icon tint
    // animates and responds to a press.
    val itemTextColor = when {
        !enabled -> colorScheme.disabledNeutral
        selected -> colorScheme.labelPrimary
        else -> colorScheme.labelSecondary
    }

    val iconTintDuration = NavigationBarDefaults.IconFadeDurationMillis
    // Disabled takes priority over both selected and pressed.
    val iconTint by animateColorAsState(
        targetValue = when {
            !enabled -> colorScheme.disabledNeutral
            selected || isPressed -> colorScheme.labelPrimary
            else -> colorScheme.labelSecondary
        },
        animationSpec = tween(durationMillis = iconTintDuration, easing = LinearEasing),
        label = "navigationItemIconTint",
    )
    val textColor = itemTextColor

    val displayMode = LocalNavigationBarDisplayMode.current
    val isWideLayout = LocalNavigationBarWideLayout.current
    val density = LocalDensity.current
    // Dp.toSp divides by both density and fontScale, so the label keeps the same physical size as
    // the Dp value and does not grow with the user's font-scale setting.
    val labelFontSize = with(density) {
        (if (isWideLayout) NavigationBarDefaults.LabelFontSizeWide else NavigationBarDefaults.LabelFontSize).toSp()
    }
    val textFontSize = with(density) { NavigationBarDefaults.TextFontSize.toSp() }

    val animateTopPadding = NavigationBarDefaults.IconTopPadding
    // This value centers the icon vertically in the item. For example, a 56dp item with a 24dp
    // icon gives 16dp.
    val unselectedTopPadding = (NavigationBarDefaults.ItemHeight - NavigationBarDefaults.IconSize) / 2
    val animateBottomPadding = NavigationBarDefaults.LabelBottomPadding

    // With indication set to null there is no ripple; a press is shown only through the icon tint.
    Box(
        modifier = modifier
            .height(NavigationBarDefaults.ItemHeight)
            .weight(1f)
            .selectable(
                selected = selected,
                onClick = onClick,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Tab,
            )
            .padding(horizontal = NavigationBarDefaults.ItemHorizontalPadding),
    ) {
        when (displayMode) {
            NavigationBarDisplayMode.IconAndText -> {
                // In a wide layout the icon and label sit side by side in the center. weight(1f,
                // fill = false) lets the label take only the width it needs, up to what is left,
                // and ellipsize beyond that.
                if (isWideLayout) {
                    Row(
                        modifier = Modifier.align(Alignment.Center),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A disabled item never shows its badge; every branch applies the same
                        // rule.
                        NavigationBarItemIcon(
                            icon = icon,
                            tint = iconTint,
                            label = label,
                            badge = if (enabled) badge else null,
                        )
                        Spacer(Modifier.width(NavigationBarDefaults.IconLabelSpacingWide))
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f, fill = false),
                            fontSize = labelFontSize,
                            fontWeight = FontWeight.Medium, 
                            color = textColor,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                } else {
                    // In a narrow layout the icon is pinned to the top and the label to the bottom
                    // of the fixed-height box.
                    NavigationBarItemIcon(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = animateTopPadding),
                        icon = icon,
                        tint = iconTint,
                        label = label,
                        badge = if (enabled) badge else null,
                    )
                    Text(
                        text = label,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = animateBottomPadding),
                        fontSize = labelFontSize,
                        fontWeight = FontWeight.Medium,
                        color = textColor,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // This mode uses textFontSize, which does not change with the wide layout.
            NavigationBarDisplayMode.TextOnly -> {
                Text(
                    text = label,
                    modifier = Modifier.align(Alignment.Center),
                    fontSize = textFontSize,
                    fontWeight = FontWeight.Medium, 
                    color = textColor,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The label is not drawn in this mode but is still used as the icon's content
            // description.
            NavigationBarDisplayMode.IconOnly -> {
                NavigationBarItemIcon(
                    modifier = Modifier.align(Alignment.Center),
                    icon = icon,
                    tint = iconTint,
                    label = label,
                    badge = if (enabled) badge else null,
                )
            }
            // A selected item moves its icon from the center to the top and fades its label in;
            // deselecting reverses both over 300ms. An unselected label stays composed and
            // measured, only at alpha 0.
            NavigationBarDisplayMode.IconWithSelectedLabel -> {
                // These animated states exist only while this branch is composed, so switching to
                // another mode and back starts them fresh.
                val iconTopPadding by animateDpAsState(
                    targetValue = if (selected) animateTopPadding else unselectedTopPadding,
                    animationSpec = tween(300),
                    label = "iconTopPadding",
                )

                val textAlpha by animateFloatAsState(
                    targetValue = if (selected) 1f else 0f,
                    animationSpec = tween(300),
                    label = "textAlpha",
                )

                NavigationBarItemIcon(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = iconTopPadding),
                    icon = icon,
                    tint = iconTint,
                    label = label,
                    badge = if (enabled) badge else null,
                )

                Text(
                    text = label,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = animateBottomPadding)
                        .graphicsLayer { alpha = textAlpha },
                    fontSize = labelFontSize,
                    fontWeight = FontWeight.Medium, 
                    color = textColor,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The icon and its badge are laid out together so the badge can overhang the icon without changing
 * the item's spacing.
 */
@Composable
private fun NavigationBarItemIcon(
    modifier: Modifier = Modifier,
    icon: ImageVector,
    tint: Color,
    label: String,
    badge: Int?,
) {
    Layout(
        modifier = modifier,
        // Sizes to the icon and places the badge at its top-right corner
        measurePolicy = { measurables, constraints ->
            val iconPlaceable = measurables[0].measure(constraints)
            val badgePlaceable = measurables.getOrNull(1)?.measure(Constraints())

            layout(iconPlaceable.width, iconPlaceable.height) {
                iconPlaceable.placeRelative(0, 0)
                
                if (badgePlaceable != null && badge != null) {
                    val iconWidth = iconPlaceable.width
                    when {
                        // A count of zero or less uses the dot offset. The badge's right edge
                        // lines up with the icon's right edge, then moves right and up by the
                        // offset. For example, a 48px icon, a 12px badge and a 3px offset give
                        // x=39, y=-3.
                        badge <= 0 -> {
                            val offsetPx = NavigationBarDefaults.BadgeDotOffset.roundToPx()
                            badgePlaceable.placeRelative(iconWidth - badgePlaceable.width + offsetPx, -offsetPx)
                        }
                        else -> {
                            // A single digit shifts the badge 2dp left and 100..999 shifts it 1dp
                            // right; 10..99 and counts of 1000 or more get no extra shift.
                            val hOffset = NavigationBarDefaults.BadgeNumberHorizontalOffset + when {
                                badge < 10 -> (-2).dp 
                                badge in 100..999 -> 1.dp 
                                else -> 0.dp
                            }
                            val vOffset = NavigationBarDefaults.BadgeNumberVerticalOffset
                            badgePlaceable.placeRelative(
                                iconWidth - badgePlaceable.width + hOffset.roundToPx(),
                                -vOffset.roundToPx(),
                            )
                        }
                    }
                }
            }
        },
        content = {
            Image(
                modifier = Modifier.size(NavigationBarDefaults.IconSize),
                imageVector = icon,
                colorFilter = ColorFilter.tint(tint),
                contentDescription = label
            )
            if (badge != null) {
                // The badge is added as the second child only when a count is given, which matches
                // the getOrNull(1) lookup in the measure policy.
                Badge(
                    count = badge
                )
            }
        }
    )
}
