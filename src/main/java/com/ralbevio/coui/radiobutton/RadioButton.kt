/*
 * Draws a 24 dp radio button on a Spacer's canvas and animates changes between selected and
 * unselected. A LaunchedEffect keyed on selected and enabled records the previous values and runs
 * a progress value from 0 to 300 in an Animatable. The draw lambda reads that value and the
 * remembered state on every frame to work out the ring scale, both alphas and the centre dot
 * radius. A transition plays only when the button is enabled both before and after a selection
 * change; otherwise everything snaps to its end state.
 */
package com.ralbevio.coui.radiobutton

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.ralbevio.coui.theme.CouiTheme

/**
 * Selecting drives scale, alpha and centre growth through this curve; deselecting uses the one
 * below.
 */
private val RadioSelectEasing = CubicBezierEasing(0.3F, 0.0F, 0.1F, 1.0F)
private val RadioDeselectEasing = CubicBezierEasing(0.33F, 0.0F, 0.67F, 1.0F)

/**
 * 单选按钮。
 *
 * @param modifier 应用到按钮的 [Modifier]。
 * @param selected 是否处于选中状态。
 * @param enabled 是否可交互。为 `false` 时使用禁用态配色。
 * @param colors 单选按钮配色方案，详见 [CouiRadioButtonColors]。
 */
@Composable
fun RadioButton(
    modifier: Modifier = Modifier,
    selected: Boolean,
    enabled: Boolean = true,
    colors: CouiRadioButtonColors                             = CouiRadioButtonDefaults.colors(CouiTheme.colorScheme.controlAccent, CouiTheme.isDark)
) {
    val totalDuration = 300
    // Equal to 0.5, so the ring grows during the first 150 ms and shrinks back during the last 150
    // ms.
    val scaleAnimRatio = 150 / 300f

    // Holds the elapsed milliseconds of the current transition. It starts at 300 so the first
    // composition draws the settled state.
    val animatable = remember { Animatable(totalDuration.toFloat()) }
    var previousSelected by remember { mutableStateOf(selected) }
    var previousEnabled by remember { mutableStateOf(enabled) }
    var wasTransition by remember { mutableStateOf(false) }

    LaunchedEffect(selected, enabled) {
        // This must be computed before the previous values are overwritten. A change that also
        // toggles enabled, or that happens while disabled, snaps instead of animating.
        val isTransition = enabled && previousEnabled && previousSelected != selected
        previousSelected = selected
        previousEnabled = enabled
        wasTransition = isTransition
        if (isTransition) {
            animatable.snapTo(0f)
            animatable.animateTo(totalDuration.toFloat(), tween(totalDuration, easing = LinearEasing))
        } else {
            animatable.snapTo(totalDuration.toFloat())
        }
    }

    Spacer(
        modifier = modifier
            .size(24.dp)
            .drawWithCache {
                val scale = size.minDimension / 24f
                onDrawBehind {
                    // In a frame drawn before the effect runs, previousSelected still differs from
                    // selected. The draw then treats that frame as a transition at e = 0 rather
                    // than flashing the end state.
                    val isTransition = enabled && previousEnabled && (wasTransition || previousSelected != selected)
                    val e = if (!isTransition) {
                        totalDuration.toFloat()
                    } else if (previousSelected != selected) {
                        0f
                    } else {
                        animatable.value
                    }
                    val easing = if (selected) RadioSelectEasing else RadioDeselectEasing

                    val scaleVal = if (!isTransition) {
                        1f
                    } else if (e < totalDuration * scaleAnimRatio) {
                        val p = e / (totalDuration * scaleAnimRatio)
                        1f + 0.08f * easing.transform(p)
                    } else {
                        val p = ((e - totalDuration * scaleAnimRatio) / (totalDuration * scaleAnimRatio)).coerceIn(0f, 1f)
                        1.08f - 0.08f * easing.transform(p)
                    }

                    val unselAlpha = if (!isTransition) {
                        if (selected) 0f else 1f
                    } else if (selected) {
                        1f - easing.transform((e / totalDuration).coerceIn(0f, 1f))
                    } else {
                        // When deselecting, the outline fades back in over 0.89 × 300 = 267 ms,
                        // while the fill below fades out over 200 ms.
                        easing.transform((e / (totalDuration * 0.89f)).coerceIn(0f, 1f))
                    }

                    val selAlpha = if (!isTransition) {
                        if (selected) 1f else 0f
                    } else if (selected) {
                        easing.transform((e / totalDuration).coerceIn(0f, 1f))
                    } else {
                        1f - easing.transform((e / 200f).coerceIn(0f, 1f))
                    }

                    val centerProg = if (!isTransition) {
                        if (selected) 1f else 0f
                    } else if (selected) {
                        easing.transform((e / totalDuration).coerceIn(0f, 1f))
                    } else {
                        1f - easing.transform((e / (totalDuration * 0.89f)).coerceIn(0f, 1f))
                    }

                    // The sizes are in a 24-unit space: ring radius 9.2 and stroke 1.3, both
                    // multiplied by the canvas scale and the pulse.
                    drawCircle(if (enabled) colors.unselected else colors.disabledUnselected, 9.2f * scale * scaleVal, alpha = unselAlpha, style = Stroke(1.3f * scale * scaleVal))
                    drawCircle(if (enabled) colors.selected else colors.disabledSelected, 10f * scale * scaleVal, alpha = selAlpha)
                    // The dot's radius grows to at most 6 units through centerProg, and it shares
                    // selAlpha with the filled circle.
                    drawCircle(
                        when {
                            !enabled -> colors.disabledCenter
                            isTransition -> colors.animatedCenter
                            else -> colors.center
                        },
                        6f * scale * centerProg, alpha = selAlpha
                    )
                }
            }
    )
}
