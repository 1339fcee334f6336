/*
 * Builds a list-row component whose optional start slot, centered text column, end slot and bottom
 * slot are laid out inside padded, optionally clickable bounds. The title/summary overload records
 * text layouts into a BasicComponentTextLines instance, and the custom measure policy reads it to
 * decide how the start slot is aligned vertically. When a card-list position other than None is
 * supplied, the row attaches itself to the ambient card-list item and pushes its selected flag,
 * position and divider start offset to it. A plain stacked column replaces the custom layout when
 * no start or end slot is present.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.interfaces.HoldDownObserver
import io.github.dortalor.coui.kmp.theme.COUITheme
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Line-count threshold: when the recorded title and summary wrap to more than this many lines, the
 * start slot is aligned with the first two lines instead of being centered on the row.
 */
private const val REMAINING_TOTAL_LINE = 2

@Composable
fun BasicComponent(
    modifier: Modifier = Modifier, title: String? = null,
    titleColor: BasicComponentColors = BasicComponentDefaults.titleColor(),
    summary: String? = null,
    summaryColor: BasicComponentColors = BasicComponentDefaults.summaryColor(),
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.insideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    role: Role? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
    selected: Boolean = false,  // 选中状态
    startBadge: Boolean = false,
    endBadgeCount: Int? = null,
    endIcon: (@Composable () -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null, // Optional
) {
    // Kept across recompositions so the measure policy, which is remembered with this object as a
    // key, keeps reading the same instance that the Text callbacks below write into.
    val textLines = remember { BasicComponentTextLines() }
    BasicComponentLayout(
        modifier = modifier,
        startAction = startAction,
        endActions = endActions,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        onClickLabel = onClickLabel,
        role = role,
        holdDownState = holdDownState,
        enabled = enabled,
        selected = selected,
        startBadge = startBadge,
        endBadgeCount = endBadgeCount,
        endIcon = endIcon,
        interactionSource = interactionSource,
        textLines = textLines,
        content = {
            if (title != null) {
                // Each layout result is handed to textLines, so the line count and line positions
                // are available to the row's measure pass.
                Text(
                    text = title,
                    color = titleColor.color(enabled),
                    onTextLayout = textLines::titleTextLayout,
                    style = COUITheme.textStyles.headlineXS
                )
            } else {
                // Clearing the entry when the title is absent keeps a stale layout from an earlier
                // composition from counting toward lineCount.
                textLines.title = null
            }
            if (summary != null) {
                Text(
                    text = summary,
                    color = summaryColor.color(enabled),
                    onTextLayout = textLines::summaryTextLayout,
                    style = COUITheme.textStyles.bodyS
                )
            } else {
                // Same reset for the summary, so a row that drops its summary falls back to
                // counting only the title.
                textLines.summary = null
            }
        }
    )
}

@Composable
fun BasicComponent(
    modifier: Modifier = Modifier,
    startAction: (@Composable () -> Unit)? = null,
    endActions: (@Composable RowScope.() -> Unit)? = null,
    bottomAction: (@Composable () -> Unit)? = null,
    insideMargin: PaddingValues = BasicComponentDefaults.insideMargin,
    cardListPosition: CardListPosition = LocalCardListPosition.current,
    onClick: (() -> Unit)? = null,
    onClickLabel: String? = null,
    role: Role? = null,
    holdDownState: Boolean = false,
    enabled: Boolean = true,
    selected: Boolean = false,  // 选中状态
    startBadge: Boolean = false,
    endBadgeCount: Int? = null,
    endIcon: (@Composable () -> Unit)? = null,
    interactionSource: MutableInteractionSource? = null, // Optional
    content: @Composable ColumnScope.() -> Unit,
) {
    // Passing null textLines means the measure policy treats the content as one line and never
    // uses the two-line start-slot alignment, because the caller's free-form content has no
    // recorded line layout.
    BasicComponentLayout(
        modifier = modifier,
        startAction = startAction,
        endActions = endActions,
        bottomAction = bottomAction,
        insideMargin = insideMargin,
        cardListPosition = cardListPosition,
        onClick = onClick,
        onClickLabel = onClickLabel,
        role = role,
        holdDownState = holdDownState,
        enabled = enabled,
        selected = selected,
        startBadge = startBadge,
        endBadgeCount = endBadgeCount,
        endIcon = endIcon,
        interactionSource = interactionSource,
        textLines = null,
        content = content
    )
}

@Composable
private fun BasicComponentLayout(
    startAction: (@Composable () -> Unit)?,
    endActions: (@Composable RowScope.() -> Unit)?,
    bottomAction: (@Composable () -> Unit)?,
    insideMargin: PaddingValues,
    cardListPosition: CardListPosition,
    onClick: (() -> Unit)?,
    onClickLabel: String?,
    role: Role?,
    holdDownState: Boolean,
    enabled: Boolean,
    selected: Boolean,
    startBadge: Boolean,
    endBadgeCount: Int?,
    endIcon: (@Composable () -> Unit)?,
    interactionSource: MutableInteractionSource?,
    textLines: BasicComponentTextLines?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // A caller-supplied source is shared with the hold-down observer and the click handling;
    // otherwise one is remembered per call site so pressed state survives recomposition.
    val actualInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Reading through updated state lets the remembered click modifier call the latest lambda
    // without being rebuilt each time the caller passes a new one.
    val currentOnClick by rememberUpdatedState(onClick)
    // holdDown is the OR of holdDownState and selected, so a selected row is fed to the observer
    // as held even when holdDownState is false.
    HoldDownObserver(holdDown = holdDownState || selected, interactionSource = actualInteractionSource) // 关键：这里传入 selected（即使 holdDownState = false）

    val indication = LocalIndication.current
    // Keyed on whether onClick exists rather than on the lambda itself; swapping one non-null
    // handler for another reuses the modifier and relies on currentOnClick.
    val clickModifier = remember(onClick != null, enabled, actualInteractionSource, role, onClickLabel, indication) {
        if (enabled && onClick != null) {
            Modifier.clickable(
                interactionSource = actualInteractionSource,
                indication = indication,
                onClickLabel = onClickLabel,
                role = role,
                onClick = { currentOnClick?.invoke() }
            )
        } else {
            // Disabled or non-clickable rows still draw the indication for the shared interaction
            // source, so hold-down or selected feedback stays visible without accepting clicks.
            Modifier.indication(actualInteractionSource, indication)
        }
    }

    // The ambient item is used only when this row has a real list position; with
    // CardListPosition.None the row never attaches.
    val cardListItem = LocalCardListItem.current.takeIf {
        cardListPosition != CardListPosition.None
    }
    cardListItem?.let {
        // attach runs once per distinct item and detach runs when the row leaves composition or
        // the item changes, keeping the pair balanced.
        DisposableEffect(it) {
            it.attach()
            onDispose { it.detach() }
        }

        // Runs after every successful composition, so the item always holds this row's latest
        // selected flag and position.
        SideEffect {
            // 更新 selected 状态
            it.selected = selected

            // 更新位置
            it.position = cardListPosition
        }
    }

    // Any start or end content switches to the custom measure policy; a row without these is a
    // plain column.
    val useLayout = startAction != null || endActions != null || endBadgeCount != null || endIcon != null

    // 仅在卡片列表环境中且没有任何左右插槽时，按文本起始边距设置分割线起点
    if (cardListItem != null && startAction == null && !useLayout) {
        // The divider offset only needs the start padding here, because without slots the text
        // begins right at the padded edge.
        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        // 计算出文本的起始边距作为分割线的起点
        val dynamicDividerStart = with(density) {
            // The start padding is resolved for the current layout direction, so in right-to-left
            // layouts the right-side padding is used.
            insideMargin.calculateStartPadding(layoutDirection).roundToPx()
        }

        SideEffect {
            cardListItem.dividerStart = dynamicDividerStart
        }
    }

    // 计算卡片列表项的额外内边距（顶部和底部）
    val extraPaddingTop = cardListPosition.extraPaddingTop
    // Extra top and bottom padding depends on the list position; it is added both to the minimum
    // height and to the inner padding so the content area keeps the base minimum height.
    val extraPaddingBottom = cardListPosition.extraPaddingBottom

    // Modifier order matters: the click and indication area covers the full row before the padding
    // is applied, so the padded margins are also clickable and highlighted.
    Column(
        modifier = modifier
            .heightIn(min = BasicComponentDefaults.minHeight + extraPaddingTop + extraPaddingBottom)
            .fillMaxWidth()
            .then(clickModifier)
            .padding(insideMargin)
            .padding(top = extraPaddingTop, bottom = extraPaddingBottom),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!useLayout) {
            // Without slots the content is stacked as-is and no custom measuring or divider update
            // from the measure pass happens.
            Column(
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
                content = content
            )
        } else {
            // Remembered on the values captured inside measure; slot lambdas are not captured, so
            // changing them does not rebuild the policy.
            val measurePolicy = remember(insideMargin, textLines, cardListItem) {
                object : MeasurePolicy {
                    override fun MeasureScope.measure(
                        measurables: List<Measurable>,
                        constraints: Constraints,
                    ): MeasureResult {
                        // var because the spacing is dropped to zero when the start slot is
                        // missing or has no width.
                        var startActionSpacing = BasicComponentDefaults.startActionSpacing.roundToPx()
                        val endActionsSpacing = BasicComponentDefaults.endActionsSpacing.roundToPx()

                        val startMeasurable = measurables.find { it.layoutId == "start" }
                        // Uses first rather than find because the Layout content below always
                        // emits the center column.
                        val centerMeasurable = measurables.first { it.layoutId == "center" }
                        val endMeasurable = measurables.find { it.layoutId == "end" }

                        val totalWidth = constraints.maxWidth
                        val totalHeight = constraints.maxHeight
                        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)

                        val startPlaceable = startMeasurable?.measure(looseConstraints)
                        val startActionSize = (startPlaceable?.width ?: 0).also {
                            // With no start slot the content starts at x = 0 instead of leaving an
                            // empty gap.
                            if (it <= 0) startActionSpacing = 0
                        }

                        // Width left for the center and end parts after the start slot and its
                        // spacing, never negative.
                        val endActionsConstrainedWidth = (totalWidth - startActionSize - startActionSpacing).coerceAtLeast(0)

                        val endActionsMaxWidth = if (endMeasurable == null) {
                            0
                        } else {
                            val allowedEndWidth = (endActionsConstrainedWidth - endActionsSpacing).coerceAtLeast(0)
                            val endIntrinsicWidth = endMeasurable.maxIntrinsicWidth(totalHeight)
                            val minEndWidth = BasicComponentDefaults.endLowPriorityMinWidth.roundToPx()

                            // When the end part is wider than the low-priority minimum, the center
                            // text gets its intrinsic width first and the end part takes what
                            // remains, clamped between the minimum and its own intrinsic width.
                            // Example: 800 px allowed, center intrinsic 600, end intrinsic 300,
                            // minimum 100 gives 200; with center intrinsic 750 the leftover 50 is
                            // raised to 100.
                            val widthCandidate = if (endIntrinsicWidth > minEndWidth) {
                                val desiredFromCenter = allowedEndWidth - centerMeasurable.maxIntrinsicWidth(totalHeight)
                                max(minEndWidth, desiredFromCenter).coerceAtMost(endIntrinsicWidth)
                            } else {
                                endIntrinsicWidth
                            }

                            // The final cap keeps the end part inside the space actually left
                            // after spacing, even if the minimum would exceed it.
                            widthCandidate.coerceAtMost(allowedEndWidth)
                        }

                        val endPlaceable = endMeasurable?.measure(looseConstraints.copy(maxWidth = endActionsMaxWidth))
                        val rawEndWidth = endPlaceable?.width ?: 0

                        // The center gets whatever the measured end part left; end spacing is only
                        // subtracted when the end part has a nonzero width.
                        val centerPlaceable = centerMeasurable.measure(
                            looseConstraints.copy(
                                maxWidth = (endActionsConstrainedWidth - rawEndWidth - (if (rawEndWidth <= 0) 0 else endActionsSpacing)).coerceAtLeast(0)
                            )
                        )

                        val startActionHeight = startPlaceable?.height ?: 0
                        val endActionsHeight = endPlaceable?.height ?: 0
                        val centerHeight = centerPlaceable.height
                        val insideMarginTop = insideMargin.calculateTopPadding().roundToPx()
                        val insideMarginBottom = insideMargin.calculateBottomPadding().roundToPx()

                        val totalLines = textLines?.lineCount ?: 1
                        // Two-line alignment is used only for the title/summary overload with a
                        // start slot and more than REMAINING_TOTAL_LINE lines.
                        val startActionCentered = startMeasurable != null && textLines != null && totalLines > REMAINING_TOTAL_LINE
                        var height = maxOf(centerHeight, endActionsHeight)
                        var startActionIndicatorY = 0

                        if (startMeasurable != null) {
                            if (startActionCentered) {
                                // The slot is centered on the two-line midpoint but not placed
                                // above the minimum top margin; that margin is measured from the
                                // row's outer edge, so the top padding already applied is
                                // subtracted.
                                val firstTwoLinesCenter = textLines?.firstTwoLinesCenter() ?: 0f
                                val minMarginTop = BasicComponentDefaults.startActionMinTopMargin.roundToPx() - insideMarginTop
                                startActionIndicatorY = max(
                                    ((firstTwoLinesCenter) - startActionHeight / 2f).roundToInt(),
                                    minMarginTop
                                )
                                // If the slot hangs below the text, the row grows to contain it.
                                height = max(height, startActionIndicatorY + startActionHeight)
                            } else {
                                // density here is the measure scope's float density, converting
                                // the slot height from px to dp for the margin lookup.
                                val startActionDpHeight = (startActionHeight / density).roundToInt()
                                val startActionMargin = BasicComponentDefaults.startActionVerticalMargin(
                                    height = startActionDpHeight, lineCount = totalLines
                                ).roundToPx()
                                // Grows the row so the slot plus its vertical margin on both sides
                                // fits; the inner padding already contributes to that space, so it
                                // is subtracted, and the result is never negative.
                                height = max(
                                    height, (startActionHeight + startActionMargin * 2 - insideMarginTop - insideMarginBottom).coerceAtLeast(0)
                                )
                            }
                        }

                        val minHeight = constraints.minHeight
                        val maxHeight = if (totalHeight == Constraints.Infinity) null else totalHeight
                        // An unbounded max height leaves the computed height untouched; otherwise
                        // it is clamped into the incoming constraints.
                        val finalHeight = height.coerceIn(minHeight, maxHeight ?: height)
                        val contentStart = startActionSize + startActionSpacing

                        // Updated on every measure pass so the divider starts where the center
                        // text starts, including the start slot and spacing.
                        cardListItem?.dividerStart = insideMargin.calculateStartPadding(layoutDirection).roundToPx() + contentStart

                        return layout(width = totalWidth, height = finalHeight) {
                            // The non-aligned start slot is centered within the content height,
                            // matching the center text; the aligned case keeps the Y from the
                            // measure step.
                            if (!startActionCentered) startActionIndicatorY = (height - startActionHeight) / 2
                            val centerPlaceableY = if (startActionCentered) 0 else (height - centerHeight) / 2
                            // Negative differences are clamped so an end part taller than the
                            // content is pinned to the top.
                            val endActionsY = (height - endActionsHeight).coerceAtLeast(0) / 2

                            startPlaceable?.placeRelative(0, startActionIndicatorY)
                            centerPlaceable.placeRelative(contentStart, centerPlaceableY)
                            // The end part sits flush against the trailing edge; placeRelative
                            // mirrors all three positions in right-to-left layouts.
                            endPlaceable?.placeRelative(totalWidth - rawEndWidth, endActionsY)
                        }
                    }
                }
            }

            Layout(
                content = {
                    startAction?.let {
                        // TopStart alignment lets the badge be pinned to the slot's top-end corner
                        // with an inset.
                        Box(
                            modifier = Modifier.layoutId("start"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            it()
                            if (startBadge) {
                                Badge(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(
                                            top = BasicComponentDefaults.startBadgeInset,
                                            end = BasicComponentDefaults.startBadgeInset
                                        )
                                )
                            }
                        }
                    }
                    Column(
                        modifier = Modifier.layoutId("center"),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start,
                        content = content
                    )
                    if (endActions != null || endBadgeCount != null || endIcon != null) {
                        // Decorations come before the caller's end actions in one centered row,
                        // right-aligned within the end column.
                        Column(
                            modifier = Modifier.layoutId("end"),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.End,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                BasicComponentEndDecorations(
                                    endBadgeCount = endBadgeCount,
                                    endIcon = endIcon,
                                    hasEndActions = endActions != null
                                )
                                endActions?.invoke(this)
                            }
                        }
                    }
                },
                measurePolicy = measurePolicy
            )
        }

        if (bottomAction != null) {
            // The bottom slot sits below the row inside the same padded, clickable column,
            // separated by a fixed 8 dp gap.
            Spacer(modifier = Modifier.height(8.dp))
            bottomAction()
        }
    }
}

@Composable
private fun BasicComponentEndDecorations(
    endBadgeCount: Int?,
    endIcon: (@Composable () -> Unit)?,
    hasEndActions: Boolean,
) {
    // Nothing is emitted when there is neither a badge count nor an icon, so no empty Row takes up
    // space.
    if (endBadgeCount == null && endIcon == null) {
        return
    }

    val spacing = BasicComponentDefaults.endDecorationSpacing
    Row(verticalAlignment = Alignment.CenterVertically) {
        endBadgeCount?.let {
            // Trailing spacing is added only when an icon or end actions follow the badge, so the
            // last element sits flush at the edge.
            Badge(
                modifier = Modifier.padding(
                    end = if (endIcon == null && !hasEndActions) 0.dp else spacing
                ),
                count = it
            )
        }
        endIcon?.let {
            // The icon is boxed to a fixed size and centered, with trailing spacing only when end
            // actions follow.
            Box(
                modifier = Modifier
                    .padding(end = if (hasEndActions) spacing else 0.dp)
                    .size(BasicComponentDefaults.endIconSize),
                contentAlignment = Alignment.Center
            ) {
                it()
            }
        }
    }
}
