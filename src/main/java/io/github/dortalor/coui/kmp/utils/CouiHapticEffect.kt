/*
 * Touch feedback of the COUI controls: rememberCouiHaptic gives a function that plays an effect on
 * the current view (Press: the light tick of a key press), honouring the system's haptic setting.
 */
package io.github.dortalor.coui.kmp.utils

import android.view.HapticFeedbackConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

enum class CouiHapticEffect(internal val feedbackConstant: Int) {
    Press(HapticFeedbackConstants.VIRTUAL_KEY),
}

@Composable
fun rememberCouiHaptic(): (CouiHapticEffect) -> Unit {
    val view = LocalView.current
    return remember(view) { { effect -> view.performHapticFeedback(effect.feedbackConstant) } }
}
