/*
 * Spring given the way the Folme motion system states it: a damping ratio and a response, the
 * period in seconds of the undamped oscillation, so stiffness = (2π / response)².
 */
package io.github.dortalor.coui.kmp.anim

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import kotlin.math.PI

fun folmeSpring(damping: Float, response: Float, visibilityThreshold: Float): SpringSpec<Float> {
    val omega = 2.0 * PI / response
    return spring(dampingRatio = damping, stiffness = (omega * omega).toFloat(), visibilityThreshold = visibilityThreshold)
}
