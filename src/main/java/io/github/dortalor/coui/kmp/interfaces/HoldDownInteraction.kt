/*
 * A hold-down is a press that the caller keeps on for as long as it likes (a selected list item, an
 * open menu's anchor), as opposed to a finger press. HoldDownObserver turns a Boolean into
 * HoldDown/Release interactions on a source, so indications draw it like a press, and
 * collectIsHeldDownAsState reads it back.
 */
package io.github.dortalor.coui.kmp.interfaces

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

sealed interface HoldDownInteraction : Interaction {
    class HoldDown : HoldDownInteraction
    class Release(val holdDown: HoldDown) : HoldDownInteraction
}

/** Emits HoldDown while [holdDown] is true and the matching Release when it turns false or leaves. */
@Composable
fun HoldDownObserver(holdDown: Boolean, interactionSource: MutableInteractionSource) {
    val current = remember(interactionSource) { arrayOfNulls<HoldDownInteraction.HoldDown>(1) }
    LaunchedEffect(holdDown, interactionSource) {
        val held = current[0]
        if (holdDown && held == null) {
            current[0] = HoldDownInteraction.HoldDown().also { interactionSource.emit(it) }
        } else if (!holdDown && held != null) {
            current[0] = null
            interactionSource.emit(HoldDownInteraction.Release(held))
        }
    }
    DisposableEffect(interactionSource) {
        onDispose { current[0]?.let { interactionSource.tryEmit(HoldDownInteraction.Release(it)) } }
    }
}

@Composable
fun InteractionSource.collectIsHeldDownAsState(): State<Boolean> {
    val isHeldDown = remember { mutableStateOf(false) }
    LaunchedEffect(this) {
        val holds = mutableListOf<HoldDownInteraction.HoldDown>()
        interactions.collect { interaction ->
            when (interaction) {
                is HoldDownInteraction.HoldDown -> holds.add(interaction)
                is HoldDownInteraction.Release -> holds.remove(interaction.holdDown)
            }
            isHeldDown.value = holds.isNotEmpty()
        }
    }
    return isHeldDown
}
