/*
 * One segment of a segmented button row and the pieces the row shares: its colours, the spring of
 * the sliding indicator, and how far the indicator shrinks while the selected segment is held
 * (the COUI press scale of its size). A segment is a click target of the given width with its
 * label; the selected one reports when it is pressed and released, for the indicator's press
 * scale.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.spring
import androidx.compose.foundation.Indication
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import io.github.dortalor.coui.kmp.effect.COUIMaterialEffect

@Immutable
class SegmentButtonColors(
    val backgroundColor: Color,
    val indicatorColor: Color,
    val selectedTextColor: Color,
    val unselectedTextColor: Color,
    val indicatorShadowColor: Color,
    val indicatorShadowEndColor: Color,
)

internal val SegmentButtonSpring = spring<Float>(1f, 438.65f)

/** The indicator's scale while held: the press scale of a [size] px control. */
internal fun pressedScaleEndRatio(density: Density, size: Size): Float =
    COUIMaterialEffect.pressTargetScale(size.width / density.density, size.height / density.density)

@Composable
internal fun SegmentTab(
    text: String,
    selected: Boolean,
    onClick: () -> Unit?,
    itemWidth: Dp,
    color: Color,
    labelFontSize: TextUnit,
    contentAlignment: Alignment,
    interactionSource: MutableInteractionSource?,
    indication: Indication?,
    onSelectedPressedChange: (Boolean) -> Unit,
) {
    val currentSelected = rememberUpdatedState(selected)
    val currentOnSelectedPressedChange = rememberUpdatedState(onSelectedPressedChange)
    Box(
        modifier = Modifier
            .width(itemWidth)
            .fillMaxHeight()
            // Watches the touch without taking it, so the click below still gets it.
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    if (!currentSelected.value) return@awaitEachGesture
                    currentOnSelectedPressedChange.value(true)
                    waitForUpOrCancellation()
                    currentOnSelectedPressedChange.value(false)
                }
            }
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = indication,
                role = Role.Tab,
                onClick = { onClick() },
            ),
        contentAlignment = contentAlignment,
    ) {
        Text(text = text, color = color, fontSize = labelFontSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
