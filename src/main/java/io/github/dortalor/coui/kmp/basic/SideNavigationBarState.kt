/*
 * The side navigation drawer's state. The layout's size picks a mode: Docked (wide layouts: the
 * drawer sits beside the page and is shown) or Overlay (the drawer slides over the page and starts
 * hidden). progress runs from 0 (hidden) to 1 (shown); open and close animate it, and the open
 * flag survives recreation. In edit mode a change of mode leaves the drawer as it is.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

enum class SideNavigationBarMode { Docked, Overlay }

@Stable
class SideNavigationBarState(initialValue: Boolean) {
    private val animatable = Animatable(if (initialValue) 1f else 0f)
    private var open by mutableStateOf(initialValue)

    var mode by mutableStateOf<SideNavigationBarMode?>(null)
        private set

    val progress: Float get() = animatable.value

    fun isOpen(): Boolean = open

    suspend fun open() {
        open = true
        animatable.animateTo(1f, tween(SideNavigationBarDefaults.AnimationDurationMillis))
    }

    suspend fun close() {
        open = false
        animatable.animateTo(0f, tween(SideNavigationBarDefaults.AnimationDurationMillis))
    }

    /** Takes the mode the layout's size gives; entering a mode shows (Docked) or hides (Overlay) the drawer. */
    suspend fun applyMode(mode: SideNavigationBarMode, editMode: Boolean) {
        if (mode == this.mode) return
        val first = this.mode == null
        this.mode = mode
        if (editMode || first && mode == SideNavigationBarMode.Overlay) return
        open = mode == SideNavigationBarMode.Docked
        animatable.snapTo(if (open) 1f else 0f)
    }

    companion object {
        val saver: Saver<SideNavigationBarState, Boolean> = Saver(save = { it.open }, restore = { SideNavigationBarState(it) })
    }
}
