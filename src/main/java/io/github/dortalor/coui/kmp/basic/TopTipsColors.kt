/* Colours of a top tip: its container, title, text, action button and close button. */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class TopTipsColors(
    val containerColor: Color,
    val titleColor: Color,
    val contentColor: Color,
    val actionColor: Color,
    val actionContentColor: Color,
    val closeButtonColor: Color,
    val closeIconColor: Color,
)
