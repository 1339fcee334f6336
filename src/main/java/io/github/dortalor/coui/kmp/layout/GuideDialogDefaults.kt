/*
 * Supplies the default labels, image heights and text colors for a guide dialog, with the colors
 * falling back to the shared DialogDefaults title and summary colors.
 */
package io.github.dortalor.coui.kmp.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object GuideDialogDefaults {

    val SkipText: String = "Skip"
    val NextText: String = "Next"
    val StartText: String = "Got it"
    val ImageHeight: Dp = 328.dp
    val ImageHeightSmall: Dp = 240.dp
    val ImagePadding: PaddingValues = PaddingValues(0.dp)

    @Composable
    fun guideDialogColors(
        titleColor: Color = DialogDefaults.titleColor(),
        descriptionColor: Color = DialogDefaults.summaryColor()
    ) = remember(titleColor, descriptionColor) {
        GuideDialogColors(titleColor, descriptionColor)
    }
}

@Immutable
class GuideDialogColors(
    val titleColor: Color,
    val descriptionColor: Color,
)
