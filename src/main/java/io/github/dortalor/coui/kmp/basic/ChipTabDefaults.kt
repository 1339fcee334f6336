/*
 * Supplies the default sizes, spacings, text style, colors and backdrop material for chip tabs.
 * Colors come from the theme and are remembered as one ChipTabColors value keyed on every color.
 * backdropSpec picks a normal and a selected backdrop spec by dark mode and material type. It then
 * blends between the two by the tab's selection fraction, so a tab can animate smoothly in and out
 * of its selected state.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

import kotlin.ranges.coerceIn

object ChipTabDefaults {
    val MinWidth: Dp = 52.dp
    val MinHeight: Dp = 32.dp
    val MaxWidth: Dp = 300.dp
    val TextMaxWidth: Dp = 200.dp
    val CornerRadius: Dp = 16.dp
    val IconOnlySize: Dp = 32.dp
    val IconSize: Dp = 16.dp
    val IconSpacing: Dp = 4.dp
    val ItemSpacing: Dp = 8.dp
    val RowVerticalPadding: Dp = 8.dp
    val RowHorizontalPadding: Dp = 16.dp
    val RowHorizontalPaddingWithLeadingIcon: Dp = 8.dp
    val LeadingIconSize: Dp = 20.dp
    val FadingEdgeLength: Dp = 12.dp

    /**
     * Only horizontal insets are set here, so the top and bottom insets are zero.
     */
    val InsideMargin: PaddingValues = PaddingValues(
        horizontal = 12.dp,
    )

    @Composable
    fun textStyle(): TextStyle = COUITheme.textStyles.buttonM

    @Composable
    fun chipTabColors(
        containerColor: Color = COUITheme.colorScheme.container4,
        selectedContainerColor: Color = COUITheme.colorScheme.surfaceContainerHighest,
        selectedHighlightColor: Color = Color(0x40FFFFFF),
        selectedStrokeColor: Color = if (isDarkScheme()) {
            Color(0x0AFFFFFF)
        } else {
            Color(0x0A000000)
        },
        contentColor: Color = COUITheme.colorScheme.labelPrimary,
        disabledContentColor: Color = COUITheme.colorScheme.labelTertiary,
    ): ChipTabColors {
        // Keyed on all six colors, so the same ChipTabColors instance is returned across
        // recompositions until any one of them changes.
        return remember(
            containerColor,
            selectedContainerColor,
            selectedHighlightColor,
            selectedStrokeColor,
            contentColor,
            disabledContentColor,
        ) {
            ChipTabColors(
                containerColor = containerColor,
                selectedContainerColor = selectedContainerColor,
                selectedHighlightColor = selectedHighlightColor,
                selectedStrokeColor = selectedStrokeColor,
                contentColor = contentColor,
                disabledContentColor = disabledContentColor,
            )
        }
    }

    /**
     * Builds the pair (normal, selected) for the chosen material and interpolates from the first
     * to the second by the clamped selection fraction.
     */
    fun backdropSpec(
        isDark: Boolean,
        materialType: ChipTabMaterialType,
        selectedFraction: Float,
    ): MaterialBackdropSpec {
        val spec = when (materialType) {
            ChipTabMaterialType.Default -> {
                val normalSpec = if (isDark) ChipTabBlurDark else ChipTabBlurLight
                val selectedSpec = if (isDark) ChipTabSelectedBlurDark else ChipTabSelectedBlurLight
                normalSpec to selectedSpec
            }
            ChipTabMaterialType.NoBlur -> {
                val normalSpec = if (isDark) ChipTabNoBlurDark else ChipTabNoBlurLight
                val selectedSpec = if (isDark) ChipTabSelectedNoBlurDark else ChipTabSelectedNoBlurLight
                normalSpec to selectedSpec
            }
        }
        // Out-of-range input is clamped: -0.2 acts as 0 and 1.5 acts as 1.
        val fraction = selectedFraction.coerceIn(0f, 1f)

        // At the endpoints the stored specs are returned directly, without building a new
        // MaterialBackdropSpec.
        if (fraction == 0f) return spec.first
        if (fraction == 1f) return spec.second

        // Blur is interpolated linearly, for example normal 10px to selected 30px at fraction 0.25
        // gives 10 + 20 × 0.25 = 15px. Layer colors are blended with argbEvaluate. Blend modes are
        // not interpolated: any fraction above 0 uses the selected spec's modes.
        return MaterialBackdropSpec(
            blurRadiusPx = spec.first.blurRadiusPx +
                (spec.second.blurRadiusPx - spec.first.blurRadiusPx) * fraction,
            layer1 = argbEvaluate(fraction, spec.first.layer1, spec.second.layer1),
            mode1 = spec.second.mode1,
            layer2 = argbEvaluate(fraction, spec.first.layer2, spec.second.layer2),
            mode2 = spec.second.mode2,
        )
    }
}
