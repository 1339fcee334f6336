package com.ralbevio.coui.effect

import android.graphics.drawable.RippleDrawable

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns press interactions into RippleDrawable state. Presses stay in insertion order with their
 * positions, and after each change the newest remaining press decides the state. If none remain,
 * the state is cleared. Otherwise the ripple is pressed at the live hotspot in slot 0 of
 * latestHotspot, or at the press position when that slot is null.
 */
internal class ToolbarRipplePressCollector(
    private val activePresses: LinkedHashMap<PressInteraction.Press, Offset>,
    private val ripple: RippleDrawable,
    private val latestHotspot: Array<Offset?>,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        // Interactions other than press, release and cancel return early and leave the ripple
        // untouched.
        when (interaction) {
            is PressInteraction.Press -> activePresses[interaction] = interaction.pressPosition
            is PressInteraction.Release -> activePresses.remove(interaction.press)
            is PressInteraction.Cancel -> activePresses.remove(interaction.press)
            else -> return
        }
        // Example: press A, then press B, then release B. A is now the last press, so the ripple
        // stays pressed. Releasing A too empties the map and clears the state.
        val position = activePresses.values.lastOrNull()
        if (position == null) {
            // The empty array drops both the enabled and pressed flags, so the ripple leaves its
            // pressed look.
            ripple.state = intArrayOf()
        } else {
            val hotspot = latestHotspot[0] ?: position
            ripple.setHotspot(hotspot.x, hotspot.y)
            ripple.state = intArrayOf(android.R.attr.state_enabled, android.R.attr.state_pressed)
        }
    }
}
