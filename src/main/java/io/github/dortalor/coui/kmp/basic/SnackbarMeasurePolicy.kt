/*
 * Measures a snackbar's message, optional icon, action and dismiss slots, then lays them out
 * either in one row or stacked. measure turns the paddings into pixels and measures the side slots
 * first, so their widths fix the room left for the text. It chooses the orientation from a newline
 * in the message or from the message's max intrinsic width, and writes that choice into the shared
 * isVertical state. It then measures the message for that orientation and passes every placeable
 * and offset to placeRow or placeVertical, which only position what measure has already sized.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import kotlin.comparisons.maxOf
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.contains

/**
 * Snackbar 的布局：根据消息能否放进一行，在横向与纵向排布之间切换，并把结果写回 isVertical。
 */
internal class SnackbarMeasurePolicy(
    private val insideMargin: PaddingValues,
    private val visuals: SnackbarVisuals,
    private val isVertical: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The action, dismiss and icon slots are optional and yield null when absent; the message
        // slot is required, because first throws when no child carries the Message id.
        val primaryActionMeasurable = measurables.find { it.layoutId == SnackbarSlot.Action }
        val secondaryActionMeasurable = measurables.find { it.layoutId == SnackbarSlot.Dismiss }
        val messageMeasurable = measurables.first { it.layoutId == SnackbarSlot.Message }
        val iconMeasurable = measurables.find { it.layoutId == SnackbarSlot.Icon }

        val startContentPadding = insideMargin.calculateStartPadding(layoutDirection).roundToPx()
        val endContentPadding = insideMargin.calculateEndPadding(layoutDirection).roundToPx()
        val topContentPadding = insideMargin.calculateTopPadding().roundToPx()
        val bottomContentPadding = insideMargin.calculateBottomPadding().roundToPx()
        val actionEndMargin = SnackbarActionEndMargin.roundToPx()
        val actionSpacing = SnackbarActionSpacing.roundToPx()
        val iconSpacing = SnackbarIconSpacing.roundToPx()

        // 宽度无界时使用一个固定的大上限
        val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else 1073741823

        // Constraints() has no bounds, so the icon and dismiss slots are measured at their own
        // preferred size and are never shrunk.
        val looseConstraints = Constraints()

        // action 可用的最大宽度：去掉起始内边距、action 末端边距与间距
        val actionConstraints = Constraints(maxWidth = (maxWidth - startContentPadding - actionEndMargin - actionSpacing).coerceAtLeast(0))

        val iconPlaceable: Placeable? = iconMeasurable?.measure(looseConstraints)
        val secondaryActionPlaceable: Placeable? = secondaryActionMeasurable?.measure(looseConstraints)
        // Only the primary action is capped, so a long action label cannot grow past the row width
        // minus the start padding, end margin and spacing.
        val primaryActionPlaceable: Placeable? = primaryActionMeasurable?.measure(actionConstraints)

        val startContentWidth = (iconPlaceable?.let { it.width + iconSpacing }) ?: 0
        val secondaryActionWidth = secondaryActionPlaceable?.width ?: 0
        val primaryActionWidth = primaryActionPlaceable?.let { it.width + actionSpacing } ?: 0
        // With an action and no dismiss button, the action's own end margin closes the row;
        // otherwise the general end padding does.
        val endContentWidth = if (primaryActionPlaceable != null && secondaryActionPlaceable == null) actionEndMargin else endContentPadding

        val preferredContentWidth = maxWidth - startContentPadding - startContentWidth
        // For example, with maxWidth 1000, start padding 16, a 24 px icon with spacing 8, an 80 px
        // action with spacing 8, no dismiss button and an end margin of 12, the text gets
        // 1000-16-32-88-0-12 = 852 px.
        val effectiveTextWidth = preferredContentWidth - primaryActionWidth - secondaryActionWidth - endContentWidth

        // 消息含换行或单行放不下时改用纵向排布
        val verticalLayout = if (visuals.message.contains('\n') || messageMeasurable.maxIntrinsicWidth(Int.MAX_VALUE) > effectiveTextWidth) {
            true
        } else {
            false
        }
        // The state is written only when the choice changes, so a stable result leaves isVertical
        // untouched.
        if (verticalLayout != isVertical.value) {
            isVertical.value = verticalLayout
        }

        if (verticalLayout) {
            val topPadding = SnackbarVerticalTopMargin.roundToPx()

            // In the stacked layout the text shares its row only with the icon and the dismiss
            // button, so the action width is not subtracted here.
            val textPlaceable = messageMeasurable.measure(Constraints(maxWidth = (preferredContentWidth - secondaryActionWidth - endContentPadding).coerceAtLeast(0)))

            // 第一行的高度：文本、图标与关闭按钮中最高者
            val contentHeight = max(textPlaceable.height, max(iconPlaceable?.height ?: 0, secondaryActionPlaceable?.height ?: 0))

            val actionBottomMargin = SnackbarVerticalActionBottomMargin.roundToPx()

            val actionMargin = SnackbarVerticalActionSpacing.roundToPx()

            // action 放在文本下方
            val actionTopPadding = textPlaceable.height + topPadding + actionMargin

            val secondaryContentHeight = if (primaryActionPlaceable != null) {
                // The height is whichever ends lower: the action plus its bottom margin, or the
                // first row plus the bottom padding.
                max(actionTopPadding + primaryActionPlaceable.height + actionBottomMargin, topPadding + contentHeight + bottomContentPadding)
            } else {
                topPadding + contentHeight + bottomContentPadding
            }

            // The width is the wider of the first row and the action with its start padding and
            // end margin, clamped between minWidth and maxWidth.
            val layoutWidth = max(startContentPadding + startContentWidth + textPlaceable.width + secondaryActionWidth + endContentPadding, primaryActionPlaceable?.let { it.width + startContentPadding + actionEndMargin } ?: 0).coerceIn(constraints.minWidth, maxWidth)
            val layoutHeight = secondaryContentHeight.coerceIn(constraints.minHeight, constraints.maxHeight)
            return layout(layoutWidth, layoutHeight) {
                placeVertical(startContentPadding, iconPlaceable, textPlaceable, topPadding, contentHeight, secondaryActionPlaceable, primaryActionPlaceable, layoutWidth, actionEndMargin, actionTopPadding, startContentWidth, endContentPadding)
            }
        } else {
            // The message gets exactly the width left beside the side slots; coerceAtLeast(0)
            // keeps the constraint valid when those slots already fill the row.
            val textPlaceable = messageMeasurable.measure(Constraints(maxWidth = effectiveTextWidth.coerceAtLeast(0)))
            val iconVerticalSpace = topContentPadding + bottomContentPadding
            val contentHeight = textPlaceable.height + iconVerticalSpace
            val iconVerticalMargin = SnackbarIconVerticalMargin.roundToPx()

            // The row is as tall as the tallest of these: the padded text, the icon with its
            // margin on both sides, and the action or dismiss slot with the content paddings.
            val layoutHeight = maxOf(
                contentHeight,
                iconPlaceable?.let { it.height + iconVerticalMargin * 2 } ?: 0,
                primaryActionPlaceable?.let { it.height + iconVerticalSpace } ?: 0,
                secondaryActionPlaceable?.let { it.height + iconVerticalSpace } ?: 0,
            ).coerceIn(constraints.minHeight, constraints.maxHeight)

            // The width sums all the parts, so a short message gives a narrower snackbar, down to
            // minWidth.
            val layoutWidth = (startContentPadding + startContentWidth + textPlaceable.width + primaryActionWidth + secondaryActionWidth + endContentWidth).coerceIn(constraints.minWidth, maxWidth)
            return layout(layoutWidth, layoutHeight) {
                placeRow(startContentPadding, iconPlaceable, textPlaceable, layoutHeight, primaryActionPlaceable, secondaryActionPlaceable, startContentWidth, actionSpacing, primaryActionWidth)
            }
        }
    }

    /**
     * Places the children from the start padding onward, advancing a running x by each slot's
     * width; placeRelative mirrors the positions in right-to-left layouts.
     */
    private fun Placeable.PlacementScope.placeRow(
        startContentPadding: Int,
        iconPlaceable: Placeable?,
        textPlaceable: Placeable,
        layoutHeight: Int,
        primaryActionPlaceable: Placeable?,
        secondaryActionPlaceable: Placeable?,
        startContentWidth: Int,
        actionSpacing: Int,
        primaryActionWidth: Int,
    ) {
        var xTextPosition = startContentPadding

        // 所有元素在整行高度内垂直居中
        iconPlaceable?.let {
            val topPadding = (layoutHeight - it.height) / 2
            it.placeRelative(xTextPosition, topPadding)
            xTextPosition += startContentWidth
        }
        textPlaceable.placeRelative(xTextPosition, (layoutHeight - textPlaceable.height) / 2)
        xTextPosition += textPlaceable.width
        primaryActionPlaceable?.let {
            // The spacing is added before the action here, and primaryActionWidth already includes
            // it, so the dismiss slot lands right after the action.
            it.placeRelative(xTextPosition + actionSpacing, (layoutHeight - it.height) / 2)
            xTextPosition += primaryActionWidth
        }
        secondaryActionPlaceable?.let {
            it.placeRelative(xTextPosition, (layoutHeight - it.height) / 2)
        }
    }

    /**
     * topMargin receives the vertical top margin (SnackbarVerticalTopMargin) from measure, not the
     * top padding of insideMargin.
     */
    private fun Placeable.PlacementScope.placeVertical(
        startContentPadding: Int,
        iconPlaceable: Placeable?,
        textPlaceable: Placeable,
        topMargin: Int,
        contentHeight: Int,
        secondaryActionPlaceable: Placeable?,
        primaryActionPlaceable: Placeable?,
        layoutWidth: Int,
        actionEndMargin: Int,
        actionTopPadding: Int,
        startContentWidth: Int,
        endContentPadding: Int,
    ) {
        var xTextPosition = startContentPadding

        // 第一行的图标、文本与关闭按钮在 contentHeight 内垂直居中，action 靠右放在下方
        iconPlaceable?.let {
            val topPadding = (contentHeight - it.height) / 2
            it.placeRelative(xTextPosition, topMargin + topPadding)
            xTextPosition += startContentWidth
        }
        val yTextPosition = (contentHeight - textPlaceable.height) / 2
        textPlaceable.placeRelative(xTextPosition, topMargin + yTextPosition)
        secondaryActionPlaceable?.let {
            val dismissTopPadding = (contentHeight - it.height) / 2
            // The dismiss button is pinned to the end edge rather than following the text, so its
            // position does not depend on how wide the text is.
            it.placeRelative(layoutWidth - endContentPadding - it.width, topMargin + dismissTopPadding)
        }
        primaryActionPlaceable?.let {
            // actionTopPadding already includes the top margin, so the action's y is used as
            // given, with no further offset.
            it.placeRelative(layoutWidth - actionEndMargin - it.width, actionTopPadding)
        }
    }
}
