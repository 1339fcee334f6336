/*
 * Draws a circular press ripple behind a component's content, using Compose's node-based
 * indication API. The factory creates one node per interaction source. Each node listens for
 * press, release and cancel events and drives two Animatables: one for circle growth and one for
 * alpha. A release waits for the running press animation to finish before fading out, so even a
 * quick tap shows the full grow and fade-in.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.unit.Dp

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CircularPressIndication(
    private val radius: Dp,
    private val color: Color,
) : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return CircularPressIndicationNode(interactionSource, radius, color)
    }

    /**
     * Equality and hash depend only on radius and color, so two factories with the same values are
     * treated as the same indication and their nodes can be kept.
     */
    override fun hashCode(): Int {
        var result = radius.hashCode()
        result = 31 * result + color.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CircularPressIndication) return false

        if (radius != other.radius) return false
        if (color != other.color) return false

        return true
    }

    /**
     * One instance per attached component; its coroutineScope and animations live only while the
     * node is attached.
     */
    internal class CircularPressIndicationNode(
        private val interactionSource: InteractionSource,
        private val radius: Dp,
        private val color: Color,
    ) : Modifier.Node(), DrawModifierNode {
        internal val alpha = Animatable(0f)
        internal val growth = Animatable(RippleStartRadiusFraction)

        private var pressJob: Job? = null

        override fun onAttach() {
            coroutineScope.launch {
                // Tracks whether a press is active, so repeated Press events start the ripple once
                // and a Release or Cancel without a prior Press is ignored.
                var pressed = false

                interactionSource.interactions.collect { interaction ->
                    if (interaction is PressInteraction.Press) {
                        if (!pressed) {
                            pressed = true
                            press()
                        }
                    } else if (interaction is PressInteraction.Release || interaction is PressInteraction.Cancel) {
                        if (pressed) {
                            pressed = false
                            release()
                        }
                    }
                }
            }
        }

        fun press() {
            // A new press cancels any running press or release job, so the ripple restarts from
            // its start size and zero alpha.
            pressJob?.cancel()

            pressJob = coroutineScope.launch {
                growth.snapTo(RippleStartRadiusFraction)

                alpha.snapTo(0f)

                // Grow the circle while it fades in
                launch {
                    growth.animateTo(
                        targetValue = 1f,
                        animationSpec = tween(durationMillis = RippleGrowDurationMillis)
                    )
                }

                // The outer job completes only after its child growth animation (225 ms) and this
                // fade-in (75 ms) both finish, so a later join in release waits for the longer of
                // the two.
                alpha.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = RippleFadeInDurationMillis,
                        easing = LinearEasing
                    )
                )
            }
        }

        fun release() {
            val previousJob = pressJob

            // This release job becomes the current pressJob, so a press arriving during the
            // fade-out cancels it and restarts the ripple.
            pressJob = coroutineScope.launch {
                // Let the press animation finish before fading out
                previousJob?.join()
                alpha.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(
                        durationMillis = RippleFadeOutDurationMillis,
                        easing = LinearEasing
                    )
                )
            }
        }

        override fun ContentDrawScope.draw() {
            val currentAlpha = alpha.value

            // Drawing is skipped while alpha is zero; the radius is the full radius scaled by
            // growth, starting at RippleStartRadiusFraction of it.
            if (currentAlpha > 0f) {
                drawCircle(
                    color = color,
                    radius = radius.toPx() * growth.value,
                    center = center,
                    alpha = currentAlpha.coerceIn(0f, 1f)
                )
            }

            // The circle is drawn before the content, so the content appears on top of the ripple.
            drawContent()
        }
    }
}
