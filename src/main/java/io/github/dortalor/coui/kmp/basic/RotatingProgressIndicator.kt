/*
 * The rotating spinner: a round-capped arc that turns once a second inside a box of the given
 * size, its ring of ringDiameter drawn with strokeWidth. It reports itself as indeterminate
 * progress to accessibility.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

/** The spinner's share of the label colour's opacity. */
internal const val RotatingSpinnerOpacity = 0.3f

/**
 * One full turn takes this long; with linear easing the angle climbs evenly, so after 250 ms the
 * arc has turned 90 degrees.
 */
private const val RotationMillis = 1000
/**
 * The drawn arc's length in degrees; the rest of the ring stays empty.
 */
private const val SweepDegrees = 100f

@Composable
fun RotatingProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = ProgressIndicatorDefaults.rotatingProgressIndicatorColor(),
    size: Dp = ProgressIndicatorDefaults.DefaultRotatingProgressIndicatorSize,
    ringDiameter: Dp = ProgressIndicatorDefaults.DefaultRotatingProgressIndicatorRingDiameter,
    strokeWidth: Dp = ProgressIndicatorDefaults.DefaultRotatingProgressIndicatorStrokeWidth,
) {
    // Restart jumps from 360 back to 0, which draws the same as 360, so the spin shows no visible
    // jump.
    val rotation by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(RotationMillis, easing = LinearEasing), RepeatMode.Restart),
        label = "rotation",
    )
    // Reporting indeterminate progress lets accessibility services announce activity without a
    // value.
    Canvas(modifier.size(size).semantics { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate }) {
        val diameter = ringDiameter.toPx()
        // Centres the ring in the box. For example, a 40 px box with a 30 px ring gives a topLeft
        // of (5, 5). Half the stroke width lies outside the diameter.
        val topLeft = Offset((this.size.width - diameter) / 2f, (this.size.height - diameter) / 2f)
        // The rotation pivots on the canvas centre, which the offset above makes the ring's
        // centre.
        rotate(rotation) {
            // A start angle of -90 puts the arc's start at twelve o'clock, and the sweep runs
            // clockwise from there.
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = SweepDegrees,
                useCenter = false,
                topLeft = topLeft,
                size = Size(diameter, diameter),
                style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}
