/*
 * Haptic feedback kinds of the components, played on the host view (honouring the system's haptic
 * setting). Press is the light tick of a key press. The platform's haptics take no strength, so the
 * scaled performer picks the lighter or the firmer tick by its intensity.
 */
package io.github.dortalor.coui.kmp.utils

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

enum class CouiHapticEffect {
    /** A key-like press. */
    Press,

    /** A selection moved to another item. */
    Switch,

    /** A tick whose strength follows the scroll speed. */
    Strength,
}

private fun CouiHapticEffect.constant(intensity: Float): Int = when {
    this == CouiHapticEffect.Press -> HapticFeedbackConstants.VIRTUAL_KEY
    Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> HapticFeedbackConstants.CLOCK_TICK
    this == CouiHapticEffect.Switch || intensity >= 0.75f -> HapticFeedbackConstants.SEGMENT_TICK
    else -> HapticFeedbackConstants.SEGMENT_FREQUENT_TICK
}

@Composable
fun rememberCouiHaptic(): (CouiHapticEffect) -> Unit {
    val view = LocalView.current
    return remember(view) { { effect -> view.performHapticFeedback(effect.constant(1f)) } }
}

/** The intensity runs from 0 to 1. */
@Composable
fun rememberCouiScaledHaptic(): (CouiHapticEffect, Float) -> Unit {
    val view = LocalView.current
    return remember(view) { { effect, intensity -> view.performHapticFeedback(effect.constant(intensity)) } }
}
