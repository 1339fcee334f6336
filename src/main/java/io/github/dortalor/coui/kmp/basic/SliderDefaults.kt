/*
 * Supplies Slider defaults: a theme-driven SliderColors factory, fixed size constants, and the
 * haptic effect used when none is chosen. sliderColors() reads each default from
 * COUITheme.colorScheme when it is called. It then caches the result with remember, so the colors
 * track the active theme while keeping one instance per set of inputs. SliderHapticEffect is
 * nested here, and DefaultHapticEffect names one of its values.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.dortalor.coui.kmp.theme.COUITheme

object SliderDefaults {
    /**
     * With the defaults, the enabled and disabled background share sliderBackground, so the
     * track's background color does not change when the slider is disabled. The disabled key-point
     * foreground also reuses disabledSliderThumb, the same default as the disabled thumb.
     */
    @Composable
    fun sliderColors(
        foregroundColor: Color = COUITheme.colorScheme.primary,
        disabledForegroundColor: Color = COUITheme.colorScheme.disable,
        backgroundColor: Color = COUITheme.colorScheme.sliderBackground,
        disabledBackgroundColor: Color = COUITheme.colorScheme.sliderBackground,
        thumbColor: Color = COUITheme.colorScheme.onPrimary,
        disabledThumbColor: Color = COUITheme.colorScheme.disabledSliderThumb,
        keyPointColor: Color = COUITheme.colorScheme.labelTertiary,
        keyPointForegroundColor: Color = COUITheme.colorScheme.labelOnColor,
        disabledKeyPointColor: Color = COUITheme.colorScheme.disabledSliderKeyPoint,
        disabledKeyPointForegroundColor: Color = COUITheme.colorScheme.disabledSliderThumb,
        thumbShadowColor: Color = COUITheme.colorScheme.sliderThumbShadow
    ): SliderColors {
        // All eleven colors are remember keys. Changing any one of them, including a theme switch
        // that changes a default, rebuilds SliderColors. Identical arguments reuse the cached
        // instance.
        return remember(
            foregroundColor,
            disabledForegroundColor,
            backgroundColor,
            disabledBackgroundColor,
            thumbColor,
            disabledThumbColor,
            keyPointColor,
            keyPointForegroundColor,
            disabledKeyPointColor,
            disabledKeyPointForegroundColor,
            thumbShadowColor
        ) {
            SliderColors(
                foregroundColor = foregroundColor,
                disabledForegroundColor = disabledForegroundColor,
                backgroundColor = backgroundColor,
                disabledBackgroundColor = disabledBackgroundColor,
                thumbColor = thumbColor,
                disabledThumbColor = disabledThumbColor,
                keyPointColor = keyPointColor,
                keyPointForegroundColor = keyPointForegroundColor,
                disabledKeyPointColor = disabledKeyPointColor,
                disabledKeyPointForegroundColor = disabledKeyPointForegroundColor,
                thumbShadowColor = thumbShadowColor
            )
        }
    }

    val MinHeight: Dp = 20.dp
    val KeyPointRadius: Dp = 3.dp

    /**
     * Edge is the effect used by default, not None.
     */
    val DefaultHapticEffect = SliderHapticEffect.Edge

    /**
     * Because it is declared inside SliderDefaults, callers refer to this type as
     * SliderDefaults.SliderHapticEffect.
     */
    enum class SliderHapticEffect {
        None,
        Edge,
        Step
    }
}
