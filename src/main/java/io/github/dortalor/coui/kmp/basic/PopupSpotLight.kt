/*
 * The touch spotlight of popup-style surfaces (floating buttons, toolbars): a light that glows up
 * where a finger goes down, follows it, and goes out when it lifts. rememberPopupSpotLight keeps
 * its state; popupSpotLightInput drives it from touches while tracking is on.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import io.github.dortalor.coui.kmp.effect.SpotLightState
import kotlinx.coroutines.coroutineScope

@Composable
fun rememberPopupSpotLight(): SpotLightState = remember { SpotLightState() }

fun Modifier.popupSpotLightInput(state: SpotLightState, trackingEnabled: Boolean): Modifier =
    if (!trackingEnabled) this else pointerInput(state) {
        coroutineScope { awaitEachGesture(FloatingNavigationAccessoryGesture(this, state)) }
    }
