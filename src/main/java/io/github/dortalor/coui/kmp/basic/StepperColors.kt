/*
 * The colours of a stepper: its buttons, their glyphs and the value, and the glyph of a button
 * that has reached its limit.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class StepperColors(val buttonColor: Color, val contentColor: Color, val disabledContentColor: Color)
