/* Colours of a complete-state display: the success, failure and waiting marks, the title and the subtitle. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class CompleteStateColors(
    val successColor: Color,
    val failedColor: Color,
    val waitingColor: Color,
    val titleColor: Color,
    val subtitleColor: Color,
)
