/*
 * Springs the start accessory's left edge toward its target position.
 */
package io.github.dortalor.coui.kmp.basic

internal suspend fun animateStartLeft(
    state: FloatingAccessoryBarState,
    targets: FloatingAccessoryBarTargets,
) {
    state.startLeft.animateTo(targets.startLeft, AccessoryBoundsSpring)
}
