/*
 * Moves the floating bar to each new set of layout targets: the first set (and any set for a new
 * width, as after a rotation) is taken at once; later ones are sprung to, capsule and accessories
 * together. The touch spotlight of an accessory follows one finger from down to up.
 */
package io.github.dortalor.coui.kmp.basic

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import io.github.dortalor.coui.kmp.effect.SpotLightState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class FloatingAccessoryBarTargetsCollector(
    private val previousTargets: () -> FloatingAccessoryBarTargets?,
    private val onTargetsApplied: (FloatingAccessoryBarTargets) -> Unit,
    private val navigationBarState: FloatingNavigationBarState,
    private val accessoryState: FloatingAccessoryBarState,
    private val scope: CoroutineScope,
) : FlowCollector<FloatingAccessoryBarTargets> {
    override suspend fun emit(value: FloatingAccessoryBarTargets) {
        val previous = previousTargets()
        if (previous == null || !navigationBarState.initialized || previous.availableWidth != value.availableWidth) {
            navigationBarState.menuLeft.snapTo(value.menuLeft)
            navigationBarState.menuWidth.snapTo(value.menuWidth)
            accessoryState.startLeft.snapTo(value.startLeft)
            accessoryState.endLeft.snapTo(value.endLeft)
            navigationBarState.initialized = true
        } else {
            scope.launch { navigationBarState.menuLeft.animateTo(value.menuLeft, AccessoryBoundsSpring) }
            scope.launch { navigationBarState.menuWidth.animateTo(value.menuWidth, AccessoryBoundsSpring) }
            scope.launch { animateStartLeft(accessoryState, value) }
            scope.launch { animateEndLeft(accessoryState, value) }
        }
        onTargetsApplied(value)
    }
}

internal fun FloatingNavigationAccessoryGesture(
    scope: CoroutineScope,
    spotlight: SpotLightState,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown(requireUnconsumed = false)
    scope.launch { spotlight.glow(down.position) }
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
        if (change == null || !change.pressed) break
        spotlight.follow(change.position)
    }
    scope.launch { spotlight.extinguish() }
}
