/*
 * Animates a press-scale effect: the modifier moves a 0 to 1 fraction toward pressed or released,
 * and a graphics layer turns that fraction into a uniform scale between 1 and
 * COUIMaterialEffect.pressTargetScale. Each layer pass records the element's size in dp into a
 * shared array, which the launched effect reads to choose a spring. Before the first layer pass
 * that array holds zeros, so the size reads as ratio 1 and the jelly springs are used.
 */
package io.github.dortalor.coui.kmp.effect

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/** Aspect ratio above which a control reads as a candy bar rather than a button. */
val PressAspectRatioThreshold = 2f

// Jelly springs for regular controls; candy springs once the aspect ratio exceeds PressAspectRatioThreshold.
private val jellyPressSpring = spring<Float>(1f, 631.65f)
/**
 * Release springs have a damping ratio below 1, so they overshoot and bounce.
 */
private val jellyReleaseSpring = spring<Float>(0.4f, 157.91f)
private val candyPressSpring = spring<Float>(1f, 438.65f)
private val candyReleaseSpring = spring<Float>(0.5f, 157.91f)

/**
 * Divides the long side by the short side, so the result is at least 1. For example, 300 by 100
 * gives 3.
 */
fun pressAspectRatio(width: Float, height: Float): Float =
    if (width <= 0f || height <= 0f) 1f else maxOf(width / height, height / width)

fun pressSpring(width: Float, height: Float, pressed: Boolean): SpringSpec<Float> {
    // The comparison is strict, so a 200 by 100 control with ratio exactly 2 still gets jelly
    // springs.
    val candy = pressAspectRatio(width, height) > PressAspectRatioThreshold
    return when {
        candy && pressed -> candyPressSpring
        candy -> candyReleaseSpring
        pressed -> jellyPressSpring
        else -> jellyReleaseSpring
    }
}

/** Scales the element toward its press target scale while pressed. */
@Composable
fun Modifier.couiPressScale(
    pressed: Boolean,
    enabled: Boolean = true,
): Modifier {
    val fraction = remember { Animatable(0f) }
    // Last measured size in dp, used to pick the spring.
    val pressSize = remember { FloatArray(2) }
    // Disabling snaps the fraction to 0 without any animation.
    LaunchedEffect(pressed, enabled) {
        if (!enabled) {
            fraction.snapTo(0f)
        } else {
            val target = if (pressed) 1f else 0f
            if (fraction.value != target) {
                fraction.animateTo(target, pressSpring(pressSize[0], pressSize[1], pressed))
            }
        }
    }
    return graphicsLayer {
        val width = size.width / density
        val height = size.height / density
        pressSize[0] = width
        pressSize[1] = height
        val fractionValue = fraction.value
        // When the fraction is 0, the scale stays exactly 1 and pressTargetScale is never called.
        if (fractionValue == 0f) {
            scaleX = 1f
            scaleY = 1f
        } else {
            // For example, a target of 0.9 at fraction 0.5 gives 1 + (-0.1 × 0.5) = 0.95.
            val scale = 1f + (COUIMaterialEffect.pressTargetScale(width, height) - 1f) * fractionValue
            scaleX = scale
            scaleY = scale
        }
    }
}
