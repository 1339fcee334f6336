/*
 * Draws an animated 24-unit checkbox: a stroked square border, a filled background that fades in
 * or out, and a check mark. A launched effect watches `checked` and `enabled` and drives one
 * Animatable from 0 to 1 over 300 ms. The draw block reads that progress together with the shared
 * `previousChecked`, `previousEnabled` and `isAnimating` state to pick the scale, fill alpha and
 * check-mark length for each frame. All geometry is given in 24-unit coordinates and multiplied by
 * `scale`, so the drawing fits whatever size the modifier gives.
 */
package com.ralbevio.coui.checkbox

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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.theme.CouiTheme

/**
 * Used for the bounce of the shape in both halves, for the fill fade and for how fast the check
 * mark is drawn.
 */
private val CheckboxEasing = CubicBezierEasing(0.3f, 0f, 0.1f, 1f)
/**
 * Used only when the check mark shrinks back in the second half of a check-in transition.
 */
private val CheckmarkReturnEasing = CubicBezierEasing(0.3f, 0f, 0.633f, 1f)

/**
 * 仿 ColorOS 的复选框组件
 *
 * 1. 选中时显示向右的对号，支持勾选和取消勾选的平滑过渡，包含背景填充缩放动画
 */
@Composable
fun Checkbox(
    modifier: Modifier = Modifier,
    checked: Boolean,
    enabled: Boolean = true,
    shape: Shape = CouiCheckboxDefaults.shape,
    borderShape: Shape = CouiCheckboxDefaults.borderShape,
    colors: CouiCheckboxColors = CouiCheckboxDefaults.colors(accentColor = CouiTheme.colorScheme.checkboxAccent, isDarkMode = CouiTheme.isDark)
) {
    // Parsed once and drawn filled in 24-unit space, only for the resting checked state.
    val path = remember {
        PathParser().parsePathString("M10.831,14.318L17.033,8L18,8.985L11.315,15.796C11.047,16.068 10.614,16.068 10.347,15.796L7,12.386L7.967,11.401L10.831,14.318Z").toPath()
    }

    // 动画进度，0=开始，1=结束。
    val animation = remember { Animatable(1f) }
    // These three values are shared between the effect, which writes them, and the draw block,
    // which reads them on every frame.
    var previousChecked by remember { mutableStateOf(checked) }
    var previousEnabled by remember { mutableStateOf(enabled) }
    var isAnimating by remember { mutableStateOf(false) }

    LaunchedEffect(checked, enabled) {
        // Animates only on a real toggle while enabled both now and before, so enabling or
        // disabling never plays a transition.
        val shouldAnimate = enabled && previousEnabled && previousChecked != checked
        previousChecked = checked
        previousEnabled = enabled
        isAnimating = shouldAnimate
        if (!shouldAnimate) {
            // Jumping to 1 makes the draw block show the resting state right away.
            animation.snapTo(1f)
            return@LaunchedEffect
        }
        // Restarting from 0 also lets a toggle in the middle of an animation start over cleanly.
        animation.snapTo(0f)
        animation.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 300, easing = LinearEasing)
        )
        isAnimating = false
    }

    Spacer(
        modifier = modifier
            .size(24.dp)
            .drawWithCache {
                // For example, a 48-pixel box gives scale 2, so the 18-unit background becomes 36
                // pixels.
                val scale = size.minDimension / 24f
                val backgroundOutline = shape.createOutline(size = Size(18.0f * scale, 18.0f * scale), layoutDirection = layoutDirection, density = this)
                val borderOutline = borderShape.createOutline(size = Size(16.4f * scale, 16.4f * scale), layoutDirection = layoutDirection, density = this)

                val strokeStyle = Stroke(scale * 1.3f)
                val checkmarkStyle = Stroke(scale * 1.6f)
                val checkboxStrokeStyle = Stroke(
                    width = scale * 1.3f,
                    cap = StrokeCap.Butt,
                    join = StrokeJoin.Round
                )

                // A stroked polyline that follows the check mark, so a segment of it can be drawn
                // by length.
                val drawPath = Path().apply {
                    moveTo(7.2933335f * scale, 11.921333f * scale)
                    lineTo(10.853333f * scale, 15.484667f * scale)
                    lineTo(17.656666f * scale, 8.618f * scale)
                }
                val pathMeasure = PathMeasure().apply { setPath(drawPath, false) }
                val dst = Path()

                onDrawBehind {
                    val targetBackgroundColor = if (enabled) colors.checked else colors.disabledChecked
                    val targetBorderColor = if (enabled) colors.unchecked else colors.disabledUnchecked
                    val targetCheckmarkColor = if (enabled) colors.checkmark else colors.disabledCheckmark
                    // `previousChecked != checked` covers frames drawn after `checked` changed but
                    // before the effect has run.
                    val transitionActive = enabled && previousEnabled && (isAnimating || previousChecked != checked)
                    val value = when {
                        !transitionActive -> 1f
                        // Starting from 0 on such a frame avoids one flash of the finished state
                        // before the animation begins.
                        previousChecked != checked -> 0f
                        else -> animation.value
                    }
                    // Splits progress into two halves: for example, value 0.75 is returning with
                    // local 0.5, and value 0.25 is not returning with local 0.5.
                    val isReturning = value >= 0.5f
                    val local = (value * 2f).let { if (isReturning) it - 1f else it }
                        .coerceIn(0f, 1f)
                    // The shape grows from 1 to 1.08 in the first half and shrinks back to 1 in
                    // the second half.
                    val shapeTransform = if (!transitionActive) {
                        1f
                    } else if (isReturning) {
                        1.08f - CheckboxEasing.transform(local) * 0.08f
                    } else {
                        1f + CheckboxEasing.transform(local) * 0.08f
                    }
                    val checkmarkTransform = when {
                        !transitionActive -> 1f
                        // The check mark follows the shape, except that when checking it uses its
                        // own easing while it shrinks back.
                        !checked || !isReturning -> shapeTransform
                        else -> 1.08f - CheckmarkReturnEasing.transform(local) * 0.08f
                    }
                    // 背景填充透明度：选中时在前半段淡入，取消选中时在后半段淡出
                    val fillAlpha = if (checked) {
                        // When checking, the fill reaches full alpha by value 0.5. When
                        // unchecking, it holds until value 0.5 and then fades out. At rest and
                        // unchecked, value 1 gives alpha 0.
                        CheckboxEasing.transform((value * 2f).coerceIn(0f, 1f))
                    } else {
                        1f - CheckboxEasing.transform((value * 2f - 1f).coerceIn(0f, 1f))
                    }
                    val easedValue = CheckboxEasing.transform(value)
                    // The fraction of the check-mark polyline to draw. At rest and unchecked this
                    // is 0, so nothing shows.
                    val checkValue = if (!checked) 1f - easedValue else easedValue

                    val scaleCenter = center
                    val originalSize = size
                    // The border and background share one scale, and the canvas is restored
                    // afterwards so the check mark can take its own scale.
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.scale(shapeTransform, shapeTransform, pivot = scaleCenter)
                        // A 16.4 box offset by 3.8 on each side sits centred in 24 units, since
                        // (24 - 16.4) / 2 = 3.8.
                        val strokeOffset = 3.8f * scale
                        val strokeCenterOffset = 3.799f * scale
                        drawContext.transform.translate(strokeOffset, strokeCenterOffset)
                        // The border gets the thicker 1.6-unit stroke only while the check-in
                        // transition is playing.
                        val stroke = if (transitionActive && checked) checkmarkStyle else strokeStyle
                        drawOutline(
                            outline = borderOutline,
                            color = targetBorderColor,
                            style = stroke
                        )
                        drawContext.transform.translate(-strokeOffset, -strokeCenterOffset)

                        // The 18-unit background is centred with (24 - 18) / 2 = 3.
                        val shapeOffset = 3.0f * scale
                        drawContext.transform.translate(shapeOffset, shapeOffset)
                        drawOutline(
                            outline = backgroundOutline,
                            color = targetBackgroundColor,
                            alpha = fillAlpha
                        )
                        drawContext.transform.translate(-shapeOffset, -shapeOffset)
                    } finally {
                        drawContext.canvas.restore()
                        // Puts back the draw size captured before the transforms.
                        drawContext.size = originalSize
                    }

                    val checkmarkScaleCenter = center
                    val checkmarkOriginalSize = size
                    drawContext.canvas.save()
                    try {
                        drawContext.transform.scale(checkmarkTransform, checkmarkTransform, pivot = checkmarkScaleCenter)
                        // At rest and checked, the filled glyph is drawn by scaling the canvas
                        // from the origin by `scale`. In every other state the stroked segment is
                        // drawn.
                        if (checked && !transitionActive) {
                            drawContext.canvas.save()
                            try {
                                drawContext.transform.scale(scale, scale, pivot = Offset.Zero)
                                drawPath(
                                    path = path,
                                    color = targetCheckmarkColor
                                )
                            } finally {
                                drawContext.canvas.restore()
                                drawContext.size = checkmarkOriginalSize
                            }
                        } else {
                            dst.reset()
                            // Takes the part of the polyline from its start up to `checkValue` of
                            // its length, reusing `dst` on every frame.
                            pathMeasure.getSegment(
                                startDistance = 0f,
                                stopDistance = pathMeasure.length * checkValue,
                                dst,
                                true
                            )
                            drawPath(
                                path = dst,
                                color = targetCheckmarkColor,
                                style = checkboxStrokeStyle
                            )
                        }
                    } finally {
                        drawContext.canvas.restore()
                        drawContext.size = checkmarkOriginalSize
                    }
                }
            }
    )
}
