/*
 * Draws a vertical navigation rail: NavigationRail builds a fixed-width, full-height column, with
 * optional window-inset padding and a trailing divider, around a custom Layout whose first child
 * is the header and whose other children are the items. NavigationRailMeasurePolicy measures those
 * children and spaces the items with one uniform gap from navigationRailItemGap, based on the
 * rail's maximum height captured by BoxWithConstraints. The rail publishes its display mode
 * through LocalNavigationRailDisplayMode, and each NavigationRailItem reads it to choose between
 * icon, label or both. Each item's tint comes from its selection state and its own press state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp

import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Display mode that [NavigationRail] provides to its items.
 */
public val LocalNavigationRailDisplayMode: ProvidableCompositionLocal<NavigationRailDisplayMode> =
    compositionLocalOf { NavigationRailDisplayMode.IconAndText }

/**
 * COUI navigation rail.
 *
 * Visual characteristics:
 * - Width [minWidth]
 * - Items centered horizontally, evenly distributed across the [NavigationRailDefaults.ItemAreaFraction]
 *   of the rail height below [header]
 * - Optionally shows a built-in VerticalDivider at the end of the rail
 *
 * Example:
 * ```kotlin
 * NavigationRail(
 *     header = { ... },
 *     mode = NavigationRailDisplayMode.IconAndText,
 * ) {
 *     NavigationRailItem(selected = i == 0, onClick = {}, icon = ..., label = "Mail")
 *     NavigationRailItem(selected = i == 1, onClick = {}, icon = ..., label = "Calendar")
 *     NavigationRailItem(selected = i == 2, onClick = {}, icon = ..., label = "People")
 * }
 * ```
 *
 * @param modifier The modifier for the NavigationRail.
 * @param header A composable slot for the rail header (search field, user avatar...).
 *   Scrolls together with the items.
 * @param color The background color of the rail.
 * @param showDivider Whether to show a built-in VerticalDivider at the end of the rail.
 *   Set to false for a seamless look.
 * @param defaultWindowInsetsPadding Whether to apply standard window insets padding.
 * @param minWidth The width of the rail.
 * @param mode The appearance mode of the rail. Defaults to [NavigationRailDisplayMode.IconAndText].
 * @param content The items of the rail.
 */
@Composable
public fun NavigationRail(
    modifier: Modifier = Modifier,
    header: (@Composable ColumnScope.() -> Unit)? = null,
    color: Color = COUITheme.colorScheme.backgroundWithCard,
    showDivider: Boolean = true,
    defaultWindowInsetsPadding: Boolean = true,
    minWidth: Dp = NavigationRailDefaults.MinWidth,
    mode: NavigationRailDisplayMode = NavigationRailDisplayMode.IconAndText,
    content: @Composable () -> Unit,
) {
    // The background sits on the Row, so the rail color also covers the area behind the divider;
    // the divider is a sibling of the rail column, so it adds to the width instead of taking space
    // from minWidth.
    Row(
        modifier = modifier
            .fillMaxHeight()
            .background(color),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // BoxWithConstraints is used for its maxHeight. Its padding modifiers apply before the
        // content is measured, so that height already excludes the status bar insets. The measure
        // policy is remembered per maxHeight and rebuilt when the height changes.
        BoxWithConstraints(
            modifier = Modifier
                .then(
                    if (defaultWindowInsetsPadding) {
                        // Status bar insets are taken on the vertical sides only; the cutout and
                        // navigation bar insets are taken on the start side only, which clears the
                        // leading edge the rail is drawn against.
                        Modifier
                            .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Vertical))
                            .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Start))
                            .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Start))
                    } else {
                        Modifier
                    }
                )
                .width(minWidth)
                .fillMaxHeight()
        ) {
            // Custom Layout: header stacks naturally at top, items distribute evenly with
            // dynamic gap = (railHeight * itemAreaFraction - sumItemHeights) / (N + 1).
            Layout(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                content = {
                    // Slot 0: header (Column wrapper so it can be collected as a single child).
                    // `this` lambda receiver is the ColumnScope, so accept it.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The wrapping Column is always emitted, even when header is null (it then
                        // measures to zero height), so the measure policy can always treat child 0
                        // as the header.
                        header?.invoke(this)
                    }
                    // Remaining slots: items, wrapped with the LocalNavigationRailDisplayMode binding.
                    CompositionLocalProvider(LocalNavigationRailDisplayMode provides mode) {
                        // CompositionLocalProvider adds no layout node, so every layout emitted by
                        // content becomes its own child of the Layout and is spaced as a separate
                        // item.
                        content()
                    }
                },
                measurePolicy = remember(maxHeight) { NavigationRailMeasurePolicy(maxHeight) },
            )
        }

        // The divider is outside BoxWithConstraints, so the rail's total width is minWidth plus
        // the inset padding plus the divider's width.
        if (showDivider) {
            VerticalDivider()
        }
    }
}

// ---------------------------------------------------------------------------
// Custom Layout — single source of truth for rail geometry
// ---------------------------------------------------------------------------
//
// Slot 0 = header (always placed at top, scrolls naturally)
// Following slots = items
//
// The rail height is a single distribution parameter:
//
//   gap = max( (railHeight * fraction - sumItemHeights) / (N + 1), minGap )

/**
 * Computes the gap between rail items as `max((H * fraction - sumItemHeights) / (N + 1), min)`.
 */
public fun navigationRailItemGap(
    railHeight: Int,
    itemHeights: Int,
    itemCount: Int,
    minGap: Int,
): Int {
    // This is the part of the item area (rail height times the fraction) not covered by items; the
    // header's height is not subtracted. It turns negative when the items are taller than that
    // area, and minGap then wins.
    val residual = (railHeight * NavigationRailDefaults.ItemAreaFraction) - itemHeights
    // The residual is split into itemCount + 1 gaps: one above the first item, one between each
    // pair and one below the last. For example, with a rail of 1000 px, a fraction of 0.6 and
    // three items totalling 300 px: (600 - 300) / 4 = 75. With zero items the divisor is 1, so it
    // never divides by zero. toInt truncates toward zero.
    return maxOf((residual / (itemCount + 1)).toInt(), minGap)
}

/**
 * verticalScroll hands the Layout an unbounded max height, so the real rail height cannot come
 * from the constraints. It is carried in from BoxWithConstraints as railMaxHeightDp and converted
 * to pixels during measure.
 */
private class NavigationRailMeasurePolicy(
    private val railMaxHeightDp: Dp,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Relies on slot 0 always being the header Column that NavigationRail emits; every later
        // child is treated as an item.
        val headerMeasurable = measurables[0]
        val itemMeasurables = measurables.drop(1)

        // The Layout uses fillMaxWidth, so minWidth equals maxWidth here and the header is forced
        // to the full rail width. Its height bound passes through unchanged and is unbounded under
        // the scroll.
        val headerPlaceable = headerMeasurable.measure(
            Constraints(
                minWidth = constraints.minWidth,
                maxWidth = constraints.maxWidth,
                minHeight = 0,
                maxHeight = constraints.maxHeight,
            )
        )

        // Items get minWidth 0 and an unbounded height, so each one reports its natural height,
        // and those heights feed the gap calculation.
        val itemPlaceables = itemMeasurables.map {
            it.measure(
                Constraints(
                    minWidth = 0,
                    maxWidth = constraints.maxWidth,
                    minHeight = 0,
                    maxHeight = Constraints.Infinity,
                )
            )
        }
        val sumItemsHeight = itemPlaceables.sumOf { it.height }

        val railHeight = railMaxHeightDp.roundToPx()
        val gap = navigationRailItemGap(
            railHeight = railHeight,
            itemHeights = sumItemsHeight,
            itemCount = itemPlaceables.size,
            minGap = NavigationRailDefaults.MinItemSpacing.roundToPx(),
        )

        // There are N + 1 gaps, matching the divisor in navigationRailItemGap: one above the first
        // item, one between each pair and one below the last.
        val totalHeight = headerPlaceable.height + sumItemsHeight + gap * (itemPlaceables.size + 1)
        // Under verticalScroll the height is normally unbounded, so totalHeight is used and any
        // content taller than the viewport becomes the scroll range. With bounded height the
        // layout reports exactly the rail height.
        val layoutHeight = if (constraints.hasBoundedHeight) {
            railHeight
        } else {
            totalHeight
        }

        // Width is always constraints.maxWidth, i.e. the rail width set by BoxWithConstraints.
        return layout(constraints.maxWidth, layoutHeight) {
            // The header is centered horizontally at the very top, with no gap above it.
            headerPlaceable.place(
                x = (constraints.maxWidth - headerPlaceable.width) / 2,
                y = 0,
            )

            // The first item starts one gap below the header. For example, a 100 px header, a 75
            // px gap and three 100 px items give item tops of 175, 350 and 525.
            var currentY = headerPlaceable.height + gap
            for (placeable in itemPlaceables) {
                placeable.place(
                    x = (constraints.maxWidth - placeable.width) / 2,
                    y = currentY,
                )
                currentY += placeable.height + gap
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Item
// ---------------------------------------------------------------------------

/**
 * COUI navigation rail item. Supports four visual modes, taken from
 * [LocalNavigationRailDisplayMode]:
 *
 * - [NavigationRailDisplayMode.IconAndText] — icon on top, label below (selected/unselected).
 * - [NavigationRailDisplayMode.IconWithSelectedLabel] — icon only when unselected,
 *   icon+label pair when selected.
 * - [NavigationRailDisplayMode.TextOnly] — text only, no icon.
 * - [NavigationRailDisplayMode.IconOnly] — icon only, no label ever.
 *
 * @param selected Selection state — drives the alpha tint.
 * @param onClick Callback when selected.
 * @param icon Vector icon (unused in [NavigationRailDisplayMode.TextOnly]).
 * @param label Item text (always required — used for accessibility even when hidden).
 * @param modifier Modifier.
 * @param enabled Whether the item is interactive.
 */
@Composable
public fun NavigationRailItem(
    selected: Boolean,
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The same interaction source goes to selectable and to the press-state collector, so presses
    // drive the tint. Because indication is null, that alpha change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val baseColor = COUITheme.colorScheme.labelPrimary
    // There are four tint cases: pressed-selected, pressed-unselected, selected (full
    // labelPrimary) and unselected, each picking its own alpha from NavigationRailDefaults.
    val color = if (isPressed) {
        if (selected) baseColor.copy(alpha = NavigationRailDefaults.SelectedPressedAlpha)
        else baseColor.copy(alpha = NavigationRailDefaults.UnselectedPressedAlpha)
    } else {
        if (selected) baseColor else baseColor.copy(alpha = NavigationRailDefaults.UnselectedAlpha)
    }

    val fontWeight = FontWeight.Medium

    // Outside a NavigationRail the local falls back to IconAndText.
    val localMode = LocalNavigationRailDisplayMode.current
    // labelFontSize is a Dp and is converted with the current density. Dp.toSp divides by the font
    // scale, so the label renders at that fixed Dp size whatever the user's font scale.
    val localLabelFontSizeSp = with(LocalDensity.current) { NavigationRailDefaults.LabelFontSize.toSp() }

    // The padding comes after selectable, so the clickable area includes the vertical padding.
    // animateContentSize animates height changes, such as the label appearing in
    // IconWithSelectedLabel, and those changing heights feed the rail's gap calculation on the
    // next measure.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(vertical = NavigationRailDefaults.ItemVerticalPadding)
            .animateContentSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The branch follows the display mode read from the composition local, not a parameter, so
        // every item in one rail shares the same mode.
        when (localMode) {
            NavigationRailDisplayMode.IconAndText -> {
                // The label is passed as the image's content description, so the icon still
                // exposes the label to accessibility services in modes where no text is drawn.
                Image(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(NavigationRailDefaults.IconSize),
                    colorFilter = ColorFilter.tint(color)
                )
                Spacer(Modifier.height(NavigationRailDefaults.IconTextSpacing))
                Text(
                    text = label,
                    color = color,
                    fontSize = localLabelFontSizeSp,
                    fontWeight = fontWeight,
                    textAlign = TextAlign.Center
                )
            }
            NavigationRailDisplayMode.IconWithSelectedLabel -> {
                Image(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(NavigationRailDefaults.IconSize),
                    colorFilter = ColorFilter.tint(color)
                )
                // The label and its spacer are only composed while selected, so selecting or
                // deselecting changes the item's height.
                if (selected) {
                    Spacer(Modifier.height(NavigationRailDefaults.IconTextSpacing))
                    Text(
                        text = label,
                        color = color,
                        fontSize = localLabelFontSizeSp,
                        fontWeight = fontWeight,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // The icon is not drawn in this mode. The text uses its own padding and the
            // textOnlyFontSize value directly, without the density conversion used for the other
            // labels.
            NavigationRailDisplayMode.TextOnly -> {
                Text(
                    text = label,
                    modifier = Modifier.padding(vertical = NavigationRailDefaults.TextOnlyVerticalPadding),
                    color = color,
                    fontSize = NavigationRailDefaults.TextOnlyFontSize,
                    fontWeight = fontWeight,
                    textAlign = TextAlign.Center,
                )
            }
            NavigationRailDisplayMode.IconOnly -> {
                Image(
                    imageVector = icon,
                    contentDescription = label,
                    modifier = Modifier.size(NavigationRailDefaults.IconSize),
                    colorFilter = ColorFilter.tint(color)
                )
            }
        }
    }
}
