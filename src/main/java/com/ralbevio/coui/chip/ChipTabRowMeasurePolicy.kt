/*
 * Measures each chip, lines the chips up with fixed spacing and computes each one's x in content
 * coordinates, mirrored for RTL. It then passes the viewport, padding, extent, item offsets,
 * widths and selection to scroll.layout before placing anything. Placement subtracts
 * scroll.position, so the row shows the scroll's current offset.
 */
package com.ralbevio.coui.chip

import androidx.compose.runtime.State
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

/** 分类栏的测量布局策略：项横向排成一行，按 [ChipRowScroll] 的滚动位置放置。 */
internal class ChipTabRowMeasurePolicy(
    private val itemSpacing: Dp,
    private val scroll: ChipRowScroll,
    private val layoutDirectionRtl: Boolean,
    private val selectedItemKey: Any?,
    private val selectedItemIndex: Int,
    private val contentPadding: State<Dp>,
) : MeasurePolicy
{

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult
    {
        require(constraints.hasBoundedWidth) { "分类栏必须有有限宽度" }
        val padding = contentPadding.value.roundToPx()
        val maskWidth = ChipMaskFade.roundToPx()
        val verticalInset = 8.dp.roundToPx()
        val spacing = itemSpacing.roundToPx()
        val viewportWidth = constraints.maxWidth
        // Each item is capped so it fits between both paddings and both fade masks. For example, a
        // 400 viewport with 16 padding and 24 mask gives 304.
        val itemMaxWidth = (viewportWidth - padding * 2 - maskWidth * 2).coerceAtLeast(0)
        val placeables = measurables.map { measurable ->
            measurable.measure(
                constraints = Constraints(
                    minWidth = 0,
                    maxWidth = itemMaxWidth,
                    minHeight = 0,
                    maxHeight = constraints.maxHeight,
                ),
            )
        }
        // The gap count is size minus one, floored at zero, so an empty row has width 0 rather
        // than -spacing.
        val contentWidth = placeables.sumOf { it.width } + spacing * (placeables.size - 1).coerceAtLeast(0)
        // Height is the tallest item, or 32dp when there are none, plus the inset above and below,
        // then clamped to the constraints.
        val maxHeight = constraints.constrainHeight(
            height = (placeables.maxOfOrNull { it.height } ?: 32.dp.roundToPx()) + verticalInset * 2,
        )
        // RTL 下后面的项放在更左侧，首项贴靠右端。
        val itemX = IntArray(placeables.size)
        var x = 0
        placeables.forEachIndexed { index, placeable ->
            itemX[index] = if (layoutDirectionRtl) contentWidth - x - placeable.width else x
            x += placeable.width + spacing
        }
        // This call runs during measure, so the scroll knows the content extent and item bounds
        // before placement reads its position.
        scroll.layout(
            viewportWidth,
            padding,
            contentWidth,
            itemX,
            IntArray(placeables.size) { placeables[it].width },
            layoutDirectionRtl,
            selectedItemKey,
            selectedItemIndex,
        )
        return layout(viewportWidth, maxHeight) {
            placeables.forEachIndexed { index, placeable ->
                // 视图坐标 = 内容坐标 + padding − 滚动位置。
                placeable.place(itemX[index] + padding - scroll.position, verticalInset)
            }
        }
    }
}
