/*
 * Measures and places a three-slot top app bar. The start slot (measurables[0]) and end slot
 * (measurables[1]) sit at the padded edges, and the title (measurables[2]) takes the space between
 * them. The bar's height shrinks from the expanded height by the state's offset, clamped to the
 * collapse range. In large mode, the eased collapsed fraction drives the title's left edge,
 * vertical position and scale. Otherwise the title stays centered at scale 1. Scaling is applied
 * through a graphics layer, so the title is measured at its unscaled size.
 */
package com.ralbevio.coui.topappbar

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight

import kotlin.math.roundToInt

/** 三块槽位顶栏布局：导航/操作贴边，大标题模式下标题随收起进度平滑位移与缩放。 */
internal class TopAppBarLayoutMeasurePolicy(
    private val expandedHeight: Dp,
    private val collapsedHeight: Dp,
    private val state: CouiCollapsingAppBarState?,
    private val large: Boolean,
    private val collapsedSize: TextUnit,
    private val compactTitleStyle: TextStyle,
    private val density: Density,
    private val useCollapsedStyle: Boolean,
    private val titleStyle: TextStyle,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Every horizontal size below is derived from maxWidth, so an unbounded width is rejected.
        require(constraints.hasBoundedWidth) { "顶栏需要有界宽度" }
        val width = constraints.maxWidth
        val expandedHeightPx = expandedHeight.roundToPx()
        val collapsedHeightPx = collapsedHeight.roundToPx()
        // Collapse range in px: expanded 112 and collapsed 56 give 56, and the offset is clamped
        // to 0..56.
        val maxCollapseOffset = (expandedHeightPx - collapsedHeightPx).coerceAtLeast(0)
        val scrollOffset = (state?.offsetPx ?: 0f).coerceIn(0f, maxCollapseOffset.toFloat())
        // With an offset of 20, the bar is 92 px tall before being clamped to the incoming height
        // constraints.
        val appBarHeight = constraints.constrainHeight(
            (expandedHeightPx - scrollOffset).roundToInt(),
        )
        val fixedCenterSlots = !large
        // In large mode the edge slots are limited to the collapsed height, which keeps them in
        // the top row while the bar is taller.
        val maxSlotHeight = if (fixedCenterSlots) {
            appBarHeight
        } else {
            minOf(collapsedHeightPx, appBarHeight)
        }
        // Padding is capped at half the width, so two paddings never exceed the width.
        val horizontalPadding = CouiTopAppBarDefaults.horizontalPadding.roundToPx().coerceAtMost(width / 2)
        val slotGap = CouiTopAppBarDefaults.titleGap.roundToPx()
        val contentWidth = (width - horizontalPadding * 2).coerceAtLeast(0)
        val startPlaceable = measurables[0].measure(
            Constraints(
                minWidth = 0,
                maxWidth = contentWidth,
                minHeight = 0,
                maxHeight = maxSlotHeight,
            ),
        )
        // The end slot only gets the width the start slot left over.
        val endPlaceable = measurables[1].measure(
            Constraints(
                minWidth = 0,
                maxWidth = contentWidth - startPlaceable.width,
                minHeight = 0,
                maxHeight = maxSlotHeight,
            ),
        )
        // Width taken from each edge; the gap is added only when that slot has content.
        val startOcc = horizontalPadding + startPlaceable.width + if (startPlaceable.width > 0) slotGap else 0
        val endOcc = horizontalPadding + endPlaceable.width + if (endPlaceable.width > 0) slotGap else 0

        // Non-large bars use a progress of 0, so the title's position and scale never animate.
        val progress = if (fixedCenterSlots) 0f else {
            CouiCollapsingAppBarDefaults.titleEasing.transform(state?.collapsedFraction ?: 0f)
        }
        val hasNavigation = startPlaceable.width > 0
        // Scale maps the title's base font size toward the collapsed target size: base 28 sp to
        // target 20 sp gives a ratio of about 0.714, and a scale of about 0.857 at progress 0.5.
        val finalScale = if (!large) {
            1f
        } else {
            // Target size priority: an explicit collapsedSize, then the compact style when a start
            // slot is present, then the title-only default.
            val targetFontPx = if (collapsedSize != TextUnit.Unspecified) {
                with(density) { collapsedSize.toPx() }
            } else if (hasNavigation) {
                // 有导航槽时，收起后的标题采用紧凑字号。
                with(density) { compactTitleStyle.fontSize.toPx() }
            } else {
                with(density) { CouiTopAppBarDefaults.titleOnlyCollapsedSize.toPx() }
            }
            val baseFontPx = with(density) { titleStyle.fontSize.toPx() }
            val fontRatio = targetFontPx / baseFontPx
            // useCollapsedStyle=true 时直接采用最终字号，不随收起进度插值。
            if (useCollapsedStyle) {
                fontRatio
            } else {
                1f + (fontRatio - 1f) * progress
            }
        }
        // Collapsed left edge: the fixed title-only start when large without a start slot,
        // otherwise just past the start slot and its gap.
        val contentLeft = when {
            large && !hasNavigation -> CouiCollapsingAppBarDefaults.titleOnlyStart.toPx()
            else -> startOcc.toFloat()
        }
        val expandedLeft = CouiTopAppBarDefaults.expandedTitleStart.toPx()
        val animateInset = large && hasNavigation
        // titleSettle is 0 at both ends and peaks at 0.25 when progress is 0.5. The boost (at most
        // 0.05) pushes horizontal motion ahead mid-collapse and still lands exactly at 0 and 1.
        val titleSettle = progress * (1f - progress)
        val titleSettleBoost = if (animateInset) 0.8f * titleSettle * titleSettle else 0f
        val effectiveProgress = progress + titleSettleBoost
        val baseLeftPx = if (large) {
            expandedLeft + (contentLeft - expandedLeft) * effectiveProgress
        } else {
            contentLeft
        }
        val baseRightPad = endOcc.toFloat()
        // A large bar with no end content reserves the title-only inset on the right instead of
        // the end slot's occupied width.
        val rightInset = if (large && endPlaceable.width == 0) {
            CouiCollapsingAppBarDefaults.titleOnlyStart.toPx()
        } else {
            baseRightPad
        }
        // 可用宽度按缩放比换算，使缩放后的标题不超出剩余空间。
        val reservedWidth = (width - baseLeftPx - rightInset)
            .coerceAtLeast(0f)
        // Constraints are divided by the scale so the title fits after the layer shrinks it: 200
        // px at scale 0.8 allows 250 px of unscaled text.
        val titlePlaceable = measurables[2].measure(
            Constraints(
                minWidth = 0,
                maxWidth = (reservedWidth / finalScale).roundToInt(),
                minHeight = 0,
                maxHeight = (appBarHeight / finalScale).toInt(),
            ),
        )
        val targetCenterY = if (large) {
            // Equals titleOnlyTop when expandedHeight matches the default expanded height, and
            // shifts by any difference between the two.
            val expandedTitleBottom = expandedHeightPx -
                (CouiTopAppBarDefaults.expandedHeight - CouiCollapsingAppBarDefaults.titleOnlyTop).toPx()
            // Top offset that centers the scaled title within the collapsed row height.
            val collapsedTitleCenter = (collapsedHeightPx - titlePlaceable.height * finalScale) / 2f
            // With a start slot, the boost is subtracted from the vertical progress, so vertical
            // motion lags while horizontal motion leads.
            if (animateInset) {
                (expandedTitleBottom + (collapsedTitleCenter - expandedTitleBottom) *
                    (progress - titleSettleBoost))
            } else {
                // 按收起进度插值到折叠后的居中位置，再扣除当前滚动偏移。
                (expandedTitleBottom + (maxCollapseOffset + collapsedTitleCenter - expandedTitleBottom) *
                    progress) - scrollOffset
            }
        } else {
            (appBarHeight - titlePlaceable.height) / 2f
        }
        // With a start slot, the title's Y is only floored at 0. Otherwise it is also capped so
        // the scaled title's bottom stays inside the bar.
        val titleY = if (animateInset) {
            targetCenterY.coerceAtLeast(0f)
        } else {
            val titleYMax = (appBarHeight - titlePlaceable.height * finalScale)
                .coerceAtLeast(0f)
            targetCenterY.coerceIn(0f, titleYMax)
        }.roundToInt()
        val titleX = baseLeftPx.roundToInt()

        val titleScale = finalScale
        val titleOriginX = if (layoutDirection == LayoutDirection.Rtl) 1f else 0f
        return layout(width, appBarHeight) {
            // Edge slots are centered vertically within maxSlotHeight rather than the full bar
            // height.
            startPlaceable.placeRelative(x = horizontalPadding, y = (maxSlotHeight - startPlaceable.height) / 2)
            endPlaceable.placeRelative(
                x = width - horizontalPadding - endPlaceable.width,
                y = (maxSlotHeight - endPlaceable.height) / 2,
            )
            // 以起始边顶部为缩放原点，RTL 下取右侧。
            titlePlaceable.placeRelativeWithLayer(
                x = titleX,
                y = titleY,
                zIndex = 0f,
            ) {
                scaleX = titleScale
                scaleY = titleScale
                transformOrigin = TransformOrigin(titleOriginX, 0f)
                clip = true
            }
        }
    }
}
