/*
 * The checkbox and the radio button of list rows, drawn in a 24 dp cell. The checkbox is a rounded
 * square: filled with a check mark (or a dash when indeterminate) when on, an outline over its fill
 * colour when off, in the disabled colours when not enabled. The radio button is a ring, filled
 * with a centre dot when selected. With a null onClick they only show the state: the row around
 * them takes the tap and reports it.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.triStateToggleable
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

private val ControlSize = 24.dp

@Composable
fun Checkbox(
    state: ToggleableState,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: CheckboxColors = CheckboxDefaults.checkboxColors(),
) {
    val on = state != ToggleableState.Off
    val box = when {
        on && enabled -> colors.checkedBackgroundColor
        on -> colors.disabledCheckedBackgroundColor
        enabled -> colors.uncheckedBackgroundColor
        else -> colors.disabledUncheckedBackgroundColor
    }
    val mark = if (enabled) colors.checkedForegroundColor else colors.disabledCheckedForegroundColor
    val fill = if (enabled) colors.uncheckedFillColor else colors.disabledUncheckedFillColor
    val toggle = if (onClick != null) Modifier.triStateToggleable(state, enabled = enabled, role = Role.Checkbox, onClick = onClick) else Modifier
    Canvas(modifier.then(toggle).size(ControlSize)) {
        val unit = size.minDimension / 24f
        val inset = Offset(3f * unit, 3f * unit)
        val square = androidx.compose.ui.geometry.Size(18f * unit, 18f * unit)
        val corner = CornerRadius(4f * unit)
        if (on) {
            drawRoundRect(box, inset, square, corner)
            val path = Path().apply {
                if (state == ToggleableState.On) {
                    moveTo(7.5f * unit, 12f * unit); lineTo(10.5f * unit, 15f * unit); lineTo(16.5f * unit, 9f * unit)
                } else {
                    moveTo(8f * unit, 12f * unit); lineTo(16f * unit, 12f * unit)
                }
            }
            drawPath(path, mark, style = Stroke(2f * unit, cap = StrokeCap.Round))
        } else {
            drawRoundRect(fill, inset, square, corner)
            drawRoundRect(box, inset, square, corner, style = Stroke(1.5f * unit))
        }
    }
}

@Composable
fun RadioButton(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val scheme = COUITheme.colorScheme
    val color = when {
        selected && enabled -> scheme.primary
        selected -> scheme.disable
        enabled -> scheme.labelTertiary
        else -> scheme.quarternaryNeutral
    }
    val select = if (onClick != null) Modifier.selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onClick) else Modifier
    Canvas(modifier.then(select).size(ControlSize)) {
        val unit = size.minDimension / 24f
        if (selected) {
            drawCircle(color, 10f * unit)
            drawCircle(scheme.onPrimary, 4f * unit)
        } else {
            drawCircle(color, 9.25f * unit, style = Stroke(1.5f * unit))
        }
    }
}
