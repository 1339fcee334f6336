/*
 * The side pane's state: whether it is open, and its progress from 0 (hidden) to 1 (fully shown),
 * which open and close animate. The open flag survives recreation.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

@Stable
class SidePaneState(initialOpen: Boolean) {
    private val animatable = Animatable(if (initialOpen) 1f else 0f)

    var isOpen by mutableStateOf(initialOpen)
        private set

    val progress: Float get() = animatable.value

    /** Opens the pane; false when it was already open. */
    suspend fun open(): Boolean {
        if (isOpen) return false
        isOpen = true
        animatable.animateTo(1f, tween(SidePaneLayoutDefaults.AnimationDurationMillis))
        return true
    }

    /** Closes the pane; false when it was already closed. */
    suspend fun close(): Boolean {
        if (!isOpen) return false
        isOpen = false
        animatable.animateTo(0f, tween(SidePaneLayoutDefaults.AnimationDurationMillis))
        return true
    }

    companion object {
        val saver: Saver<SidePaneState, Boolean> = Saver(save = { it.isOpen }, restore = { SidePaneState(it) })
    }
}
