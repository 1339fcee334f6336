/*
 * Lays out chips in wrapping rows, with an optional toggle chip that collapses the group to a
 * limited number of rows. The chips and the toggle go to one Layout as two separate slots, and
 * ChipGroupMeasurePolicy decides what gets placed. The collapsed flag lives in ChipGroupState.
 * Clicking the toggle flips it, which rebuilds the policy and remeasures, and a spring animates
 * the size change.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

private val ChipGroupSizeSpring: SpringSpec<IntSize> = spring(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = 322.27f
)

/**
 * 标签/筛选分组。
 *
 * - [singleLine] 为 true 时禁用折叠（折叠判断依赖 "超过指定行数"）。
 * - [collapsable] 开启时按需使用独立的 [IconChip] 支持临时展开/收起。
 */
@Composable
fun ChipGroup(
    modifier: Modifier = Modifier,
    state: ChipGroupState = rememberChipGroupState(),
    singleLine: Boolean = false,
    collapsable: Boolean = false,
    collapsedMaxRows: Int = ChipGroupDefaults.collapsedMaxRows,
    horizontalSpacing: Dp = ChipGroupDefaults.horizontalSpacing,
    verticalSpacing: Dp = ChipGroupDefaults.verticalSpacing,
    collapseButtonColors: ChipColors = ChipDefaults.chipColors(),
    content: @Composable () -> Unit,
) {
    // Collapsing needs wrapping rows and a positive row limit, so single-line groups and limits of
    // zero or less never show the toggle.
    val isCollapsable = collapsable && !singleLine && collapsedMaxRows > 0
    val isCollapsed = state.collapsed
    // The collapsed flag is also a key, so toggling the state yields a new policy and the Layout
    // measures again.
    val measurePolicy = remember(
        horizontalSpacing, verticalSpacing, singleLine, isCollapsable, collapsedMaxRows, isCollapsed,
    ) {
        ChipGroupMeasurePolicy(
            horizontalSpacing = horizontalSpacing,
            verticalSpacing = verticalSpacing,
            singleLine = singleLine,
            canCollapse = isCollapsable,
            collapsedMaxRows = collapsedMaxRows,
            collapsed = isCollapsed,
        )
    }

    // The order of contents matters: the policy reads chips from slot 0 and the toggle from slot
    // 1, which stays empty when collapsing is off.
    Layout(
        contents = listOf(
            content,
            {
                if (isCollapsable) {
                    IconChip(
                        onClick = { state.collapsed = !isCollapsed },
                        colors = collapseButtonColors,
                    ) {
                        Icon(
                            imageVector = if (isCollapsed) ChipExpandIcon else ChipCollapseIcon,
                            contentDescription = null,
                        )
                    }
                }
            },
        ),
        modifier = modifier.animateContentSize(ChipGroupSizeSpring),
        measurePolicy = measurePolicy,
    )
}

/**
 * Builds a 16 by 16 dp vector that draws the given path as a stroke with round caps and joins.
 */
private fun chevronIcon(name: String, pathData: String): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 16.dp,
        defaultHeight = 16.dp,
        viewportWidth = 16f,
        viewportHeight = 16f,
    ).addPath(
        pathData = addPathNodes(pathData),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 0.933333f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()

/**
 * Lazy, so the vector is built on first use and then reused.
 */
private val ChipExpandIcon: ImageVector by lazy {
    chevronIcon("ChipExpand", "M4,6L8,10L12,6")
}

private val ChipCollapseIcon: ImageVector by lazy {
    chevronIcon("ChipCollapse", "M12,10L8,6L4,10")
}

/**
 * Counts the rows the chips need when wrapped at maxWidth. rowWidth carries the gap after each
 * chip. With maxWidth 100, spacing 8 and widths 40, 40, 40, rowWidth goes 48, then 96, and 96 + 40
 * > 100 starts a second row, so the result is 2. A chip wider than maxWidth still gets a row to
 * itself because a wrap needs rowWidth > 0.
 */
internal fun flowRows(
    chips: List<Placeable>,
    maxWidth: Int,
    spacing: Int,
): Int {
    if (chips.isEmpty()) return 0
    var rows = 1
    var rowWidth = 0
    chips.forEach { placeable ->
        if (rowWidth > 0 && rowWidth + placeable.width > maxWidth) {
            rows++
            rowWidth = 0
        }
        rowWidth += placeable.width + spacing
    }
    return rows
}

/**
 * Only singleSelection and selectionRequired are keys, so later changes to initialSelection or
 * initialCollapsed do not recreate the state.
 */
@Composable
fun rememberChipGroupState(
    singleSelection: Boolean = false,
    selectionRequired: Boolean = false,
    initialSelection: Set<Int> = emptySet(),
    initialCollapsed: Boolean = false,
): ChipGroupState = remember(singleSelection, selectionRequired) {
    ChipGroupState(
        singleSelection = singleSelection,
        selectionRequired = selectionRequired,
        initialSelection = initialSelection,
        initialCollapsed = initialCollapsed,
    )
}
