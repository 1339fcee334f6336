/*
 * Builds a modifier that paints a hover tint and a press tint behind a menu item, each faded by
 * its own CouiStateProgress. A launched effect collects the interaction source's events and
 * switches each progress on or off. The draw phase then blends from transparent toward each tint
 * by its progress value.
 */
package com.ralbevio.coui.menu

import android.animation.ArgbEvaluator
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.ralbevio.coui.effect.CouiStateProgress

/**
 * 菜单项的悬停/按压遮罩；sharedMaskVisible 为 true 时不绘制。
 */
@Composable
fun couiMenuItemMask(
    interactionSource: MutableInteractionSource,
    enabled: Boolean,
    sharedMaskVisible: Boolean,
    dark: Boolean,
): Modifier {
    // Kept across recompositions and reused by every draw pass to interpolate ARGB ints.
    val evaluator = remember { ArgbEvaluator() }
    val pressColor = if (dark) 0x33FFFFFF else 0x1F000000
    val hoverColor = if (dark) 0x26FFFFFF else 0x14000000
    // Keyed on source and enabled, so changing either creates a new pair, which the
    // DisposableEffect below keys on and disposes when replaced or on leaving composition.
    val pressProgress = remember(interactionSource, enabled) { CouiStateProgress() }
    val hoverProgress = remember(interactionSource, enabled) { CouiStateProgress() }
    DisposableEffect(pressProgress, hoverProgress) {
        onDispose {
            pressProgress.dispose()
            hoverProgress.dispose()
        }
    }
    LaunchedEffect(interactionSource, enabled) {
        // While disabled, no events are collected, so neither progress is switched on.
        if (!enabled) return@LaunchedEffect
        // Sets keep the tint on while overlapping presses or hovers, such as two pointers, are
        // still open.
        val activePresses = mutableSetOf<PressInteraction.Press>()
        val activeHovers = mutableSetOf<HoverInteraction.Enter>()
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    activePresses.add(interaction)
                    pressProgress.setActive(true, animate = true)
                }
                is PressInteraction.Release -> {
                    activePresses.remove(interaction.press)
                    // With presses A and B open, releasing A leaves {B}, so the state stays
                    // active; releasing B empties the set and turns it off.
                    pressProgress.setActive(activePresses.isNotEmpty(), animate = true)
                }
                is PressInteraction.Cancel -> {
                    activePresses.remove(interaction.press)
                    pressProgress.setActive(activePresses.isNotEmpty(), animate = true)
                }
                is HoverInteraction.Enter -> {
                    activeHovers.add(interaction)
                    // Hover changes use setActive's default animate argument, while presses pass
                    // animate = true.
                    hoverProgress.setActive(true)
                }
                is HoverInteraction.Exit -> {
                    activeHovers.remove(interaction.enter)
                    hoverProgress.setActive(activeHovers.isNotEmpty())
                }
            }
        }
    }
    return Modifier
        .hoverable(interactionSource, enabled)
        .drawBehind {
            if (!sharedMaskVisible) {
                // Clamped so the evaluator only gets fractions in 0..1, where 0 gives transparent
                // and 1 the full tint.
                val hoverAlpha = hoverProgress.value.coerceIn(0f, 1f)
                drawRect(Color(evaluator.evaluate(hoverAlpha, Color.Transparent.toArgb(), hoverColor) as Int))
                val pressAlpha = pressProgress.value.coerceIn(0f, 1f)
                // Drawn after the hover rect, so the press tint lies on top when both are active.
                drawRect(Color(evaluator.evaluate(pressAlpha, Color.Transparent.toArgb(), pressColor) as Int))
            }
        }
}
