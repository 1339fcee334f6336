/*
 * Press feedback of cards: None, Sink (the card shrinks while pressed), Tilt (the card leans away
 * from the finger) or Tint (the card's colour darkens). pressable draws the tilt: it records where
 * the finger went down and, while the source reports a press, rotates the element toward that point.
 */
package io.github.dortalor.coui.kmp.utils

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput

enum class PressFeedbackType { None, Sink, Tilt, Tint }

/** The tilt of one element: the press point, relative to the centre (-1..1 on each axis), and how far the tilt has gone. */
class TiltFeedback(val maxDegrees: Float = 6f) {
    internal var pressPoint by mutableStateOf(Offset.Zero)
    internal val progress = Animatable(0f)
}

@Composable
fun Modifier.pressable(interactionSource: MutableInteractionSource?, feedback: TiltFeedback?): Modifier {
    if (interactionSource == null || feedback == null) return this
    val pressed by interactionSource.collectIsPressedAsState()
    LaunchedEffect(pressed) { feedback.progress.animateTo(if (pressed) 1f else 0f, spring(dampingRatio = 1f, stiffness = 438.65f)) }
    return pointerInput(feedback) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            val w = size.width / 2f
            val h = size.height / 2f
            if (w > 0f && h > 0f) feedback.pressPoint = Offset((down.position.x - w) / w, (down.position.y - h) / h)
        }
    }.graphicsLayer {
        val p = feedback.progress.value
        rotationX = -feedback.pressPoint.y * feedback.maxDegrees * p
        rotationY = feedback.pressPoint.x * feedback.maxDegrees * p
    }
}
