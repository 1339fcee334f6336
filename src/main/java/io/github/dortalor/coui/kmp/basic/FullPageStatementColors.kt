/* Colours of a full-page statement: its title, its body text and the secondary (text) button. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class FullPageStatementColors(val titleColor: Color, val contentColor: Color, val secondaryButtonColor: Color)
