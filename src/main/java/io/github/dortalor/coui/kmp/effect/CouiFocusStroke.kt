/*
 * The focus ring of buttons: while the element is focused (keyboard or D-pad), a stroke in the
 * theme's focus outline colour is drawn just outside its shape, fading in and out.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

/**
 * Converted to px when drawn. The whole ring lies outside the element's bounds.
 */
private val FocusStrokeWidth = 3.dp

@Composable
fun Modifier.couiFocusStroke(interactionSource: InteractionSource, shape: Shape, enabled: Boolean = true): Modifier {
    val focused by interactionSource.collectIsFocusedAsState()
    // Disabling forces the target to 0, so the ring fades out even while focus stays. A damping
    // ratio of 1 keeps the spring from overshooting 1, which holds alpha within 0..1.
    val progress by animateFloatAsState(if (enabled && focused) 1f else 0f, spring(dampingRatio = 1f, stiffness = 438.65f))
    val color = COUITheme.colorScheme.focusOutline
    return drawWithContent {
        drawContent()
        // Fully faded out: only the content is drawn.
        if (progress <= 0f) return@drawWithContent
        val stroke = FocusStrokeWidth.toPx()
        // The outline is one stroke wider and taller and is shifted up-left by half a stroke, so
        // its edge runs half a stroke outside the bounds. At 6 px, the edge runs 3 px out and the
        // stroke spans 0 to 6 px outside.
        val outline = shape.createOutline(size.copy(size.width + stroke, size.height + stroke), layoutDirection, this)
        translate(-stroke / 2f, -stroke / 2f) {
            drawOutline(outline, color, alpha = progress, style = Stroke(stroke))
        }
    }
}
