/*
 * The platform side of the number picker: density scaling of its fling limits, the font extent
 * that centres its rows, and the key click it plays as a row passes the band.
 */
package io.github.dortalor.coui.kmp.basic

import android.graphics.Paint
import android.view.SoundEffectConstants
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/** The fling limits are given for density 1, so they scale with the screen density. */
internal fun numberPickerVelocityScale(density: Float): Float = density

/** The top and bottom of the font's extent at [textSizePx], relative to the baseline (top negative). */
internal fun numberPickerFontTopBottom(textSizePx: Float): FloatArray {
    val metrics = Paint().apply { textSize = textSizePx }.fontMetrics
    return floatArrayOf(metrics.top, metrics.bottom)
}

/** Plays the system click sound, if the user has touch sounds on. */
@Composable
internal fun rememberNumberPickerClickSound(): () -> Unit {
    val view = LocalView.current
    return remember(view) { { view.playSoundEffect(SoundEffectConstants.CLICK) } }
}
