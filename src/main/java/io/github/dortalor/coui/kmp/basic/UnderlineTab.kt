/*
 * The tabs of an underline tab row and where they lie on the strip. UnderlineTabGeometry holds,
 * in px from the strip's start, each tab's slot and the span its underline covers under the label,
 * and answers where the underline of a tab starts and ends, which tab holds a strip offset, and
 * how far to scroll the strip to centre a (possibly fractional) tab position in the viewport.
 * UnderlineTab draws one tab: its label over the underline span, picked by a click, with a switch
 * haptic when a press starts on a tab that is enabled and not yet selected.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.utils.rememberCouiHaptic
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/** The easing of the underline's slide and of the strip's scroll that goes with it. */
internal val IndicatorEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)

/** A release slower than this (per second) leaves the strip where it is. */
internal val MinimumFlingVelocity: Dp = 50.dp

/** A tab's slot ([left], [width]) and the span of its underline, in px from the strip's start. */
@Immutable
internal class UnderlineTabSlot(val left: Float, val width: Float, val underlineLeft: Float, val underlineRight: Float)

@Immutable
internal class UnderlineTabGeometry(val tabs: List<UnderlineTabSlot>, val viewportWidth: Float) {
    val slotWidths: List<Float> = tabs.map { it.width }
    val slotLefts: List<Int> = tabs.map { it.left.roundToInt() }
    val isEmpty: Boolean get() = tabs.isEmpty()

    /** How far the strip can scroll: its content past the viewport. */
    val scrollRange: Float = ((tabs.lastOrNull()?.let { it.left + it.width } ?: 0f) - viewportWidth).coerceAtLeast(0f)

    fun indicatorLeft(index: Int): Float = tabs[index.coerceIn(tabs.indices)].underlineLeft

    fun indicatorRight(index: Int): Float = tabs[index.coerceIn(tabs.indices)].underlineRight

    /** The tab whose slot holds strip offset [offset], or -1 when none does. */
    fun itemAt(offset: Int): Int = slotLefts.indices.lastOrNull { slotLefts[it] <= offset && offset < slotLefts[it] + slotWidths[it] } ?: -1

    /** The scroll that centres the slot at [position] (between two tabs for a fraction) in the viewport. */
    fun scrollTargetFor(position: Float): Float {
        if (isEmpty) return 0f
        fun center(i: Int) = tabs[i.coerceIn(tabs.indices)].let { it.left + it.width / 2f }
        val lower = floor(position).toInt()
        val fraction = position - lower
        val centre = center(lower) + (center(ceil(position).toInt()) - center(lower)) * fraction
        return (centre - viewportWidth / 2f).coerceIn(0f, scrollRange)
    }
}

@Composable
internal fun UnderlineTab(
    item: TabRowItem,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    width: Dp,
    slot: UnderlineTabSlot,
    labelColor: (Boolean) -> Color,
    textStyle: TextStyle,
    cornerRadius: Dp,
    interactionSource: MutableInteractionSource,
    indication: Indication,
) {
    val performHaptic = rememberCouiHaptic()
    val currentEnabled = rememberUpdatedState(enabled)
    val currentIsSelected = rememberUpdatedState(selected)
    LaunchedEffect(interactionSource, performHaptic) {
        interactionSource.interactions.collect(UnderlineTabInteractionCollector(performHaptic, currentEnabled, currentIsSelected))
    }
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .width(width)
            .clip(RoundedCornerShape(cornerRadius))
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = indication,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = item.text,
            modifier = with(density) {
                Modifier
                    .offset(x = (slot.underlineLeft - slot.left).toDp())
                    .width((slot.underlineRight - slot.underlineLeft).toDp())
            },
            color = labelColor(selected),
            style = textStyle,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
