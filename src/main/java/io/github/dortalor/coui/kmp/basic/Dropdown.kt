/*
 * Builds the rows that make up dropdown menus in Compose: popup list rows, dialog list rows, a
 * section header, a group divider and a horizontal strip of icon or icon-plus-text cells. The
 * `DropdownImpl` overloads are the entry point, and `dialogMode` decides whether
 * `DialogDropdownRow` or `PopupDropdownRow` draws a `DropdownItem`. Both row kinds pick colors
 * from `DropdownColors` in the same order of precedence: disabled, then alert, then selected.
 * `DropdownHorizontalItems` works with an optional gesture host from a composition local. When
 * that host is present, each cell's `PopupListItemHandle` is registered with it and given its
 * bounds during measurement, and the cells give up their own click handling.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dortalor.coui.kmp.icon.COUIIcons
import io.github.dortalor.coui.kmp.icon.basic.arrowUpDown
import io.github.dortalor.coui.kmp.icon.basic.check
import io.github.dortalor.coui.kmp.squircle.drawSquircleRect
import io.github.dortalor.coui.kmp.squircle.isSquircleEnabled
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.min

/**
 * Limits on how many horizontal cells are shown: five when every item's text is blank, three as
 * soon as any item has text.
 */
private const val HORIZONTAL_MAX_ICON_ONLY = 5
private const val HORIZONTAL_MAX_WITH_TEXT = 3
/**
 * These modifier chains are built once at file level and shared by every row, rather than being
 * rebuilt on each composition.
 */
private val PopupRowModifier = Modifier.heightIn(min = DropdownDefaults.popupItemMinHeight).padding(horizontal = DropdownDefaults.insideHorizontalPadding, vertical = DropdownDefaults.middleVerticalPadding)
/**
 * Dialog rows fill the available width but never shrink below the default minimum height and
 * width.
 */
private val DialogRowModifier = Modifier.heightIn(min = DropdownDefaults.minHeight).widthIn(min = DropdownDefaults.minWidth).fillMaxWidth().padding(horizontal = DropdownDefaults.dialogHorizontalPadding, vertical = DropdownDefaults.middleVerticalPadding)
private val TitleWidthModifier = Modifier.widthIn(max = DropdownDefaults.maxItemTextWidth)
private val StateIconModifier = Modifier.size(DropdownDefaults.checkIconSize)
/**
 * The check icon's start gap depends on what comes before it: `CheckIconBaseModifier` when only
 * the title does, and `HintedCheckIconModifier` when a hint does.
 */
private val CheckIconBaseModifier = Modifier.padding(start = DropdownDefaults.checkIconStartPadding).size(DropdownDefaults.checkIconSize)
private val HintedCheckIconModifier = Modifier.padding(start = DropdownDefaults.hintEndPadding).size(DropdownDefaults.checkIconSize)
private val TitleEndGapModifier = Modifier.width(DropdownDefaults.checkIconStartPadding)
private val HintEndGapModifier = Modifier.width(DropdownDefaults.hintEndPadding)
/**
 * Target title size that `popupRowTitleStyle` rescales `bodyL` to.
 */
private val PopupRowTitleFontSize = 16.sp
private val HintCellModifier = Modifier.widthIn(max = DropdownDefaults.hintMaxWidth)
/**
 * Popup icons sit in a fixed-size cell, while dialog icons only get a 24dp minimum and can grow.
 */
private val IconCellModifier = Modifier.padding(end = DropdownDefaults.iconEndPadding).size(DropdownDefaults.iconMinSize)
private val DialogIconCellModifier = Modifier
    .sizeIn(minWidth = DropdownDefaults.iconMinSize, minHeight = DropdownDefaults.iconMinSize)
    .padding(end = DropdownDefaults.iconEndPadding)

/**
 * Draws the up/down arrow at a fixed size, centred vertically in the caller's Row and tinted with
 * `actionColor`. The tint filter is remembered per color, so it is only rebuilt when the color
 * changes.
 */
@Composable
@NonRestartableComposable
fun RowScope.DropdownArrowEndAction(
    actionColor: Color,
    modifier: Modifier = Modifier
) {
    val colorFilter = remember(actionColor) { ColorFilter.tint(actionColor) }
    Image(
        imageVector = COUIIcons.Basic.arrowUpDown,
        contentDescription = null,
        modifier = modifier.size(DropdownDefaults.arrowSize).align(Alignment.CenterVertically),
        colorFilter = colorFilter
    )
}

/**
 * Shared entry point for a single dropdown option. The row's click reports `index` back through
 * `onSelectedIndexChange`. The submenu flags and `reserveIconSlot` reach the popup row only,
 * because the dialog row has no submenu or reserved-icon handling.
 */
@Composable
fun DropdownImpl(
    item: DropdownItem,
    optionSize: Int,
    isSelected: Boolean,
    index: Int,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    enabled: Boolean = item.enabled,
    dialogMode: Boolean = false,
    hasSubmenu: Boolean = false,
    submenuExpanded: Boolean = false,
    reserveIconSlot: Boolean = false,
    onSelectedIndexChange: (Int) -> Unit,
) {
    // `submenuHeader` is always false here, so a header row has to be built by calling
    // `PopupDropdownRow` directly.
    if (dialogMode) {
        DialogDropdownRow(item, isSelected, index, dropdownColors, enabled, onSelectedIndexChange)
    } else {
        PopupDropdownRow(
            item = item,
            isSelected = isSelected,
            dropdownColors = dropdownColors,
            enabled = enabled,
            hasSubmenu = hasSubmenu,
            submenuExpanded = submenuExpanded,
            submenuHeader = false,
            onClick = { onSelectedIndexChange(index) },
            reserveIconSlot = reserveIconSlot
        )
    }
}

/**
 * Popup-list row laid out as an optional icon cell, a weighted title/summary column, an optional
 * hint and an optional trailing indicator. `held` and `pressHandoff` are passed to `popupListItem`
 * as forced-hover and hover-suppression flags for gesture hand-off. The row's single-line state is
 * measured from the title's text layout and fed back into that modifier.
 */
@Composable
fun PopupDropdownRow(
    item: DropdownItem,
    isSelected: Boolean,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    hasSubmenu: Boolean,
    submenuExpanded: Boolean,
    submenuHeader: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    held: Boolean = false,
    pressHandoff: Boolean = false,
    reserveIconSlot: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    // Disabled wins over alert, and alert wins over selected. For example, a disabled alert item
    // that is also selected gets `disabledContentColor`.
    val contentColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        isSelected -> dropdownColors.selectedContentColor
        else -> dropdownColors.contentColor
    }
    // The summary color only follows selection and ignores the enabled and alert states.
    val summaryColor = if (isSelected) dropdownColors.selectedSummaryColor else dropdownColors.summaryColor
    // This is held as State and read inside `drawBehind`, so a change in selection repaints the
    // background through the state object.
    val containerColor by rememberUpdatedState(if (isSelected) dropdownColors.selectedContainerColor else dropdownColors.containerColor)
    // Disabled rows never show their hint.
    val hint = if (enabled) item.hint else null
    val stateIcon = item.stateIcon
    // `reserveIconSlot` makes an icon-less row behave like one with an icon, which keeps its text
    // aligned with icon rows in the same list.
    val hasIcon = item.icon != null || reserveIconSlot
    // An indicator appears for a submenu, an explicit state icon or a selected row. Any one of
    // these adds the trailing image.
    val hasIndicator = hasSubmenu || stateIcon != null || isSelected
    // A submenu arrow takes the selected indicator color while it is expanded or acts as a header.
    // For example, an enabled, unselected, non-alert row with `hasSubmenu` and `submenuExpanded`
    // gets `selectedIndicatorColor`.
    val indicatorColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        hasSubmenu && (submenuExpanded || submenuHeader) -> dropdownColors.selectedIndicatorColor
        hasSubmenu -> dropdownColors.submenuIndicatorColor
        isSelected -> dropdownColors.selectedIndicatorColor
        else -> dropdownColors.submenuIndicatorColor
    }
    // Starts as true and is then updated from the title's layout. A title that wraps causes one
    // extra recomposition, which passes `singleLine = false` to `popupListItem`.
    var singleLine by remember { mutableStateOf(true) }
    // The modifier's click lambda reads this state, so it always calls the latest `onClick`
    // without being rebuilt.
    val currentOnClick by rememberUpdatedState(onClick)
    Row(
        modifier = modifier
            .drawBehind { drawRect(color = containerColor) }
            .popupListItem(
                isSelected = isSelected,
                enabled = enabled,
                role = if (hasSubmenu) Role.Button else Role.RadioButton,
                hasIcon = hasIcon,
                singleLine = singleLine && item.summary == null,
                hasSubmenu = hasSubmenu,
                forceHovered = held,
                suppressHover = pressHandoff,
                onLongClick = onLongClick,
                onClick = { currentOnClick() }
            )
            .then(PopupRowModifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This is the item's own icon composable, an empty spacer of the same size when a slot is
        // reserved, or nothing at all.
        item.icon?.let { it(IconCellModifier) } ?: if (reserveIconSlot) Spacer(modifier = IconCellModifier) else Unit
        // The weight makes the text column take all leftover width, which pushes the hint and
        // indicator to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A summary lowers the title's line limit. Submenu header rows draw their title in
            // medium weight.
            Text(
                modifier = TitleWidthModifier,
                text = item.text,
                color = contentColor,
                style = popupRowTitleStyle(),
                fontWeight = if (submenuHeader) FontWeight.Medium else FontWeight.Normal,
                maxLines = if (item.summary == null) DropdownDefaults.titleMaxLines else DropdownDefaults.titleWithSummaryMaxLines,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = { singleLine = it.lineCount <= 1 }
            )
            item.summary?.let {
                Text(
                    modifier = TitleWidthModifier,
                    text = it,
                    color = summaryColor,
                    style = COUITheme.textStyles.bodyXS,
                    maxLines = DropdownDefaults.summaryMaxLines,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The gap after the title is only added when something follows it.
        if (hint != null || hasIndicator) {
            Spacer(modifier = TitleEndGapModifier)
        }
        if (hint != null) {
            Box(modifier = HintCellModifier, contentAlignment = Alignment.Center) {
                hint()
            }
            // A second, hint-specific gap is added only when both a hint and an indicator are
            // present.
            if (hasIndicator) {
                Spacer(modifier = HintEndGapModifier)
            }
        }
        if (hasIndicator) {
            // `SrcIn` keeps the icon's shape and replaces its pixels with `indicatorColor`.
            val indicatorFilter = remember(indicatorColor) { BlendModeColorFilter(indicatorColor, BlendMode.SrcIn) }
            Image(
                imageVector = if (hasSubmenu) {
                    PopupMenuIcons.expandableIndicator
                } else {
                    stateIcon ?: PopupMenuIcons.check
                },
                contentDescription = null,
                modifier = StateIconModifier,
                colorFilter = indicatorFilter
            )
        }
    }
}

/**
 * Dialog-list row whose trailing check image is always laid out and made transparent when the row
 * is not selected. Because of this, the row's width does not change as the selection moves.
 */
@Composable
private fun DialogDropdownRow(
    item: DropdownItem,
    isSelected: Boolean,
    index: Int,
    dropdownColors: DropdownColors,
    enabled: Boolean,
    onSelectedIndexChange: (Int) -> Unit
) {
    val hasIcon = item.icon != null
    val containerColor by rememberUpdatedState(if (isSelected) dropdownColors.selectedContainerColor else dropdownColors.containerColor)
    // The selection check comes first here, so an unselected row is transparent whatever its
    // enabled state. A selected disabled row uses the disabled color.
    val indicatorColor = when {
        !isSelected -> Color.Transparent
        !enabled -> dropdownColors.disabledContentColor
        else -> dropdownColors.selectedIndicatorColor
    }
    // Follows the same precedence as the popup row: disabled, then alert, then selected.
    val titleColor = when {
        !enabled -> dropdownColors.disabledContentColor
        item.alert -> dropdownColors.alertContentColor
        isSelected -> dropdownColors.selectedContentColor
        else -> dropdownColors.contentColor
    }
    val summaryColor = if (isSelected) dropdownColors.selectedSummaryColor else dropdownColors.summaryColor
    // The click lambda below reads this state, so it calls the latest callback with this row's
    // index.
    val currentOnSelectedIndexChange by rememberUpdatedState(onSelectedIndexChange)
    val hint = if (enabled) item.hint else null
    // `SpaceBetween` keeps the icon/text group at the start and the hint and check at the end.
    Row(
        modifier = Modifier
            .drawBehind { drawRect(color = containerColor) }
            .popupListItem(
                isSelected = isSelected,
                enabled = enabled,
                role = Role.RadioButton,
                hasIcon = hasIcon,
                onClick = { currentOnSelectedIndexChange(index) }
            )
            .then(DialogRowModifier),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            item.icon?.let { it(DialogIconCellModifier) }
            Column {
                val summary = item.summary
                // Dialog titles are always medium weight and use a larger text style than popup
                // rows.
                Text(
                    text = item.text,
                    color = titleColor,
                    style = COUITheme.textStyles.bodyXL,
                    fontWeight = FontWeight.Medium,
                    maxLines = if (summary == null) DropdownDefaults.titleMaxLines else DropdownDefaults.titleWithSummaryMaxLines,
                    overflow = TextOverflow.Ellipsis
                )
                summary?.let {
                    Text(
                        text = it,
                        color = summaryColor,
                        style = COUITheme.textStyles.bodyM,
                        maxLines = DropdownDefaults.summaryMaxLines,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // The hint and its leading gap only appear for enabled items that have a hint.
        if (hint != null) {
            Spacer(modifier = TitleEndGapModifier)
            Box(modifier = HintCellModifier, contentAlignment = Alignment.Center) {
                hint()
            }
        }
        val indicatorFilter = remember(indicatorColor) { BlendModeColorFilter(indicatorColor, BlendMode.SrcIn) }
        Image(
            imageVector = COUIIcons.Basic.check,
            contentDescription = null,
            modifier = if (hint != null) HintedCheckIconModifier else CheckIconBaseModifier,
            colorFilter = indicatorFilter
        )
    }
}

/**
 * Full-width section label above a group of popup rows. It defaults to the theme's header color
 * and is truncated with an ellipsis after the header line limit.
 */
@Composable
fun DropdownHeaderItem(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = DropdownDefaults.dropdownColors().headerColor
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = DropdownDefaults.insideHorizontalPadding,
                top = DropdownDefaults.popupHeaderTopPadding,
                end = DropdownDefaults.insideHorizontalPadding,
                bottom = DropdownDefaults.middleVerticalPadding
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = text,
            color = color,
            style = COUITheme.textStyles.bodyXS,
            fontWeight = FontWeight.Medium,
            maxLines = DropdownDefaults.headerMaxLines,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Fixed-height full-width box with a thinner line drawn in its vertical middle, inset by the
 * divider margin on both sides.
 */
@Composable
fun DropdownGroupDivider(
    modifier: Modifier = Modifier,
    color: Color = DropdownDefaults.popupGroupDividerColor
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(DropdownDefaults.popupGroupDividerThickness)
            .drawBehind {
                val marginPx = DropdownDefaults.popupGroupDividerMargin.toPx()
                val lineThicknessPx = DropdownDefaults.popupGroupDividerLineThickness.toPx()
                // Centres the line. For example, a 9px-tall box with a 1px line gives y = 4.
                val y = (size.height - lineThicknessPx) / 2f
                // The width is clamped at zero, so a box narrower than twice the margin draws
                // nothing rather than a negative-width rectangle. For example, a 200px box with a
                // 16px margin gives a 168px line.
                val width = (size.width - marginPx * 2f).coerceAtLeast(0f)
                drawRect(
                    color = color,
                    topLeft = Offset(marginPx, y),
                    size = Size(width = width, height = lineThicknessPx)
                )
            }
    )
}

/**
 * Text-only convenience overload that wraps the string in a `DropdownItem` and forwards everything
 * else unchanged.
 */
@Composable
@NonRestartableComposable
fun DropdownImpl(
    text: String,
    optionSize: Int,
    isSelected: Boolean,
    index: Int,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors(),
    enabled: Boolean = true,
    dialogMode: Boolean = false,
    reserveIconSlot: Boolean = false,
    onSelectedIndexChange: (Int) -> Unit
) {
    // The item is remembered against text and enabled, so the same instance is reused until one of
    // them changes.
    val item = remember(text, enabled) { DropdownItem(text = text, enabled = enabled) }
    DropdownImpl(
        item = item,
        optionSize = optionSize,
        isSelected = isSelected,
        index = index,
        dropdownColors = dropdownColors,
        enabled = enabled,
        dialogMode = dialogMode,
        reserveIconSlot = reserveIconSlot,
        onSelectedIndexChange = onSelectedIndexChange
    )
}

/**
 * Caches a `DropdownColors` instance keyed on all eleven colors and rebuilds it only when one of
 * them changes. The arguments are passed positionally, so their order has to match the
 * constructor's parameter order.
 */
@Composable
private fun rememberDropdownColorsImpl(
    contentColor: Color,
    summaryColor: Color,
    containerColor: Color,
    selectedContentColor: Color,
    selectedSummaryColor: Color,
    selectedContainerColor: Color,
    selectedIndicatorColor: Color,
    disabledContentColor: Color,
    alertContentColor: Color,
    headerColor: Color,
    submenuIndicatorColor: Color
): DropdownColors {
    return remember(
        contentColor,
        summaryColor,
        containerColor,
        selectedContentColor,
        selectedSummaryColor,
        selectedContainerColor,
        selectedIndicatorColor,
        disabledContentColor,
        alertContentColor,
        headerColor,
        submenuIndicatorColor
    ) {
        DropdownColors(
            contentColor,
            summaryColor,
            containerColor,
            selectedContentColor,
            selectedSummaryColor,
            selectedContainerColor,
            selectedIndicatorColor,
            disabledContentColor,
            alertContentColor,
            headerColor,
            submenuIndicatorColor
        )
    }
}

/**
 * Returns `bodyL` at the popup title size, with its line height scaled by the same ratio. For
 * example, a base of 18sp with a 24sp line height gives scale 16/18 and a line height of about
 * 21.3sp.
 */
@Composable
private fun popupRowTitleStyle(): TextStyle {
    val base = COUITheme.textStyles.bodyL
    val target = PopupRowTitleFontSize
    val scale = target.value / base.fontSize.value
    return base.copy(
        fontSize = target,
        lineHeight = base.lineHeight * scale
    )
}

/**
 * Lays visible items out as equal-width cells in one row. Cell count, edge margins and spacing
 * follow text mode or icon mode. Each cell's position is written into its `PopupListItemHandle`
 * during measurement, so a shared gesture host can hit-test drags across the row.
 */
@Composable
fun DropdownHorizontalItems(
    items: List<DropdownItem>,
    onItemClick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dropdownColors: DropdownColors = DropdownDefaults.dropdownColors()
) {
    // A single item with non-blank text switches the whole row to text mode.
    val hasText = items.any { it.text.isNotBlank() }
    // Items beyond the mode's limit are dropped silently. An empty list renders nothing.
    val visibleItems = items.take(if (hasText) HORIZONTAL_MAX_WITH_TEXT else HORIZONTAL_MAX_ICON_ONLY)
    if (visibleItems.isEmpty()) return

    // Text mode always lays out three columns, even for one or two items. Icon mode clamps the
    // item count to between three and five. For example, 4 icons give 4 columns, while 1 icon
    // gives 3 columns with only the first one filled.
    val columns = if (hasText) HORIZONTAL_MAX_WITH_TEXT else visibleItems.size.coerceIn(HORIZONTAL_MAX_WITH_TEXT, HORIZONTAL_MAX_ICON_ONLY)
    val edge = if (hasText) DropdownDefaults.horizontalTextEdgeMargin else DropdownDefaults.horizontalIconEdgeMargin
    val spacing = if (hasText) DropdownDefaults.horizontalTextSpacing else DropdownDefaults.horizontalIconSpacing
    val currentOnItemClick by rememberUpdatedState(onItemClick)
    val gestureHost = LocalPopupListGestureHost.current
    // Handles are recreated only when the visible item count changes. Their fields are refreshed
    // on every composition below.
    val handles = remember(visibleItems.size) { List(visibleItems.size) { PopupListItemHandle() } }
    visibleItems.forEachIndexed { index, item ->
        handles[index].isHorizontal = true
        // A cell is enabled only when both the whole row and its own item are enabled.
        handles[index].isEnabled = enabled && item.enabled
        handles[index].onClick = { currentOnItemClick(index) }
    }
    // The shared gesture host tracks the cells so a drag across the row can hand off presses.
    if (gestureHost != null) {
        // Keyed on both host and handles, so a new host or a new handle list unregisters the old
        // set and registers the new one.
        DisposableEffect(gestureHost, handles) {
            handles.forEach(gestureHost::register)
            onDispose { handles.forEach(gestureHost::unregister) }
        }
    }
    // The handles are supplied through a lambda, and this parent data is attached only when a
    // gesture host exists.
    val parentData = remember(handles) { PopupHorizontalRowParentData({ handles }) }

    Layout(
        modifier = modifier.fillMaxWidth().then(if (gestureHost == null) Modifier else parentData),
        content = {
            visibleItems.forEachIndexed { index, item ->
                DropdownHorizontalCell(
                    item = item,
                    hasText = hasText,
                    enabled = enabled && item.enabled,
                    dropdownColors = dropdownColors,
                    sharedMask = gestureHost != null,
                    onClick = { currentOnItemClick(index) }
                )
            }
        }
    ) { measurables, constraints ->
        val edgePx = edge.roundToPx()
        val minSpacingPx = DropdownDefaults.horizontalMinSpacing.roundToPx()
        val spacingPx = spacing.roundToPx()
        val minCellPx = if (hasText) DropdownDefaults.horizontalTextMinWidth.roundToPx() else DropdownDefaults.horizontalIconCellSize.roundToPx()
        // The natural width is used only when the width is unbounded. Otherwise the row always
        // takes `maxWidth`.
        val fullWidth = (columns * minCellPx + edgePx * 2 + spacingPx * (columns - 1))
            .let { if (constraints.hasBoundedWidth) constraints.maxWidth else it }
        val availableWidth = fullWidth - edgePx * 2
        // The spare width is spread into the gaps and clamped between the minimum and the default
        // spacing. For example, with bounded 300px, 16px edges, 3 columns, 72px cells, 4px minimum
        // and 16px default: available 268, raw gap (268-216)/2 = 26, clamped to 16.
        val horizontalSpacing = if (columns > 1) {
            ((availableWidth - minCellPx * columns) / (columns - 1)).coerceIn(minSpacingPx, spacingPx)
        } else {
            0
        }
        // Continuing the example: (268 - 32) / 3 = 78px per cell. Integer division leaves any
        // remainder as extra space at the end.
        val cellWidth = ((availableWidth - horizontalSpacing * (columns - 1)) / columns).coerceAtLeast(0)
        // Every cell is measured at exactly the shared width, and its height is left free.
        val placeables = measurables.map { it.measure(Constraints.fixedWidth(cellWidth)) }
        val height = placeables.maxOfOrNull { it.height } ?: 0
        val width = fullWidth.coerceAtLeast(constraints.minWidth)
        val maskRadius = (if (hasText) DropdownDefaults.horizontalTextMaskRadius else DropdownDefaults.horizontalIconMaskRadius).toPx()
        // Text-mode masks cover the full cell height, while icon-mode masks are capped at the icon
        // cell size.
        val maskHeightCap = if (hasText) {
            0f
        } else {
            DropdownDefaults.horizontalIconCellSize.toPx()
        }

        // Handles store absolute (direction-resolved) bounds for the gesture host.
        placeables.forEachIndexed { index, placeable ->
            val xPadding = edgePx + index * (cellWidth + horizontalSpacing)
            // Handles need absolute x, so RTL mirrors it by hand. For example, width 300, xPadding
            // 16 and cellWidth 78 give x = 206 for the first cell.
            val x = if (layoutDirection == LayoutDirection.Rtl) width - xPadding - cellWidth else xPadding
            // `getOrNull` skips any placeable that has no matching handle.
            handles.getOrNull(index)?.let { handle ->
                handle.left = x
                handle.right = x + cellWidth
                handle.localTop = 0f
                // The vertical bounds are local to the row, from the top edge to the cell's
                // measured height.
                handle.localBottom = placeable.height.toFloat()
                handle.maskRadius = maskRadius
                handle.maskHeightCap = maskHeightCap
            }
        }

        // The row is as tall as its tallest cell. `placeRelative` mirrors the unmirrored x itself
        // in RTL, so it must not get the already-mirrored value.
        layout(width, height) {
            placeables.forEachIndexed { index, placeable ->
                placeable.placeRelative(edgePx + index * (cellWidth + horizontalSpacing), 0)
            }
        }
    }
}

/**
 * One horizontal cell: an icon with an optional title beneath it, over a press mask whose opacity
 * follows an animated progress value. When `sharedMask` is set, the cell only exposes click
 * semantics and leaves touch handling to the gesture host.
 */
@Composable
private fun DropdownHorizontalCell(
    item: DropdownItem,
    hasText: Boolean,
    enabled: Boolean,
    dropdownColors: DropdownColors,
    sharedMask: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    // Only the clickable path sends presses into this source, so with `sharedMask` the local mask
    // progress stays at 0.
    val pressed = interactionSource.collectIsPressedAsState()
    val pressProgress = remember { Animatable(0f) }
    // Each change of the pressed state restarts the effect and cancels any animation still
    // running.
    LaunchedEffect(pressed.value) {
        if (pressed.value) {
            pressProgress.animateTo(1f, spring(stiffness = 438.65f))
        } else {
            // A short tap first settles at 0.7 so the release stays visible before fading out.
            if (pressProgress.value in 0.001f..0.7f) {
                // Progress above 0.7 skips this step and fades straight to 0. The 0.001 floor
                // keeps a mask that is already almost gone from flashing back up.
                pressProgress.animateTo(0.7f, spring(stiffness = 438.65f))
            }
            pressProgress.animateTo(0f, spring(stiffness = 438.65f))
        }
    }
    val hoverColor = COUITheme.colorScheme.hover
    val useSquircle = isSquircleEnabled()
    val contentColor = if (enabled) dropdownColors.contentColor else dropdownColors.disabledContentColor
    // Text cells use the text minimum height, and icon cells are at least one icon cell tall.
    val base = Modifier.heightIn(min = if (hasText) DropdownDefaults.horizontalTextMinHeight else DropdownDefaults.horizontalIconCellSize)
    val interactionModifier = if (sharedMask) {
        // The merged semantics make the whole cell one accessible button. The click action returns
        // true to report that it was handled.
        Modifier.semantics(mergeDescendants = true) {
            role = Role.Button
            if (enabled) onClick { onClick(); true } else disabled()
        }
    } else {
        Modifier.clickable(interactionSource = interactionSource, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
    }
    Column(
            modifier = base.drawBehind {
                val p = pressProgress.value
                if (p <= 0f) return@drawBehind
                val radius = (if (hasText) DropdownDefaults.horizontalTextMaskRadius else DropdownDefaults.horizontalIconMaskRadius).toPx()
                // In icon mode the mask never exceeds the icon cell height, even if the cell grows
                // taller.
                val maskHeight = if (hasText) size.height else min(size.height, DropdownDefaults.horizontalIconCellSize.toPx())
                drawSquircleRect(hoverColor, radius, Offset.Zero, Size(size.width, maskHeight), 3f, p, useSquircle)
            }.then(interactionModifier).padding(if (hasText) DropdownDefaults.horizontalTextPadding else 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Icons are smaller when a title sits beneath them than in an icon-only row.
        item.icon?.let {
            it(Modifier.size(if (hasText) DropdownDefaults.iconMinSize else DropdownDefaults.horizontalIconSize))
        }
        if (hasText) {
            // The title is centred under the icon and cut off with an ellipsis after two lines.
            Text(
                text = item.text,
                modifier = Modifier.padding(top = DropdownDefaults.horizontalIconTitleGap),
                color = contentColor,
                style = COUITheme.textStyles.bodyXS,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

/** Sizes, paddings, line limits and colours of dropdown rows in popups and dialogs. */
object DropdownDefaults {
    val popupItemMinHeight: Dp = 48.dp
    val insideHorizontalPadding: Dp = 20.dp
    val middleVerticalPadding: Dp = 12.dp
    val minHeight: Dp = 56.dp
    val minWidth: Dp = 120.dp
    val dialogHorizontalPadding: Dp = 24.dp
    val maxItemTextWidth: Dp = 240.dp
    val checkIconSize: Dp = 24.dp
    val checkIconStartPadding: Dp = 8.dp
    val hintEndPadding: Dp = 4.dp
    val hintMaxWidth: Dp = 120.dp
    val iconEndPadding: Dp = 12.dp
    val iconMinSize: Dp = 24.dp
    val arrowSize: Dp = 16.dp
    const val titleMaxLines: Int = 2
    const val titleWithSummaryMaxLines: Int = 1
    const val summaryMaxLines: Int = 2
    const val headerMaxLines: Int = 1
    val popupHeaderTopPadding: Dp = 12.dp
    val popupGroupDividerThickness: Dp = 8.dp
    val popupGroupDividerLineThickness: Dp = 0.5.dp
    val popupGroupDividerMargin: Dp = 16.dp
    val popupGroupDividerColor: Color
        @Composable get() = COUITheme.colorScheme.divider
    val horizontalTextEdgeMargin: Dp = 16.dp
    val horizontalIconEdgeMargin: Dp = 16.dp
    val horizontalTextSpacing: Dp = 16.dp
    val horizontalIconSpacing: Dp = 16.dp
    val horizontalMinSpacing: Dp = 4.dp
    val horizontalTextMinWidth: Dp = 72.dp
    val horizontalTextMinHeight: Dp = 64.dp
    val horizontalTextPadding: Dp = 8.dp
    val horizontalTextMaskRadius: Dp = 12.dp
    val horizontalIconCellSize: Dp = 48.dp
    val horizontalIconMaskRadius: Dp = 24.dp
    val horizontalIconSize: Dp = 24.dp
    val horizontalIconTitleGap: Dp = 4.dp

    @Composable
    fun dropdownColors(
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        summaryColor: Color = COUITheme.colorScheme.labelSecondary,
        containerColor: Color = Color.Transparent,
        selectedContentColor: Color = COUITheme.colorScheme.primary,
        selectedSummaryColor: Color = COUITheme.colorScheme.primary,
        selectedContainerColor: Color = Color.Transparent,
        selectedIndicatorColor: Color = COUITheme.colorScheme.primary,
        disabledContentColor: Color = COUITheme.colorScheme.disabledNeutral,
        alertContentColor: Color = COUITheme.colorScheme.error,
        headerColor: Color = COUITheme.colorScheme.labelTertiary,
        submenuIndicatorColor: Color = COUITheme.colorScheme.labelTertiary,
    ): DropdownColors = rememberDropdownColorsImpl(
        contentColor, summaryColor, containerColor, selectedContentColor, selectedSummaryColor, selectedContainerColor,
        selectedIndicatorColor, disabledContentColor, alertContentColor, headerColor, submenuIndicatorColor,
    )
}
