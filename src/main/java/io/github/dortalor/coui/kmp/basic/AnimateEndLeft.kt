/*
 * Springs the end accessory's left edge toward its target position.
 */
package io.github.dortalor.coui.kmp.basic

internal suspend fun animateEndLeft(
    state: FloatingAccessoryBarState,
    targets: FloatingAccessoryBarTargets,
) {
    state.endLeft.animateTo(targets.endLeft, AccessoryBoundsSpring)
}
