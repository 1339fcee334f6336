/*
 * Renders the rows collected by a scope builder in order and gives each row a lasting
 * CardListItemState. It provides that state and the row's position to the row's content through
 * composition locals. Rows mark themselves attached, selected and placed through that state, and a
 * draw modifier then paints a bottom divider under Head and Middle rows.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.LayoutDirection

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Provides the semantic position of the current row.
 */
val LocalCardListPosition = staticCompositionLocalOf { CardListPosition.None }

/**
 * Provides the dynamic state of the current row.
 */
val LocalCardListItem = staticCompositionLocalOf<CardListItemState?> { null }

@Composable
fun CardListGroup(
    showDividers: Boolean = true,
    content: CardListGroupScope.() -> Unit
) {
    val scope = CardListGroupScopeImpl().apply(content)

    // Rows without a key fall back to their index, so such a row keeps its state only while its
    // index stays the same.
    val keys = scope.items
        .mapIndexed { index, item -> item.key ?: CardListGroupIndexKey(index) }
    val states = remember { mutableMapOf<Any, CardListItemState>() }
    val itemStates = keys.map { key -> states.getOrPut(key) { CardListItemState() } }
    // Drops states whose keys are gone, so the map holds only current rows; duplicate keys share
    // one state object.
    states.keys.retainAll(keys.toSet())
    val dividerColor = DividerDefaults.dividerColor

    scope.items.forEachIndexed { index, item ->
        key(keys[index]) {
            val state = itemStates[index]
            // The state of the row below lets the divider hide when that row is selected; the last
            // row gets null.
            val next = itemStates.getOrNull(index + 1)

            val itemModifier = if (showDividers && item.showDivider) {
                Modifier.cardListRowDivider(state, next, dividerColor)
            } else {
                Modifier
            }

            CompositionLocalProvider(
                LocalCardListPosition provides cardListPositionOf(index, scope.items.size),
                LocalCardListItem provides state,
            ) {
                Column(
                    modifier = itemModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    item.content()
                }
            }
        }
    }
}

private fun Modifier.cardListRowDivider(
    slot: CardListItemState,
    next: CardListItemState?,
    color: Color,
): Modifier {
    return drawWithContent {
        drawContent()
        // A row whose state has no attach calls draws no divider.
        if (!slot.isAttached) return@drawWithContent
        // 仅 Head 与 Middle 位置画分割线
        if (slot.position != CardListPosition.Head && slot.position != CardListPosition.Middle) return@drawWithContent

        // 自身或下一行选中时隐藏分割线
        if (slot.selected || next?.selected == true) return@drawWithContent

        // Rounded to whole pixels with a floor of 1, so a 0.4px thickness still draws a 1px line.
        val dividerThickness = DividerDefaults.thickness.toPx().roundToInt().coerceAtLeast(1).toFloat()
        val inset = DividerDefaults.cardInset.toPx()
        // A negative dividerStart, including the -1 default, counts as unset and falls back to the
        // card inset.
        val startX = slot.dividerStart.takeIf { it >= 0 }?.toFloat() ?: inset
        val endX = size.width - inset

        if (endX <= startX) return@drawWithContent

        // startX and endX are measured from the leading edge, so RTL mirrors the rectangle: with
        // width 300, inset 16 and startX 40, endX is 284 and the line spans 16 to 260.
        val ltrStartX = if (layoutDirection == LayoutDirection.Rtl) size.width - endX else startX
        val dividerY = size.height - dividerThickness

        drawRect(
            color = color,
            topLeft = Offset(x = ltrStartX, y = dividerY),
            size = Size(endX - startX, dividerThickness),
        )
    }
}
