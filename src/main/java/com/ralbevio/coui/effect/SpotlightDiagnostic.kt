/*
 * Events that SpotlightState reports: a press, a release with its progress, and the first draw
 * after a press.
 */
package com.ralbevio.coui.effect

import androidx.compose.ui.unit.IntSize

sealed interface SpotlightDiagnostic {
    data object Pressed : SpotlightDiagnostic
    data class Released(val progress: Float) : SpotlightDiagnostic
    data class FirstDraw(
        val hardware: Boolean,
        val size: IntSize,
        val progress: Float,
    ) : SpotlightDiagnostic
}
