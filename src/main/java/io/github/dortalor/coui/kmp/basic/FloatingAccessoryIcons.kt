/*
 * Cross-fades one vector icon into the next: the previous icon moves to an outgoing slot and
 * springs out while the new one springs in, scaling too under the full effect. replace suspends
 * until all four animations settle, then clears the outgoing slot.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

import io.github.dortalor.coui.kmp.effect.TouchMotion

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class FloatingAccessoryIcons(initial: ImageVector) {
    var current by mutableStateOf(initial)
    var outgoing by mutableStateOf<ImageVector?>(null)

    val incomingAlpha = Animatable(1f, 0.001f)
    val incomingScale = Animatable(1f, 0.001f)
    val outgoingAlpha = Animatable(0f, 0.001f)
    val outgoingScale = Animatable(0f, 0.001f)

    suspend fun replace(icon: ImageVector, fullEffect: Boolean) {
        // Visibility is alpha times scale; e.g. incoming 0.3 against outgoing 0.7 keeps the
        // outgoing icon, so only current is swapped.
        val incomingVisual = incomingAlpha.value * if (fullEffect) incomingScale.value else 1f
        val outgoingVisual = if (outgoing == null) 0f else {
            outgoingAlpha.value * if (fullEffect) outgoingScale.value else 1f
        }

        // Only hand the current icon over to the outgoing slot when it is the more visible one
        if (outgoing == null || outgoingVisual < incomingVisual) {
            outgoing = current
            // Start the outgoing animations from the incoming values so the handed-over icon does
            // not jump.
            outgoingAlpha.snapTo(incomingAlpha.value)
            outgoingScale.snapTo(if (fullEffect) incomingScale.value else 1f)
        }

        current = icon
        incomingAlpha.snapTo(0f)
        incomingScale.snapTo(if (fullEffect) 0f else 1f)
        val spec = TouchMotion.spring(0.5f, 0.4f, 0.001f)
        // Waits for every launched animation before outgoing is cleared.
        coroutineScope {
            launch { incomingAlpha.animateTo(1f, spec) }
            if (fullEffect) launch { incomingScale.animateTo(1f, spec) }
            launch { outgoingAlpha.animateTo(0f, spec) }
            if (fullEffect) launch { outgoingScale.animateTo(0f, spec) }
        }
        outgoing = null
    }
}
