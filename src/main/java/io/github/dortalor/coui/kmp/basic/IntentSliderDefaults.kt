/*
 * Holds the intent slider's default sizes, colors and backdrop material. The two color factories
 * take the same six colors and wrap them in an IntentSliderColors instance. Each factory is keyed
 * on all six inputs through remember, so a caller gets the same instance across recompositions
 * until one color changes. intentSliderColors takes its defaults from the theme, while fixedColors
 * uses fixed literals for everything except the thumb shadow.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dortalor.coui.kmp.effect.MaterialBackdropSpec
import io.github.dortalor.coui.kmp.theme.COUITheme

object IntentSliderDefaults {
    val HorizontalPadding: Dp = 14.dp
    val MinHeight: Dp = 24.dp

    val ConicLightColor: Color = Color(0xFFF87796)

    /**
     * The thumb default is labelPrimary with alpha forced to 1f, so the thumb stays opaque even
     * when the theme label color is translucent. The secondary progress default is the same color
     * as the background.
     */
    @Composable
    fun intentSliderColors(
        backgroundColor: Color = COUITheme.colorScheme.quarternaryNeutral,
        progressColor: Color = COUITheme.colorScheme.labelPrimary,
        secondaryProgressColor: Color = COUITheme.colorScheme.quarternaryNeutral,
        thumbColor: Color = COUITheme.colorScheme.labelPrimary.copy(alpha = 1f),
        thumbShadowColor: Color = COUITheme.colorScheme.sliderThumbShadow,
        conicLightColor: Color = ConicLightColor,
    ): IntentSliderColors = remember(
        backgroundColor,
        progressColor,
        secondaryProgressColor,
        thumbColor,
        thumbShadowColor,
        conicLightColor,
    ) {
        // This block runs only on first composition or when one of the six keys differs from the
        // previous call. Otherwise the earlier instance is returned unchanged.
        IntentSliderColors(
            backgroundColor = backgroundColor,
            progressColor = progressColor,
            secondaryProgressColor = secondaryProgressColor,
            thumbColor = thumbColor,
            thumbShadowColor = thumbShadowColor,
            conicLightColor = conicLightColor,
        )
    }

    /**
     * Only thumbShadowColor still reads COUITheme here. These colors therefore ignore theme
     * changes, except for the shadow.
     */
    @Composable
    fun fixedColors(
        backgroundColor: Color = Color(0x4DFFFFFF),
        progressColor: Color = Color(0x8AFFFFFF),
        secondaryProgressColor: Color = Color(0x29FFFFFF),
        thumbColor: Color = Color(0xFFFFFFFF),
        thumbShadowColor: Color = COUITheme.colorScheme.sliderThumbShadow,
        conicLightColor: Color = ConicLightColor,
    ): IntentSliderColors = remember(
        backgroundColor,
        progressColor,
        secondaryProgressColor,
        thumbColor,
        thumbShadowColor,
        conicLightColor,
    ) {
        IntentSliderColors(
            backgroundColor = backgroundColor,
            progressColor = progressColor,
            secondaryProgressColor = secondaryProgressColor,
            thumbColor = thumbColor,
            thumbShadowColor = thumbShadowColor,
            conicLightColor = conicLightColor,
        )
    }

    /**
     * The spec is built once, when the object is first initialized, and the same instance is
     * shared by every slider that reads it. With onMaterialBackdropLayerReady set to null, no
     * callback is attached.
     */
    val BackdropSpec = MaterialBackdropSpec(
        blurRadiusPx = 30f,
        layer1 = Color(0x66333333),
        mode1 = BlendMode.Lighten,
        layer2 = Color(0x4DFFFFFF),
        mode2 = BlendMode.Softlight,
        onMaterialBackdropLayerReady = null,
    )
}
