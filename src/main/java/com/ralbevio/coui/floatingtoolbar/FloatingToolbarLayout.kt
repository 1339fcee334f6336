/*
 * Lays out toolbar children in a row whose positions and scales come from an animated frame, and
 * tags each child with an id through parent data. The measure policy resolves each child's id,
 * falling back to the measurable itself, and records measured widths in a remembered
 * ToolbarWidths. It passes those widths, along with spacing, inset, progress and layout direction,
 * to frame. Before placing anything, it reports the unrounded width and the height through
 * onGeometry. Only children with a positive scale are placed, each in a layer that carries the
 * sub-pixel offset, scale and alpha.
 */
package com.ralbevio.coui.floatingtoolbar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import kotlin.math.roundToInt

/**
 * Returns a new ToolbarItemData and ignores any incoming parent data, so the id is what the
 * measure policy keys widths and placements by.
 */
internal fun Modifier.toolbarItem(id: Any): Modifier = this.then(
    object : ParentDataModifier {
        override fun Density.modifyParentData(parentData: Any?): Any = ToolbarItemData(id)
    }
)

@Composable
internal fun ToolbarLayout(
    modifier: Modifier,
    animation: ToolbarAnimation,
    batch: ToolbarItems,
    onGeometry: (totalWidth: Float, height: Int) -> Unit,
    content: @Composable () -> Unit
) {
    // Outlives policy rebuilds, so widths recorded under an earlier batch are still available when
    // the batch changes.
    val widths = remember { ToolbarWidths() }
    val policy = remember(widths, batch, animation, onGeometry) {
        MeasurePolicy { measurables, constraints ->
            val ids = measurables.map {
                (it.parentData as? ToolbarItemData)?.id ?: it
            }
            // Must run before widths.before is read in the loop below.
            widths.begin(batch)

            val progress = animation.fraction(batch)
            val spacing = CouiFloatingToolbarDefaults.itemSpacing.roundToPx()
            val inset = CouiFloatingToolbarDefaults.edgeInset.roundToPx()
            val height = constraints.constrainHeight(
                CouiFloatingToolbarDefaults.height.roundToPx()
            )

            // Items measure up to the parent width at the toolbar height.
            val looseConstraints = Constraints(
                minWidth = 0,
                maxWidth = constraints.maxWidth,
                minHeight = 0,
                maxHeight = height
            )
            val placeables = Array(ids.size) { index ->
                val id = ids[index]
                val before = widths.before[id]
                // Items leaving the toolbar keep the width they had before.
                val fixedWidth = if (id !in batch.target && id in batch.old && before != null) {
                    before.coerceAtMost(constraints.maxWidth)
                } else {
                    null
                }
                measurables[index].measure(
                    looseConstraints.copy(
                        minWidth = fixedWidth ?: 0,
                        maxWidth = fixedWidth ?: constraints.maxWidth
                    )
                ).also {
                    widths.measured[id] = it.width
                }
            }
            // Widths for ids no longer among the children are pruned only when from equals to;
            // during a transition the entries are kept.
            if (batch.from == batch.to) {
                widths.measured.keys.retainAll(ids.toSet())
            }

            val frame = batch.frame(
                widths = widths.measured,
                spacingPx = spacing,
                insetPx = inset,
                progress = progress,
                elongation = animation.gapFraction(batch),
                reversed = layoutDirection == LayoutDirection.Rtl
            )
            // For example, a frame width of 203.6 gives a layout width of 204 when the constraints
            // allow it.
            val width = constraints.constrainWidth(frame.width.roundToInt())
            // Unrounded frame width, clamped to the constraints.
            val totalWidth = frame.width.coerceIn(
                constraints.minWidth.toFloat(),
                constraints.maxWidth.toFloat()
            )
            onGeometry(totalWidth, height)

            layout(width, height) {
                // Children with no placement or zero scale are never placed, so they are not
                // drawn.
                val hosts = ids.indices.filter {
                    val placement = frame.items[ids[it]]
                    placement != null && placement.scale > 0f
                }
                hosts.forEach { index ->
                    val id = ids[index]
                    val placement = frame.items[id]!!
                    val placeable = placeables[index]
                    val x = placement.x
                    // Centres vertically: height 56 and a child of 40 give y = 8; children never
                    // exceed height because maxHeight was height.
                    val y = (height - placeable.height) / 2
                    // Placement uses the rounded x and the layer adds the remainder, so x 12.4 is
                    // placed at 12 with translationX 0.4; alpha follows scale but is capped at 1.
                    placeable.placeWithLayer(
                        x = x.roundToInt(),
                        y = y,
                        layerBlock = {
                            translationX = x - x.roundToInt().toFloat()
                            scaleX = placement.scale
                            scaleY = placement.scale
                            alpha = placement.scale.coerceAtMost(1f)
                        }
                    )
                }
            }
        }
    }
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = policy
    )
}
