/* Colours of a simple (PIN) lock's dots: filled for entered digits, outlined for the rest. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class SimpleLockColors(val filledColor: Color, val outlinedColor: Color)
