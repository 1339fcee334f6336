/*
 * Animates a chip's selection amount between 0 and 1 with a non-bouncing spring and publishes each
 * frame as Compose state in value; dispose cancels the spring.
 */
package com.ralbevio.coui.chip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

internal class ChipSelectionAlpha(selected: Boolean) {
    private val holder = FloatValueHolder(if (selected) 1f else 0f)
    var value by mutableFloatStateOf(holder.value)
        private set

    private val animation = SpringAnimation(holder).apply {
        spring = SpringForce().apply {
            stiffness = 986.9604f
            dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
        }
        // Changes under 1/256 count as invisible, which decides when the spring settles.
        minimumVisibleChange = 1f / 256f
        addUpdateListener { _, current, _ -> value = current }
    }

    fun select(selected: Boolean) {
        // Calling this while the spring runs retargets it from its current value.
        animation.animateToFinalPosition(if (selected) 1f else 0f)
    }

    fun dispose() {
        animation.cancel()
    }
}
