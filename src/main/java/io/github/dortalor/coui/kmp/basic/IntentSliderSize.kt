/*
 * The sizes, playback states, looks and colours of IntentSlider. The track grows from trackHeight
 * to maxTrackHeight while touched; the thumb rests at thumbRadius and grows to thumbMaxRadius.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class IntentSliderSize(val trackHeight: Dp, val maxTrackHeight: Dp, val thumbRadius: Dp, val thumbMaxRadius: Dp) {
    Small(3.dp, 8.dp, 5.dp, 8.dp),
    Default(4.dp, 12.dp, 6.dp, 10.dp),
    Large(6.dp, 16.dp, 8.dp, 12.dp),
}

/** What the media behind the slider is doing. */
enum class IntentSliderPlaybackState { Idle, LoadingInitial, LoadingBuffering, Playing, Paused }

/** The look the track takes: plain, a loading sweep over all of it or past the progress, or the conic light. */
internal enum class IntentVisualState { Static, LoadingFull, LoadingPartial, PlayingConeLight, DraggingConeLight }

@Immutable
class IntentSliderColors(
    val backgroundColor: Color,
    val progressColor: Color,
    val secondaryProgressColor: Color,
    val thumbColor: Color,
    val thumbShadowColor: Color,
    val conicLightColor: Color,
)
