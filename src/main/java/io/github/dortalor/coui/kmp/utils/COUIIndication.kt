/*
 * Draws hover, focus and press overlays on top of a composable's content, each faded by its own
 * animated progress value. COUIIndication is the factory: it settles the three overlay colors from
 * the base color and gives them to a private node. The node collects the interaction source's
 * events, records them in boolean flags, and turns those flags into animation targets for three
 * Animatables. The draw pass then reads the Animatables, so any running animation redraws the
 * overlays. Press, hold-down and touch-select all drive the one press layer, while focus and
 * select share the focus layer.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import io.github.dortalor.coui.kmp.interfaces.HoldDownInteraction
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val DefaultPressDark = Color(0x1F000000)
private val DefaultPressLight = Color(0x33FFFFFF)
private val DefaultHoverDark = Color(0x14000000)
private val DefaultHoverLight = Color(0x26FFFFFF)
private val DefaultFocusDark = Color(0x1A000000)
private val DefaultFocusLight = Color(0x29FFFFFF)
private val StateLayerSpring = spring<Float>(dampingRatio = 1f, stiffness = 438.65f)
/** A released press first rises to this progress, so even a very short tap shows. */
private const val PressMinVisibleProgress = 0.7f
/** Thrown from the animation block to stop the rise once PressMinVisibleProgress is reached. */
private class PressMinVisibleProgressReached : CancellationException()

/**
 * An explicit pressColor, hoverColor or focusColor always wins, and Unspecified means the overlay
 * color is picked from the base color when a node is created.
 */
class COUIIndication(
    private val color: Color = Color.Black,
    private val pressColor: Color = Color.Unspecified,
    private val hoverColor: Color = Color.Unspecified,
    private val focusColor: Color = Color.Unspecified
) : IndicationNodeFactory {

    override fun create(interactionSource: InteractionSource): DelegatableNode {
        // A bright base color gets the dark overlay defaults, a dark one the light defaults
        val isLightColor = color.luminance() > 0.5f
        // For example, with the default Black base and no pressColor, the luminance is 0, so
        // isLightColor is false and DefaultPressLight is used.
        val actualPressColor = if (pressColor != Color.Unspecified) pressColor else if (isLightColor) DefaultPressDark else DefaultPressLight
        val actualHoverColor = if (hoverColor != Color.Unspecified) hoverColor else if (isLightColor) DefaultHoverDark else DefaultHoverLight
        val actualFocusColor = if (focusColor != Color.Unspecified) focusColor else if (isLightColor) DefaultFocusDark else DefaultFocusLight
        
        return COUIIndicationInstance(interactionSource, actualPressColor, actualHoverColor, actualFocusColor)
    }

    /**
     * hashCode and equals cover all four constructor colors, so Compose can see that two factories
     * are equal and keep the existing node instead of creating a new one.
     */
    override fun hashCode(): Int {
        var result = color.hashCode()
        result = 31 * result + pressColor.hashCode()
        result = 31 * result + hoverColor.hashCode()
        result = 31 * result + focusColor.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is COUIIndication) return false
        return color == other.color && pressColor == other.pressColor && 
               hoverColor == other.hoverColor && focusColor == other.focusColor
    }

    /**
     * Holds one Animatable per overlay layer, each running from 0 for hidden to 1 for fully shown.
     * Flags and jobs are only read and written from coroutines in this node's coroutineScope.
     */
    private class COUIIndicationInstance(
        private val interactionSource: InteractionSource,
        private val pressColor: Color,
        private val hoverColor: Color,
        private val focusColor: Color
    ) : Modifier.Node(), DrawModifierNode {
        private val pressProgress = Animatable(0f)
        private val hoverProgress = Animatable(0f)
        private val focusProgress = Animatable(0f)

        private var isPressed = false
        private var isHoldDown = false
        private var isHovered = false
        private var isFocused = false
        private var isSelected = false
        private var isTouchSelected = false

        private var pressJob: Job? = null
        private var hoverJob: Job? = null
        private var focusJob: Job? = null

        /**
         * Cancels the layer's previous job before launching the new one, so only the newest target
         * drives that Animatable. The caller must store the returned job for the next cancel.
         */
        private fun animateLayer(currentJob: Job?, state: Animatable<Float, AnimationVector1D>, target: Float): Job {
            currentJob?.cancel()
            return coroutineScope.launch {
                state.animateTo(target, StateLayerSpring)
            }
        }

        private fun updateFocus() {
            // Focus and selection share one layer: it stays at full opacity while either flag is
            // set and fades only when both are cleared.
            val shouldBeFullOpacity = isFocused || isSelected
            focusJob = animateLayer(focusJob, focusProgress, if (shouldBeFullOpacity) 1f else 0f)
        }

        /**
         * Jumps straight to the target with no spring, for touch-select, which must show or clear
         * the press layer at once.
         */
        private fun snapPress(target: Float) {
            pressJob?.cancel()
            pressJob = coroutineScope.launch {
                pressProgress.snapTo(target)
            }
        }

        private fun updatePress() {
            // The press layer stays down while any of the three sources holds it, so releasing one
            // source does not clear it while another is still active.
            val shouldBeDown = isPressed || isHoldDown || isTouchSelected
            pressJob?.cancel()
            pressJob = coroutineScope.launch {
                if (shouldBeDown) {
                    pressProgress.animateTo(1f, StateLayerSpring)
                } else if (pressProgress.value > 0f) {
                    // A release that comes while progress is still below PressMinVisibleProgress
                    // first keeps animating upward. The block throws once that threshold is
                    // reached, which stops the animation. Only then does the fade to 0 start, so a
                    // very short tap still gives a visible flash, for example rising from a small
                    // value up to the threshold and then falling.
                    if (pressProgress.value < PressMinVisibleProgress) {
                        try {
                            pressProgress.animateTo(
                                targetValue = 1f,
                                animationSpec = StateLayerSpring,
                                block = {
                                    if (value >= PressMinVisibleProgress) {
                                        // 抛出异常以打断当前动画
                                        throw PressMinVisibleProgressReached()
                                    }
                                }
                            )
                        } catch (_: PressMinVisibleProgressReached) {
                            // 捕获异常，静默结束当前动画
                        }
                    }
                    pressProgress.animateTo(0f, StateLayerSpring)
                }
            }
        }

        override fun onAttach() {
            coroutineScope.launch {
                // The collection runs in the node's coroutineScope and ends when the node is
                // detached. Each branch changes state only when the flag actually flips, so
                // repeated events of the same kind do not restart a running animation.
                interactionSource.interactions.collect { interaction ->
                    when (interaction) {
                        is PressInteraction.Press -> if (!isPressed) { isPressed = true; updatePress() }
                        is PressInteraction.Release, is PressInteraction.Cancel -> if (isPressed) { isPressed = false; updatePress() }
                        is HoldDownInteraction.HoldDown -> if (!isHoldDown) { isHoldDown = true; updatePress() }
                        is HoldDownInteraction.Release -> if (isHoldDown) { isHoldDown = false; updatePress() }
                        is HoverInteraction.Enter -> if (!isHovered) { isHovered = true; hoverJob = animateLayer(hoverJob, hoverProgress, 1f) }
                        is HoverInteraction.Exit -> if (isHovered) { isHovered = false; hoverJob = animateLayer(hoverJob, hoverProgress, 0f) }
                        
                        is FocusInteraction.Focus -> if (!isFocused) { isFocused = true; updateFocus() }
                        is FocusInteraction.Unfocus -> if (isFocused) { isFocused = false; updateFocus() }
                        is COUISelectInteraction.Select -> if (!isSelected) {isSelected = true; updateFocus()}
                        is COUISelectInteraction.Unselect -> if (isSelected) {isSelected = false; updateFocus()}
                        is COUITouchSelectInteraction.Enter -> if (!isTouchSelected) { 
                            isTouchSelected = true
                            snapPress(1f) // 瞬时显示按压层
                        }
                        is COUITouchSelectInteraction.Exit -> if (isTouchSelected) {
                            // 在 Exit 时写回 isTouchSelected = false！
                            isTouchSelected = false 
                            // When no press or hold-down remains, the layer is cleared at once.
                            // Otherwise updatePress sees shouldBeDown still true and animates
                            // toward 1.
                            if (!isPressed && !isHoldDown) {
                                snapPress(0f) // 瞬时复位按压层
                            } else {
                                // 如果此时仍处于按下状态，执行过渡动画
                                updatePress() 
                            }
                        }
                    }
                }
            }
        }

        /**
         * Content is drawn first, then hover, focus and press in that order, so the press overlay
         * is on top. Each alpha is capped at 1 in case the spring overshoots past 1, and layers at
         * 0 are skipped.
         */
        override fun ContentDrawScope.draw() {
            drawContent()
            val hProgress = hoverProgress.value
            if (hProgress > 0f) drawRect(color = hoverColor, alpha = hProgress.coerceAtMost(1f))
            val fProgress = focusProgress.value
            if (fProgress > 0f) drawRect(color = focusColor, alpha = fProgress.coerceAtMost(1f))
            val pProgress = pressProgress.value
            if (pProgress > 0f) drawRect(color = pressColor, alpha = pProgress.coerceAtMost(1f))
        }

        /**
         * Forwards explicitly to DrawModifierNode's default implementation of this deprecated
         * callback.
         */
        override fun onMeasureResultChanged() {
            @Suppress("DEPRECATION")
            super<DrawModifierNode>.onMeasureResultChanged()
        }
    }
}
