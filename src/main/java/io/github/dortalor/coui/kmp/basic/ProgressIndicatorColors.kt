/*
 * Colours of the progress indicators: the filled part and the track, each with a disabled form,
 * and for the circular indicator the error, pause-icon and shadow colours.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
class ProgressIndicatorColors(
    val foregroundColor: Color,
    val disabledForegroundColor: Color,
    val backgroundColor: Color,
    val disabledBackgroundColor: Color = backgroundColor,
    val errorColor: Color = foregroundColor,
    val pauseIconColor: Color = foregroundColor,
    val shadowColor: Color = Color.Transparent,
)
